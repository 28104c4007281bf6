package unnamed;

import java.io.UnsupportedEncodingException;

/** The Info-ZIP Unicode path and comment extra fields of a ZIP central directory header. */
final class UnicodeExtraField
{ public final String path;
  public final String comment;

  /**
   * Parses the extended file information.
   */
  public final static UnicodeExtraField parse(byte[] extendedData, int bytesLeft, String originalPath, String originalComment) throws UnsupportedEncodingException
  { String path = null;
    String comment = null;
    // Create a buffer with the data
    LittleEndianReader buffer = new LittleEndianReader(extendedData);
    do
    { // Read the field identifier
      // With fewer than 2 bytes left, id and length read as 0; bytesLeft then goes non-positive
      // and the loop ends.
      int fieldNumber = bytesLeft >= 2 ? buffer.readUnsignedShort() : 0;
      bytesLeft -= 2;
      // Read the field length
      int fieldLength = bytesLeft >= 2 ? buffer.readUnsignedShort() : 0;
      bytesLeft -= 2;
      // Check if there is non-zero length
      if (fieldLength > 0)
      { // Trim the number of bytes left for importing
        // The count drops before the field is read, so the loop ends once all declared bytes are
        // taken.
        bytesLeft -= fieldLength;
        // Set the value to the appropriate field
        switch (fieldNumber)
        { case UnicodeExtraField.UNICODE_PATH:
            path = UnicodeExtraField.readVerifiedText(buffer, fieldLength, originalPath);
            break;
          case UnicodeExtraField.UNICODE_COMMENT:
            comment = UnicodeExtraField.readVerifiedText(buffer, fieldLength, originalComment);
            break;
          default:
            // Just skip the entry
            buffer.skip(fieldLength);
            break;
        }
      }
    }
    while (bytesLeft > 0);
    // Create the object to return
    return new UnicodeExtraField(path, comment);
  }

  /**
   * Constructor, only used internally.
   */
  private UnicodeExtraField(String path, String comment)
  { this.path = path;
    this.comment = comment;
  }

  /**
   * Reads a text entry from an extended field.
   */
  private final static String readVerifiedText(LittleEndianReader buffer, int fieldLength, String original) throws UnsupportedEncodingException
  { // Account for the version byte
    // The layout is a version byte, a CRC-32 of the header's own text, then the UTF-8 text.
    fieldLength --;
    // Only version 1 fields with a CRC32 signature are read
    if (buffer.readUnsignedByte() == 1 && fieldLength >= 4)
    { // Read the signature of the field
      int signature = buffer.readInt();
      // Now adjust the number of remaining bytes
      fieldLength -= 4;
      // Read the text bytes of the field
      byte[] nameBuffer = buffer.readBytes(fieldLength);
      if (nameBuffer == null)
        return null;
      Crc32 crc32 = new Crc32();
      // Convert the original text to data and calculate the CRC32 signature
      if (original != null)
        crc32.update(StringCodec.encode(!StringCodec.isAscii(original), original));
      // Return null if the signature does not match the original text
      if (crc32.getValue() != (signature & 0xFFFFFFFFL))
        return null;
      // Create the string from the byte buffer - the string is UTF8 encoded
      return new String(nameBuffer, "UTF-8");
    }
    else
    { // Skip the bytes of this field
      buffer.skip(fieldLength);
      // Do not return any field
      return null;
    }
  }

  // Info-ZIP extra field ids: Unicode path and Unicode comment
  private final static int UNICODE_PATH = 0x7075;
  private final static int UNICODE_COMMENT = 0x6375;
}
