public class ProductHolder {}
