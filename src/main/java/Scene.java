/**
 * Holds a SceneData, created along with the scene, and a Frame.
 */
public class Scene {
    public SceneData state = new SceneData();
    public Frame frame;
}
