public class SlotPair {}
