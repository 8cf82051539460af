public class Category {}
