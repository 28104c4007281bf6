package unnamed;

final class RecordHeader {
   protected byte kind;
   protected long timestamp;
   protected long duration;
   protected byte flags;
   protected int width;
   protected int height;
   protected GzipFlags payload;
   protected String value;
   protected String label;
}
