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
         int offset = this.input.bytesRead;
         byte[] data = this.input.buffer;
         InputStream source = this.input.input;
         int pos = out.pos;
         int size = out.size;
         int mask = out.mask;
         int flag = out.pending;
         int plainWritten = out.flushed;
         byte[] mem = out.window;
         OutputStream output = out.out;
         Crc32 crc = out.checksum;

         while(true) {
            if((pos - plainWritten & mask) >= flag) {
               // enough bytes are buffered: write out the requested ones and stop
               while(flag > 0) {
                  int chunk = pos - plainWritten;
                  if(plainWritten >= size) {
                     plainWritten = 0;
                  }

                  if(chunk == 0) {
                     break;
                  }

                  if(chunk < 0) {
                     chunk = size - plainWritten & mask;
                     if(chunk == 0) {
                        continue;
                     }
                  }

                  if(chunk > flag) {
                     chunk = flag;
                  }

                  if(output != null) {
                     output.write(mem, plainWritten, chunk);
                  }

                  crc.update(mem, plainWritten, chunk);
                  flag -= chunk;
                  plainWritten += chunk;
               }

               break;
            }

            // refill the bit buffer with two more bytes
            if(litSize > bits) {
               if(inBuf >= offset) {
                  offset = source.read(data);
                  if(offset <= 0) {
                     throw new IOException("Block_HuffmanFast->decode->BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                  }

                  total += offset;
                  inBuf = 0;
               }

               buf |= (data[inBuf++] & 255 | (data[inBuf++] & 255) << 8) << bits;
               bits += 16;
            }

            HuffmanCode litCode = litTable[buf & BitInputStream.BIT_MASKS[litSize]];
            int codeLen = litCode.length;
            buf >>>= codeLen;
            bits -= codeLen;
            int symbol;
            if((symbol = litCode.symbol) == 256) {
               this.markDone();
               break;
            }

            if(symbol > 256) {
               int lengthIndex = symbol - 257;
               int extraBits = this.constants.lengthExtraBits[lengthIndex];
               int extra;
               if(extraBits > 0) {
                  if(extraBits > bits) {
                     if(inBuf >= offset) {
                        offset = source.read(data);
                        if(offset <= 0) {
                           throw new IOException("Block_HuffmanFast->decode->BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                        }

                        total += offset;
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
               if(distSize > bits) {
                  if(inBuf >= offset) {
                     offset = source.read(data);
                     if(offset <= 0) {
                        throw new IOException("Block_HuffmanFast->decode->BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                     }

                     total += offset;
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
                     if(inBuf >= offset) {
                        offset = source.read(data);
                        if(offset <= 0) {
                           throw new IOException("Block_HuffmanFast->decode->BitInputStream->readBits) Unexpected end of DEFLATE stream reached.");
                        }

                        total += offset;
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

               int from = pos - (distExtra + this.constants.distanceBase[distSymbol]) & mask;
               progress += length;

               // copy the back-reference inside the circular window
               while(--length >= 0) {
                  mem[pos] = mem[from];
                  if(++from >= size) {
                     from = 0;
                  }

                  if(++pos >= size) {
                     while(flag > 0) {
                        int chunk = pos - plainWritten;
                        if(plainWritten >= size) {
                           plainWritten = 0;
                        }

                        if(chunk == 0) {
                           break;
                        }

                        if(chunk < 0) {
                           chunk = size - plainWritten & mask;
                           if(chunk == 0) {
                              continue;
                           }
                        }

                        if(chunk > flag) {
                           chunk = flag;
                        }

                        if(output != null) {
                           output.write(mem, plainWritten, chunk);
                        }

                        crc.update(mem, plainWritten, chunk);
                        flag -= chunk;
                        plainWritten += chunk;
                     }

                     pos = 0;
                  }
               }
            } else {
               ++progress;
               mem[pos] = (byte)symbol;
               if(++pos >= size) {
                  while(flag > 0) {
                     int chunk = pos - plainWritten;
                     if(plainWritten >= size) {
                        plainWritten = 0;
                     }

                     if(chunk == 0) {
                        break;
                     }

                     if(chunk < 0) {
                        chunk = size - plainWritten & mask;
                        if(chunk == 0) {
                           continue;
                        }
                     }

                     if(chunk > flag) {
                        chunk = flag;
                     }

                     if(output != null) {
                        output.write(mem, plainWritten, chunk);
                     }

                     crc.update(mem, plainWritten, chunk);
                     flag -= chunk;
                     plainWritten += chunk;
                  }

                  pos = 0;
               }
            }

            ++tick;
            if((tick & 4095) == 0) {
               if(this.counter.isDone()) {
                  throw new InterruptedException("Aborted (Fast Huffman block)!");
               }

               this.counter.add(progress);
               progress = 0;
            }
         }

         this.input.totalBytes = total;
         this.input.bitCount = bits;
         this.input.bitBuffer = buf;
         this.input.bufferPos = inBuf;
         this.input.bytesRead = offset;
         out.pos = pos;
         out.pending = flag;
         out.flushed = plainWritten;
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
