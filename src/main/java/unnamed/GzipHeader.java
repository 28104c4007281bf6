package unnamed;

/** The header of a GZIP file (RFC 1952) with the CRC and size of its trailer. */
final class GzipHeader {
   protected byte os;
   /**
    * Milliseconds, already converted from the header's seconds.
    */
   protected long timestamp;
   protected long compressedSize;
   protected byte extraFlags;
   /**
    * crc32 and uncompressedSize are the trailer's raw 32-bit values; read them unsigned with &
    * 0xFFFFFFFFL.
    */
   protected int crc32;
   protected int uncompressedSize;
   protected GzipFlags flags;
   protected String comment;
   protected String name;
}
