public class RecordStream {}
