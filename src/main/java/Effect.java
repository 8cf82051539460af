public class Effect extends Entity {}
