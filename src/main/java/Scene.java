public class Scene {}
