public class Scope {}
