public class Popup {}
