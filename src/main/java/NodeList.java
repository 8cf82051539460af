/**
 * Holds the head and tail Nodes of a list and its count.
 */
public class NodeList {
    public Node head;
    public Node tail;
    public int count;
}
