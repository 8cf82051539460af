public class ItemGroup {}
