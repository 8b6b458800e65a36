package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A message parsed from a stream in one of two layouts.
 */
public final class StoredMessage {
   public long timestamp;
   public String name;
   public byte[] payload;
   public String sender;
   public String subject;
   public byte kind;
   public String extra;

   public static StoredMessage readCurrent(InputStream stream) throws IOException {
      StoredMessage message;
      (message = new StoredMessage()).name = StringUtil.fromBytes(BufferPool.readHeader(stream));
      message.payload = BufferPool.readBytes(stream);
      message.sender = StringUtil.fromBytes(BufferPool.readText(stream));
      message.subject = StringUtil.fromBytes(BufferPool.readText(stream));
      // One byte is skipped if present; extra is read only when bytes remain after it, otherwise
      // it stays null.
      if(stream.available() > 0) {
         stream.read();
      }

      if(stream.available() > 0) {
         message.extra = StringUtil.fromBytes(BufferPool.readText(stream));
      }

      // The timestamp is the time of reading, not a value from the stream.
      message.timestamp = System.currentTimeMillis();
      if(TimeUtil.isSameDay(System.currentTimeMillis(), message.timestamp)) {
         TimeUtil.formatTime(message.timestamp);
      } else {
         TimeUtil.formatDate(message.timestamp);
      }

      return message;
   }

   public static StoredMessage readLegacy(InputStream stream) throws IOException {
      StoredMessage message;
      (message = new StoredMessage()).name = StringUtil.fromBytes(BufferPool.readHeader(stream));
      message.sender = StringUtil.fromBytes(BufferPool.readText(stream));
      // This text field is read and dropped to keep the stream aligned.
      StringUtil.fromBytes(BufferPool.readText(stream));
      message.subject = StringUtil.fromBytes(BufferPool.readText(stream));
      message.kind = (byte)stream.read();
      message.extra = StringUtil.fromBytes(BufferPool.readBytes(stream));
      message.timestamp = System.currentTimeMillis();
      if(TimeUtil.isSameDay(System.currentTimeMillis(), message.timestamp)) {
         TimeUtil.formatTime(message.timestamp);
      } else {
         TimeUtil.formatDate(message.timestamp);
      }

      return message;
   }
}
