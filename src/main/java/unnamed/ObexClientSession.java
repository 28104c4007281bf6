/*
 * Runs the client side of an OBEX session over a given pair of input and output streams. Each
 * exchange builds a packet in the shared request buffer through initRequest, writes it with
 * sendRequest, reads the reply into the shared response buffer, parses it with resetResponse and
 * checks its code; code 144 means the server wants another packet. connect must succeed before any
 * other operation, since it sets the packet size limit and the connection ID that initRequest adds
 * to every later packet. Transfer figures and the aborted and in-progress flags go through
 * synchronized methods, so another thread can watch progress and call abort, which takes effect
 * between packets.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class ObexClientSession {
   private InputStream input;
   private OutputStream output;
   /**
    * These single buffers are shared by all operations, and each exchange overwrites them.
    */
   private ObexResponse response;
   private ObexRequest request;
   private int maxPacketSize;
   /**
    * Stays -1 until connect finds a connection ID header in the reply; once it is set, initRequest
    * adds it to each packet.
    */
   private int connectionId;
   private boolean connected;
   private boolean aborted;
   private boolean backup;
   private boolean create;
   private boolean inProgress;
   private int transferred;
   /**
    * -1 means the size is unknown. reset sets that value, and readResponseHeaders then falls back
    * to the caller's value.
    */
   private int length;
   private String name;
   private byte[] typeBytes;
   private byte[] timeBytes;
   private String mimeType;

   public ObexClientSession(InputStream in, OutputStream out) {
      this.input = in;
      this.output = out;
      this.connectionId = -1;
      this.maxPacketSize = 255;
      // The response buffer holds 16384 + 32 bytes, matching the 16384-byte maximum this client
      // offers in CONNECT. The request buffer starts at 255 + 32 and is resized once the server's
      // limit is known.
      this.response = new ObexResponse(16416);
      this.request = new ObexRequest(287);
   }

   public final synchronized boolean isConnected() {
      return this.connected;
   }

   public final synchronized void reset() {
      this.transferred = 0;
      this.length = -1;
      this.name = null;
      this.typeBytes = this.timeBytes = null;
      this.mimeType = null;
   }

   public final synchronized int getTransferredSize() {
      return this.transferred;
   }

   public final synchronized int getTotalSize() {
      return this.length;
   }

   /**
    * Only raises a flag. The running transfer sees it before its next packet and then sends an
    * abort request.
    */
   public final void abort() {
      this.setAborted(true);
   }

   public final void connect(byte[] target) {
      try {
         if(this.isConnected()) {
            throw new Exception("OBEX session already established.");
         } else {
            this.initRequest(128);
            if(target != null) {
               this.request.addHeader(70, target);
            }

            this.sendRequest();
            this.receiveResponse();
            this.resetResponse();
            this.checkOk();

            try {
               // The server's limit is clamped to 255..8192, so a reply of 65535 gives 8192 and
               // 100 gives 255. The request buffer then gets 32 bytes of headroom above that
               // limit.
               this.maxPacketSize = this.response.getMaxPacketSize();
               if(this.maxPacketSize < 255) {
                  this.maxPacketSize = 255;
               }

               if(this.maxPacketSize > 8192) {
                  this.maxPacketSize = 8192;
               }
            } catch (Exception e) {
               throw new Exception("Can't parse CONNECT specific parameters.\n\nReason:\n" + e.getMessage());
            }

            this.request = new ObexRequest(this.maxPacketSize + 32);

            try {
               // Header 203 carries the connection ID, and the first one found is kept.
               while(this.response.hasNext()) {
                  ObexHeader header;
                  if((header = this.response.next()).getHeaderId() == 203) {
                     this.connectionId = header.getInt();
                     break;
                  }
               }
            } catch (Exception e) {
               throw new Exception("Can't search for connectionID header in \"response\" packet.\n\nReason:\n" + e.getMessage());
            }

            this.setConnected(true);
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public final void disconnect() {
      try {
         if(!this.isConnected()) {
            throw new Exception("OBEX session already closed.");
         } else {
            this.initRequest(129);
            // The reply code is not checked, so the local state returns to the pre-connect values
            // whenever the exchange itself completes.
            this.sendRequest();
            this.receiveResponse();
            this.setConnected(false);
            this.connectionId = -1;
            this.maxPacketSize = 255;
            this.request = new ObexRequest(255);
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public final synchronized boolean isInProgress() {
      return this.inProgress;
   }

   /**
    * Starts a GET that returns the body chunk by chunk. This call returns the first chunk, and the
    * caller fetches the rest with readNext until isInProgress turns false. Name and type go only
    * into this first packet, and the server's headers then fill the name, size, type, time and
    * MIME fields.
    */
   public final byte[] get(String name, int length, byte[] type) {
      try {
         if(!this.isConnected()) {
            throw new Exception("OBEX session closed.");
         } else if(this.isInProgress()) {
            throw new Exception("GET operation already started.");
         } else {
            this.setInProgress(true);

            try {
               this.reset();
               this.initRequest(131);
               if(name != null) {
                  this.request.addHeader(1, name);
               }

               if(type != null) {
                  this.request.addHeader(66, type);
               }

               this.sendRequest();
               this.receiveResponse();
               this.resetResponse();
               this.checkOkOrContinue();
               this.readResponseHeaders(name, length);
               this.response.reset();
               byte[] body = this.readBodyBytes();
               int num = body != null?body.length:0;
               if(num > 0) {
                  this.addTransferred(num);
               }

               // On 144 the request is rebuilt as a bare GET for the follow-up packets. Packets
               // without a body are skipped until one carries data or the transfer ends, so the
               // result can still be null.
               if(this.response.getResponseCode() == 144) {
                  this.initRequest(131);

                  while(body == null && this.isInProgress()) {
                     body = this.readNext();
                  }
               } else {
                  this.setInProgress(false);
               }

               return body;
            } catch (Exception e) {
               // Any failure sends an abort if the transfer is still open and clears the flags. An
               // error from that step is dropped, so the original error is the one thrown.
               try {
                  this.endOperation();
               } catch (Exception ignored) {
               }

               throw e;
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Returns null when no GET is open. Each loop resends the request already in the buffer, as get
    * prepared it, and stops at the first packet with a body or at a final reply, which ends the
    * transfer.
    */
   public final byte[] readNext() {
      try {
         if(!this.isInProgress()) {
            return null;
         } else if(!this.isConnected()) {
            throw new Exception("OBEX session closed.");
         } else {
            try {
               byte[] body;
               do {
                  // A pending abort sends the abort packet and returns null rather than throwing.
                  if(this.isAborted()) {
                     this.endOperation();
                     return null;
                  }

                  this.sendRequest();
                  this.receiveResponse();
                  this.resetResponse();
                  this.checkOkOrContinue();
                  body = this.readBodyBytes();
                  int num;
                  if((num = body != null?body.length:0) > 0) {
                     this.addTransferred(num);
                  }

                  if(this.response.getResponseCode() != 144) {
                     this.setInProgress(false);
                     return body;
                  }
               } while(body == null);

               return body;
            } catch (Exception e) {
               try {
                  this.endOperation();
               } catch (Exception ignored) {
               }

               throw e;
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The finally block clears both flags even when the abort exchange fails.
    */
   public final void endOperation() {
      try {
         if(this.isInProgress()) {
            this.sendAbort();
         }
      } finally {
         this.setAborted(false);
         this.setInProgress(false);
      }

   }

   /**
    * Streams a whole GET into out and returns false only when aborted. It does not set the
    * in-progress flag used by get and readNext. The reply headers are read only from the first
    * packet, whose request also carries the name and type.
    */
   public final boolean getToStream(OutputStream out, String name, int length, byte[] type) {
      try {
         if(!this.isConnected()) {
            throw new Exception("OBEX session closed.");
         } else {
            this.reset();

            try {
               boolean first = true;
               this.initRequest(131);
               if(name != null) {
                  this.request.addHeader(1, name);
               }

               if(type != null) {
                  this.request.addHeader(66, type);
               }

               boolean more;
               do {
                  this.sendRequest();
                  this.receiveResponse();
                  this.resetResponse();
                  this.checkOkOrContinue();
                  more = this.response.getResponseCode() == 144;
                  if(first) {
                     this.readResponseHeaders(name, length);
                     this.response.reset();
                  }

                  int num;
                  if((num = this.readBody(out)) > 0) {
                     this.addTransferred(num);
                  }

                  if(first && more) {
                     this.initRequest(131);
                     first = false;
                  }

                  // The abort flag is checked only while the server still expects packets, so a
                  // finished transfer returns true even if abort was called.
                  if(more && this.isAborted()) {
                     this.sendAbort();
                     return false;
                  }
               } while(more);

               return true;
            } finally {
               this.setAborted(false);
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Sends in as the body of a PUT. With no stream it sends one header-only packet under opcode
    * 130, the same opcode writeBody switches to once the stream is exhausted. The size header 195
    * is added only for a non-negative length.
    */
   public final boolean put(InputStream in, String name, int length, byte[] time, byte[] type, String mime) {
      try {
         if(!this.isConnected()) {
            throw new Exception("OBEX session closed.");
         } else {
            this.startOperation(name, length, time, type, mime);
            int operation = in != null?2:130;

            try {
               this.initRequest(operation);
               if(length >= 0) {
                  this.request.addHeader(195, length);
               }

               if(name != null) {
                  this.request.addHeader(1, name);
               }

               if(time != null) {
                  this.request.addHeader(68, time);
               }

               if(type != null) {
                  this.request.addHeader(66, type);
               }

               if(mime != null) {
                  this.request.addHeader(5, mime);
               }

               int written = this.writeBody(in);

               boolean more;
               do {
                  this.sendRequest();
                  // Sent bytes are counted before the reply arrives, so getTransferredSize can run
                  // ahead of what the server has accepted.
                  if(written > 0) {
                     this.addTransferred(written);
                  }

                  this.receiveResponse();
                  this.resetResponse();
                  this.checkOkOrContinue();
                  // Another packet follows only on 144 while writeBody has not returned a negative
                  // count. Continuation packets use opcode 2 and carry just a new body chunk.
                  more = this.response.getResponseCode() == 144 && written >= 0;
                  if(more) {
                     if(this.isAborted()) {
                        this.sendAbort();
                        return false;
                     }

                     this.initRequest(2);
                     written = this.writeBody(in);
                  }
               } while(more);

               return true;
            } finally {
               this.setAborted(false);
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public final void setPath(String name, boolean backup, boolean create) {
      try {
         if(!this.isConnected()) {
            throw new Exception("OBEX session closed.");
         } else {
            // Kept in fields because initRequest reads them when it adds the flags for opcode 133.
            this.backup = backup;
            this.create = create;
            this.initRequest(133);
            if(name != null) {
               // An empty name is sent as a name header with a null value, while a null name sends
               // no name header at all.
               this.request.addHeader(1, name.equalsIgnoreCase("")?null:name);
            }

            this.sendRequest();
            this.receiveResponse();
            this.resetResponse();
            this.checkOk();
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final void sendAbort() {
      try {
         if(!this.isConnected()) {
            throw new Exception("OBEX session closed.");
         } else {
            this.initRequest(255);
            this.sendRequest();
            this.receiveResponse();
            this.resetResponse();
            this.checkOk();
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final void initRequest(int operation) {
      try {
         try {
            this.request.startRequest(operation);
            // Only the CONNECT packet (128) offers a maximum packet length, and only 133 carries
            // the path flags. The connection ID, once known, goes into every packet.
            if(operation == 128) {
               this.request.addMaxPacketLength(16384);
            }

            if(operation == 133) {
               this.request.addSetPathFlags(this.backup, this.create);
            }

            if(this.connectionId != -1) {
               this.request.addHeader(203, this.connectionId);
            }
         } catch (Exception e) {
            throw new Exception("Can't initialize \"request\" packet.\n\nReason:\n" + e.getMessage());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final void resetResponse() {
      try {
         try {
            this.response.parse();
         } catch (Exception e) {
            throw new Exception("Can't parse \"response\" packet.\n\nReason:\n" + e.getMessage());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final void sendRequest() {
      try {
         try {
            this.request.write(this.output);
         } catch (Exception e) {
            throw new Exception("Can\'t send \"request\" packet to server.\n\nReason:\n" + e.getMessage());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final void receiveResponse() {
      try {
         try {
            this.response.read(this.input);
         } catch (Exception e) {
            throw new Exception("Can\'t receive \"response\" packet from server.\n\nReason:\n" + e.getMessage());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final int readBody(OutputStream out) {
      try {
         try {
            while(this.response.hasNext()) {
               ObexHeader header = this.response.next();
               // Only the first 72 or 73 header is written. Its length is returned, or 0 when the
               // packet has none.
               if(header.getHeaderId() == 72 || header.getHeaderId() == 73) {
                  header.writeTo(out);
                  return header.getLength();
               }
            }

            return 0;
         } catch (Exception e) {
            throw new Exception("Can\'t read body header from \"response\" packet.\n\nReason:\n" + e.getMessage());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Works like readBody but returns the first 72 or 73 header's bytes, or null when there is
    * none.
    */
   protected final byte[] readBodyBytes() {
      try {
         try {
            while(this.response.hasNext()) {
               ObexHeader header = this.response.next();
               if(header.getHeaderId() == 72 || header.getHeaderId() == 73) {
                  return header.getBytes();
               }
            }

            return null;
         } catch (Exception e) {
            throw new Exception("Can\'t read body header from \"response\" packet.\n\nReason:\n" + e.getMessage());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final int writeBody(InputStream in) {
      try {
         if(in == null) {
            return 0;
         } else {
            try {
               int free;
               // free is what the negotiated packet size leaves after the headers added so far:
               // with a 255 limit and 40 bytes used, up to 215 go to the body header. With 3 or
               // fewer bytes left, nothing is added and 0 is returned.
               if((free = this.maxPacketSize - this.request.size()) <= 3) {
                  return 0;
               } else {
                  int written = this.request.addBodyHeader(72, in, free);
                  // When addBodyHeader adds nothing, the stream is taken as finished: the packet
                  // becomes opcode 130 and gets an empty 73 header.
                  if(written <= 0) {
                     this.request.setOpcode(130);
                     this.request.addEmptyHeader(73);
                  }

                  return written;
               }
            } catch (Exception e) {
               throw new Exception("Can\'t write body header to \"request\" packet.\n\nReason:\n" + e.getMessage());
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Sets the transfer figures from the caller's values before a PUT, so the getters report them
    * from the first packet on.
    */
   protected final synchronized void startOperation(String name, int length, byte[] time, byte[] type, String mime) {
      this.transferred = 0;
      this.length = length;
      this.name = name;
      this.timeBytes = time;
      this.typeBytes = type;
      this.mimeType = mime;
   }

   /**
    * Values from the reply replace the current fields. After the scan, a length that is still
    * negative and a name that is still null fall back to the caller's arguments; for example, with
    * no 195 header the length stays -1 from reset, so the caller's length is used.
    */
   protected final synchronized void readResponseHeaders(String name, int length) {
      try {
         try {
            while(this.response.hasNext()) {
               ObexHeader header = this.response.next();
               switch(header.getHeaderId()) {
               case 1:
                  this.name = header.getString();
                  break;
               case 5:
                  this.mimeType = header.getString();
                  break;
               case 66:
                  this.typeBytes = header.getBytes();
                  break;
               case 68:
                  this.timeBytes = header.getBytes();
                  break;
               case 195:
                  this.length = header.getInt();
               }
            }

            if(this.length < 0) {
               this.length = length;
            }

            if(this.name == null) {
               this.name = name;
            }
         } catch (Exception e) {
            throw new Exception("Can\'t read transfer informations from \"response\" packet.\n\nReason:\n" + e.getMessage());
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final void checkOk() {
      try {
         // Only 160 passes, and any other code fails with its status text.
         if(this.response.getResponseCode() != 160) {
            throw new Exception("Negative \"response\" code from server: " + ObexStatus.getStatusText(this.response.getResponseCode()));
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   protected final void checkOkOrContinue() {
      try {
         // Accepts 160 and also 144, which the transfer loops treat as meaning more packets
         // follow.
         if(this.response.getResponseCode() != 160 && this.response.getResponseCode() != 144) {
            throw new Exception("Negative \"response\" code from server: " + ObexStatus.getStatusText(this.response.getResponseCode()));
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Synchronized like the other flag and counter accessors, so a watching thread sees current
    * values.
    */
   private final synchronized void addTransferred(int nbytes) {
      this.transferred += nbytes;
   }

   private final synchronized void setConnected(boolean b) {
      this.connected = b;
   }

   private final synchronized boolean isAborted() {
      return this.aborted;
   }

   private final synchronized void setAborted(boolean b) {
      this.aborted = b;
   }

   private final synchronized void setInProgress(boolean b) {
      this.inProgress = b;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
