package unnamed;

import java.io.UnsupportedEncodingException;

final class PaxHeaders2
{ public final String path;
  public final String linkPath;

  /**
   * Parses the extended file information.
   */
  public final static PaxHeaders2 parse(byte[] extendedData, int paxLeft, String pathChecksum, String linkPathChecksum) throws UnsupportedEncodingException
  { String path = null;
    String linkPath = null;
    // Create a buffer with the data
    LittleEndianReader buffer = new LittleEndianReader(extendedData);
    do
    { // Read the field identifier
      int fieldNumber = paxLeft >= 2 ? buffer.readUnsignedShort() : 0;
      paxLeft -= 2;
      // Read the field length
      int fieldLength = paxLeft >= 2 ? buffer.readUnsignedShort() : 0;
      paxLeft -= 2;
      // Check if there is non-zero length
      if (fieldLength > 0)
      { // Trim the number of bytes left for importing
        paxLeft -= fieldLength;
        // Set the value to the appropriate field
        switch (fieldNumber)
        { case PaxHeaders2.PAX_PATH:
            path = PaxHeaders2.readVerifiedText(buffer, fieldLength, pathChecksum);
            break;
          case PaxHeaders2.PAX_LINK_PATH:
            linkPath = PaxHeaders2.readVerifiedText(buffer, fieldLength, linkPathChecksum);
            break;
          default:
            // Just skip the entry
            buffer.skip(fieldLength);
            break;
        }
      }
    }
    while (paxLeft > 0);
    // Create the object to return
    return new PaxHeaders2(path, linkPath);
  }

  /**
   * Constructor, only used internally.
   */
  private PaxHeaders2(String path, String linkPath)
  { this.path = path;
    this.linkPath = linkPath;
  }

  /**
   * Reads a text entry from an extended field.
   */
  private final static String readVerifiedText(LittleEndianReader buffer, int fieldLength, String checksum) throws UnsupportedEncodingException
  { // Account for the version byte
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
      if (checksum != null)
        crc32.update(StringCodec.encode(!StringCodec.isAscii(checksum), checksum));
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

  // Extended header field identifiers
  private final static int PAX_PATH = 0x7075;
  private final static int PAX_LINK_PATH = 0x6375;
}
