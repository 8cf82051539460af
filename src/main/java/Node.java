/**
 * Link record holding only a reference to a previous Node.
 */
public class Node {
    public Node previous;
}
