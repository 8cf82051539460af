public class RecordEntry {}
