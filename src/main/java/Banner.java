public class Banner extends Actor {}
