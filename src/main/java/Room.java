public class Room extends Entity {}
