/**
 * Pairs a resource Layer with a position value.
 */
public class SceneData {
    public Layer resource;
    public int position;
}
