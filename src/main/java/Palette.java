// The node table of the resource pack: per node index a reference count (low 16 bits) with a
// stamp (bits 16 to 23), and the loaded frame. mode is the locale that picks localized nodes.
public class Palette {
    public Scope scope;
    public int[] nodes;
    public Frame[] frames;
    public short mode = 2;
    public short stamp;

    public Palette(Scope scope) {
        this.scope = scope;
        GameLogic.loadTable(scope);
        // loadTable must fill scope.offsets first, since both arrays are sized by it, one slot per
        // node.
        nodes = new int[scope.offsets.length];
        frames = new Frame[scope.offsets.length];
    }
}
