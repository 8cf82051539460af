public class Entity {}
