public class Palette {}
