public class SceneData {}
