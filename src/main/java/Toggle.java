public class Toggle {}
