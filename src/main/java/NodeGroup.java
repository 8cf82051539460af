public class NodeGroup {}
