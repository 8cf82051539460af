/*
 * Pairs a NodeList of nodes with a Vector used for lookups.
 */
import java.util.Vector;

public class NodeGroup {
    public NodeList nodes = new NodeList();
    public Vector lookup = new Vector();
}
