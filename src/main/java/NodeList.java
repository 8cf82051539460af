public class NodeList {}
