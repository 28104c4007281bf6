/*
 * Decodes the symbols of one Huffman-coded DEFLATE block into a circular output window, with the
 * bit reads and window writes written out inline. decode copies the bit reader's buffer state and
 * the window's position, size, mask and flush counters into locals, works on those, and stores
 * them back only when it leaves normally. It stops at the end-of-block symbol, marking the block
 * done, or as soon as the window holds as many unwritten bytes as the window's pending count asks
 * for; it then writes those bytes to the output stream (if any) and the checksum. Progress is
 * reported to the shared counter, whose isDone aborts decoding with InterruptedException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FastHuffmanBlock extends HuffmanBlock {
   public FastHuffmanBlock(DeflateParams params, BitInputStream input, FlaggedCounter counter, boolean last, int type) throws IOException {
      super(params, input, counter, last, type);
   }

   public final void decode(OutputWindow out) throws InterruptedException {
      try {
         int tick = 0;
         int progress = 0;
         int litSize = this.literalDecoder.maxCodeLength;
         HuffmanCode[] litTable = this.literalDecoder.table;
         int distSize = this.distanceDecoder.maxCodeLength;
         HuffmanCode[] distTable = this.distanceDecoder.table;
         int total = this.input.totalBytes;
         int bits = this.input.bitCount;
         int buf = this.input.bitBuffer;
         int inBuf = this.input.bufferPos;
         int bytesRead = this.input.bytesRead;
         byte[] data = this.input.buffer;
         InputStream source = this.input.input;
         int pos = out.pos;
         int size = out.size;
         int mask = out.mask;
         int pending = out.pending;
         int flushed = out.flushed;
         byte[] window = out.window;
         OutputStream output = out.out;
         Crc32 crc = out.checksum;

         while(true) {
            // Unwritten bytes run from flushed to pos around the ring. With size 32768 and mask
            // 32767, flushed 32760 and pos 10 give (10 - 32760) & 32767 = 18. Once that count
            // reaches pending, the block stops here without markDone, so a later call can continue
            // it.
            if((pos - flushed & mask) >= pending) {
               // enough bytes are buffered: write out the requested ones and stop
               while(pending > 0) {
                  // chunk is taken before flushed wraps to 0. When pos has wrapped behind flushed,
                  // the negative difference is replaced by the bytes up to the window end. With
                  // flushed 32760 and pos 10, 8 bytes are written; the next pass computes 10 -
                  // 32768, resets flushed, gets a zero end chunk and continues, and the pass after
                  // that writes the 10 bytes at the start.
                  int chunk = pos - flushed;
                  if(flushed >= size) {
                     flushed = 0;
                  }

                  if(chunk == 0) {
                     break;
                  }

                  if(chunk < 0) {
                     chunk = size - flushed & mask;
                     if(chunk == 0) {
                        continue;
                     }
                  }

                  if(chunk > pending) {
                     chunk = pending;
                  }

                  if(output != null) {
                     output.write(window, flushed, chunk);
                  }

                  // The checksum is updated even when there is no output stream, so it covers
                  // every byte handed out.
                  crc.update(window, flushed, chunk);
                  pending -= chunk;
                  flushed += chunk;
               }

               break;
            }

            // refill the bit buffer with two more bytes
            if(litSize > bits) {
               // A refill is needed only when fewer bits are buffered than the longest literal
               // code. The input buffer is read again once it is used up, and a read of zero or
               // less means the stream ended inside the block.
               if(inBuf >= bytesRead) {
                  bytesRead = source.read(data);
                  if(bytesRead <= 0) {
                     throw new IOException("Block_HuffmanFast->decode->BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                  }

                  total += bytesRead;
                  inBuf = 0;
               }

               // Bits are kept least significant first: the two new bytes go above the bits
               // already held, so with 3 bits buffered the new 16 land at bits 3 to 18.
               buf |= (data[inBuf++] & 255 | (data[inBuf++] & 255) << 8) << bits;
               bits += 16;
            }

            // The table is indexed by the next maxCodeLength bits. The entry's own length says how
            // many of those bits the code really uses, so only that many are dropped from the
            // buffer.
            HuffmanCode litCode = litTable[buf & BitInputStream.BIT_MASKS[litSize]];
            int codeLen = litCode.length;
            buf >>>= codeLen;
            bits -= codeLen;
            int symbol;
            // Symbol 256 ends the block, values above it start a length/distance pair, and values
            // below it are literal bytes.
            if((symbol = litCode.symbol) == 256) {
               this.markDone();
               break;
            }

            if(symbol > 256) {
               // Length symbols start at 257, so lengthIndex selects the extra-bit count and the
               // base in the constant tables.
               int lengthIndex = symbol - 257;
               int extraBits = this.constants.lengthExtraBits[lengthIndex];
               int extra;
               if(extraBits > 0) {
                  if(extraBits > bits) {
                     if(inBuf >= bytesRead) {
                        bytesRead = source.read(data);
                        if(bytesRead <= 0) {
                           throw new IOException("Block_HuffmanFast->decode->BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                        }

                        total += bytesRead;
                        inBuf = 0;
                     }

                     buf |= (data[inBuf++] & 255 | (data[inBuf++] & 255) << 8) << bits;
                     bits += 16;
                  }

                  extra = buf & BitInputStream.BIT_MASKS[extraBits];
                  buf >>>= extraBits;
                  bits -= extraBits;
               } else {
                  extra = 0;
               }

               int length = extra - this.constants.lengthBase[lengthIndex];
               // The distance code is read the same way from its own table, followed by its extra
               // bits.
               if(distSize > bits) {
                  if(inBuf >= bytesRead) {
                     bytesRead = source.read(data);
                     if(bytesRead <= 0) {
                        throw new IOException("Block_HuffmanFast->decode->BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                     }

                     total += bytesRead;
                     inBuf = 0;
                  }

                  buf |= (data[inBuf++] & 255 | (data[inBuf++] & 255) << 8) << bits;
                  bits += 16;
               }

               HuffmanCode token = distTable[buf & BitInputStream.BIT_MASKS[distSize]];
               int len = token.length;
               buf >>>= len;
               bits -= len;
               int distSymbol = token.symbol;
               int distExtraBits = this.constants.distanceExtraBits[distSymbol];
               int distExtra;
               if(distExtraBits > 0) {
                  if(distExtraBits > bits) {
                     if(inBuf >= bytesRead) {
                        bytesRead = source.read(data);
                        if(bytesRead <= 0) {
                           throw new IOException("Block_HuffmanFast->decode->BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                        }

                        total += bytesRead;
                        inBuf = 0;
                     }

                     buf |= (data[inBuf++] & 255 | (data[inBuf++] & 255) << 8) << bits;
                     bits += 16;
                  }

                  distExtra = buf & BitInputStream.BIT_MASKS[distExtraBits];
                  buf >>>= distExtraBits;
                  bits -= distExtraBits;
               } else {
                  distExtra = 0;
               }

               // The source position walks back from pos and wraps through the mask: pos 5 with
               // distance 10 and mask 32767 gives 32763.
               int from = pos - (distExtra + this.constants.distanceBase[distSymbol]) & mask;
               progress += length;

               // copy the back-reference inside the circular window
               while(--length >= 0) {
                  // Copying one byte at a time lets a distance shorter than the length repeat
                  // bytes written earlier in this same copy.
                  window[pos] = window[from];
                  if(++from >= size) {
                     from = 0;
                  }

                  // Before pos wraps to 0 and starts overwriting the oldest bytes, up to pending
                  // unwritten bytes are written out, the same way as at the top of the loop.
                  if(++pos >= size) {
                     while(pending > 0) {
                        int chunk = pos - flushed;
                        if(flushed >= size) {
                           flushed = 0;
                        }

                        if(chunk == 0) {
                           break;
                        }

                        if(chunk < 0) {
                           chunk = size - flushed & mask;
                           if(chunk == 0) {
                              continue;
                           }
                        }

                        if(chunk > pending) {
                           chunk = pending;
                        }

                        if(output != null) {
                           output.write(window, flushed, chunk);
                        }

                        crc.update(window, flushed, chunk);
                        pending -= chunk;
                        flushed += chunk;
                     }

                     pos = 0;
                  }
               }
            } else {
               ++progress;
               window[pos] = (byte)symbol;
               if(++pos >= size) {
                  while(pending > 0) {
                     int chunk = pos - flushed;
                     if(flushed >= size) {
                        flushed = 0;
                     }

                     if(chunk == 0) {
                        break;
                     }

                     if(chunk < 0) {
                        chunk = size - flushed & mask;
                        if(chunk == 0) {
                           continue;
                        }
                     }

                     if(chunk > pending) {
                        chunk = pending;
                     }

                     if(output != null) {
                        output.write(window, flushed, chunk);
                     }

                     crc.update(window, flushed, chunk);
                     pending -= chunk;
                     flushed += chunk;
                  }

                  pos = 0;
               }
            }

            ++tick;
            // Every 4096 symbols the counter is checked for cancellation and given the bytes
            // produced since the last report; any remainder is added after the loop.
            if((tick & 4095) == 0) {
               if(this.counter.isDone()) {
                  throw new InterruptedException("Aborted (Fast Huffman block)!");
               }

               this.counter.add(progress);
               progress = 0;
            }
         }

         // The local copies go back to the bit reader and the window, so the next read or decode
         // call continues from this point.
         this.input.totalBytes = total;
         this.input.bitCount = bits;
         this.input.bitBuffer = buf;
         this.input.bufferPos = inBuf;
         this.input.bytesRead = bytesRead;
         out.pos = pos;
         out.pending = pending;
         out.flushed = flushed;
         this.counter.add(progress);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
