public class Focus {}
