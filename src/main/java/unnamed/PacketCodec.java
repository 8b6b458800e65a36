/*
 * Decodes and encodes binary packets whose field layout depends on a one-byte kind. readFrom takes
 * the kind from the raw stream, reads the rest through IoUtil.unwrap, and fills payload with
 * values in a fixed order for each kind. writeTo writes the kind, a zero byte and the fields for
 * that kind, taken by position from params. A kind with no case reads as an empty payload and
 * writes only the two header bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import dzebb.MainMidlet;

/**
* This class is a set of message I/O functions for parsing
* byte arrays into objects, and writing objects into byte arrays.
* The fields read and written depend on the packet kind.
*/
public final class PacketCodec extends Packet {

  /**
   * Parsed as hexadecimal, so the default "1F" gives 31, and a setting that is not valid hex makes
   * class initialisation fail.
   */
  public static int tagBase = Integer.parseInt(MainMidlet.instance
          .getSetting("CRSI", "1F"), 16);

  //--- public operations

  /**
  * Reads command and data from a stream, and constructs the data payload
  */
  public final Packet readFrom(InputStream in) {
    try {
      // The kind is read before the stream is unwrapped. At end of stream read returns -1, which
      // becomes kind -1, hits the default case and leaves the payload empty.
      kind = (byte)in.read();
      in = IoUtil.unwrap(in);
      // A new Vector on every call, so values from an earlier read are never mixed in.
      payload = new Vector();
      switch(kind) {
      case 11:
          // One byte is skipped, then the peers are read. Their items are read only when the
          // second count equals the number of peers; otherwise the peers keep no items.
          in.read();
          int len = IoUtil.readShort(in);
          for(int i=0;i<len;i++) { payload.addElement(new ChatRoomPeer(in)); }
          len = IoUtil.readShort(in);
          if(len==payload.size()) {
            for(int i=0;i<len;i++) {
              ((ChatRoomPeer)payload.elementAt(i)).readItems(in);
            }
          }
          break;

      case 9:
          payload.addElement(new Byte((byte)in.read()));
          payload.addElement(new Integer(IoUtil.readInt(in)));
          break;

      case 17:
          payload.addElement(new Integer(IoUtil.readInt(in)));
          payload.addElement(StringUtil.fromUtf8(IoUtil.readBytes(in)));
          payload.addElement(StringUtil.fromUtf8(IoUtil.readBytes(in)));
          payload.addElement(new Byte((byte)in.read()));
          payload.addElement(new Byte((byte)in.read()));
          payload.addElement(IoUtil.readLongBytes(in));
          break;

      case 18:
          int id = IoUtil.readInt(in);
          payload.addElement(new Integer(id));
          ChatRoomPeer peer = new ChatRoomPeer(
              StringUtil.fromUtf8(IoUtil.readBytes(in)),
              StringUtil.fromUtf8(IoUtil.readBytes(in)));
          payload.addElement(peer);
          // Item data is optional for this kind and is read only while bytes remain.
          if(in.available()>0)
            peer.readItems(in);
          break;

        case 19:
            payload.addElement(new Integer(IoUtil.readInt(in)));
            peer = new ChatRoomPeer(StringUtil.fromUtf8(IoUtil.readBytes(in)), "");
            payload.addElement(peer);
            break;



      case 44:
        payload.addElement(new Integer(IoUtil.readInt(in)));
        payload.addElement(new Integer(IoUtil.readInt(in)));
        payload.addElement(new Byte((byte)in.read()));
        payload.addElement(IoUtil.readLongBytes(in));
        break;

      case 45:
          payload.addElement(StringUtil.fromUtf8(IoUtil.readLongBytes(in)));
          break;

      case 47:
          payload.addElement(new Integer( IoUtil.readInt(in) ));
          // Read as a single unsigned byte, so there are 0 to 255 commands. Priorities are placed
          // below the main command: with main priority 10 and count 3, they are 5, 6 and 7, in the
          // order received.
          int count = in.read();
          for(int i=0; i<count; i++) {
              String name = StringUtil.fromUtf8(IoUtil.readBytes(in)),
                         title = StringUtil.fromUtf8(IoUtil.readLongBytes(in));
              ItemCommand command = new ItemCommand(0, name, Command.SCREEN,
                  BaseScreen.mainCommand.getPriority()-2-count+i, title);
              payload.addElement(command.withId(name));
          }
          break;

      default:
          break;
      }

      return this;
    } catch(Throwable t) {
      // Any failure, checked or not, leaves readFrom as the original throwable.
      throw rethrow(t);
    }
  }

  /**
  * Write the packet to a destination in raw wire format:
  *  the kind, a zero byte and the fields for that kind.
  */
  public final void writeTo(OutputStream out) throws IOException {
      out.write(kind);
      // Every packet, whatever its kind, has this zero byte after the kind.
      out.write(0);

      switch(kind) {
      case 10:
      case 11:
      case 47:
        // These kinds send only the first param, which must be an Integer or a ClassCastException
        // is thrown.
        IoUtil.writeInt(out, ((Integer)params.elementAt(0)).intValue());
        break;
      case 9:
        IoUtil.writeInt(out, ((Integer)params.elementAt(0)).intValue());
        IoUtil.writeBytes(out, StringUtil.toUtf8((String)params.elementAt(1)));
        break;
      case 12:
        IoUtil.writeInt(out, ((Integer)params.elementAt(0)).intValue());
        IoUtil.writeBytes(out, StringUtil.toUtf8((String)params.elementAt(1)));
        out.write( ((Byte)params.elementAt(2)).byteValue() );
        out.write( ((Byte)params.elementAt(3)).byteValue() );
        IoUtil.writeLongBytes(out, (byte[])params.elementAt(4));
        break;
      case 1:
      {
        // The login fields come from MainMidlet, not from params.
        IoUtil.writeBytes(out, StringUtil.toUtf8(MainMidlet.instance.clientVersion));
        IoUtil.writeBytes(out, StringUtil.toUtf8(MainMidlet.instance.getUserName()));
        out.write(0);
        IoUtil.writeSmallBytes(out, StringUtil.toUtf8(""));
        IoUtil.writeShort(out,0); IoUtil.writeShort(out,0);
      }
        break;
      default:
        break;
      }

      return;
  }

  // passes stream errors on without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable is thrown unchanged. The
      // RuntimeException return type only lets callers write "throw rethrow(t)".
      throw (T) thrown;
  }

}
