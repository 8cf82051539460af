public class risk {}
