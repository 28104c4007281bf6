package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes one TAR entry to an output stream. For sparse entries it rebuilds the gaps as zero bytes.
 */
final class TarEntryExtractor implements Exporter
{ private final InputStream input;
  private final long entrySize;
  private final Vector sparseMap;
  /**
   * Counts bytes written, including zero-filled gaps. Read and updated under the lock.
   */
  private int bytesCopied;
  private boolean cancelled;
  private byte[] buffer;

  /**
   * One 32 KB buffer is reused both for reading data and for writing zero runs.
   */
  public TarEntryExtractor(InputStream input, long entrySize, Vector sparseMap)
  { this.input = input;
    this.entrySize = entrySize;
    this.sparseMap = sparseMap;
    // Allocate the buffer
    this.buffer = new byte[32768];
  }

  public final boolean extract(OutputStream output)
  { try
    { try
      { // Get the size of the entry
        // The entry size is narrowed to int. A negative result is reported as an error.
        int size = this.getEntrySize();
        if (size < 0)
          throw new IOException("Can't determine the size of the TAR file entry.");
        // Check if this entry contains any sparse data
        if (this.sparseMap == null || this.sparseMap.isEmpty())
        { // Use standard copying
          return this.copyBytes(this.input, output, size);
        }
        else
        { // Copy data stepping over the gaps
          // Regions are processed in map order. For each one, zeros fill the gap since the end of
          // the previous region, then the data is copied and its padding skipped. The remainder up
          // to size is zero-filled. For example, size 100 with one region at offset 20 of length
          // 30 writes 20 zeros, 30 data bytes and then 50 zeros.
          int prevOffset = 0;
          for (int sfi = 0; sfi < this.sparseMap.size(); sfi ++)
          { // Get one range and check if it contains data
            SparseRegion fp = (SparseRegion) this.sparseMap.elementAt(sfi);
            if (fp != null)
            { // First write a block of zeroes corresponding in size to the gap between two blocks
              // A region that starts before prevOffset yields a count of zero or less, and nothing
              // is written for the gap.
              if (!this.writeZeros(output, (int) fp.offset - prevOffset))
                return false;
              // Now copy a block of data to individual file
              if (!this.copyBytes(this.input, output, (int) fp.length))
                return false;
              // Skip unused data if needed
              long unused = fp.paddedLength - fp.length;
              // A short skip is treated as an error.
              if (unused > 0 && (this.input.skip(unused) < unused))
                throw new IOException("Can't skip unused data of this 'sparse' entry.");
              // Save the end position of the just-copied block
              prevOffset = (int) (fp.offset + fp.length);
            }
          }
          // Now write the trailing zeroes
          return this.writeZeros(output, size - prevOffset);
        }
      }
      finally
      { // Close the input stream
        // The input is closed on success, cancellation and failure alike.
        this.closeSource();
      }
    }
    catch (Throwable thrown)
    { // Pass the exception on without declaring it
      // Lets IOException and other checked exceptions leave extract unchanged without being
      // declared.
      throw TarEntryExtractor.rethrow(thrown);
    }
  }

  public final boolean isChecksumValid()
  { // Input is always valid
    // TAR data carries no checksum that could be verified here.
    return true;
  }

  public final synchronized int getProgress()
  { return this.bytesCopied;
  }

  public final int getEntrySize()
  { return (int) this.entrySize;
  }

  public final synchronized void cancel()
  { this.cancelled = true;
  }

  public final void closeSource()
  { try
    { this.input.close();
    }
    catch (Exception e)
    { // Ignore any exceptions
    }
  }

  /**
   * The buffer still holds earlier data, so only the part that will be written is cleared.
   * copyBytes with a null input writes the buffer without reading.
   */
  private final boolean writeZeros(OutputStream output, int count) throws IOException
  { // Clear the buffer
    if (count > 0)
    { // Prepare the arrays
      int block = count >= this.buffer.length ? this.buffer.length : count;
      for (int index = 0; index < block; index ++)
        this.buffer[index] = 0;
    }
    // Now perform the actual copying by using the standard mechanism
    return this.copyBytes(null, output, count);
  }

  private final boolean copyBytes(InputStream input, OutputStream output, int count) throws IOException
  { while (count > 0)
    { int block = count > this.buffer.length ? this.buffer.length : count;
      // Each read must fill the whole block, otherwise extraction fails.
      if (input != null && input.read(this.buffer, 0, block) != block)
        throw new IOException("Not enough bytes available to extract the TAR file.");
      output.write(this.buffer, 0, block);
      // Check if the operation has been cancelled
      synchronized (this)
      { // Update the number of bytes written and check if writing should continue (synchronized)
        this.bytesCopied += block;
        // Cancellation is checked after each block. The output is then left partly written and
        // false is returned.
        if (this.cancelled)
          return false;
      }
      // Update the remaining size
      count -= block;
    }
    return true;
  }

  /**
   * T is inferred as an unchecked type at the call site, and the erased cast rethrows the original
   * throwable as is.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  { throw (T) thrown;
  }
}
