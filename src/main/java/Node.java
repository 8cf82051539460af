public class Node {}
