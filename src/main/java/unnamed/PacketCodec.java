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
   * The setting is read as hexadecimal, so the default "1F" gives 31. A non-hex value makes class
   * initialisation fail.
   */
  public static int protocolFlags = Integer.parseInt(MainMidlet.instance
          .getSetting("CRSI", "1F"), 16);

  //--- public operations

  /**
  * Reads command and data from a stream, and constructs the data payload
  */
  public final Packet readFrom(InputStream o) {
    try {
      // The kind byte comes from the raw stream and the rest from the unwrapped one. At end of
      // stream the kind is -1, which gives an empty payload.
      kind = (byte)o.read();
      o = IoUtil.unwrap(o);
      payload = new Vector();
      switch(kind) {
      case 11:
          o.read();
          int len = IoUtil.readShort(o);
          for(int i=0;i<len;i++) { payload.addElement(new ChatRoomPeer(o)); }
          // Details are read only when their count matches the peer count; otherwise they are left
          // unread.
          len = IoUtil.readShort(o);
          if(len==payload.size()) {
            for(int i=0;i<len;i++) {
              ((ChatRoomPeer)payload.elementAt(i)).readItems(o);
            }
          }
          break;

      case 9:
          payload.addElement(new Byte((byte)o.read()));
          payload.addElement(new Integer(IoUtil.readInt(o)));
          break;

      case 17:
          payload.addElement(new Integer(IoUtil.readInt(o)));
          payload.addElement(StringUtil.fromUtf8(IoUtil.readBytes(o)));
          payload.addElement(StringUtil.fromUtf8(IoUtil.readBytes(o)));
          payload.addElement(new Byte((byte)o.read()));
          payload.addElement(new Byte((byte)o.read()));
          payload.addElement(IoUtil.readLongBytes(o));
          break;

      case 18:
          int client = IoUtil.readInt(o);
          payload.addElement(new Integer(client));
          ChatRoomPeer p = new ChatRoomPeer(
              StringUtil.fromUtf8(IoUtil.readBytes(o)),
              StringUtil.fromUtf8(IoUtil.readBytes(o)));
          payload.addElement(p);
          // Peer details are optional and are read only when bytes remain.
          if(o.available()>0)
            p.readItems(o);
          break;

        case 19:
            payload.addElement(new Integer(IoUtil.readInt(o)));
            p = new ChatRoomPeer(StringUtil.fromUtf8(IoUtil.readBytes(o)), "");
            payload.addElement(p);
            break;



      case 44:
        payload.addElement(new Integer(IoUtil.readInt(o)));
        payload.addElement(new Integer(IoUtil.readInt(o)));
        payload.addElement(new Byte((byte)o.read()));
        payload.addElement(IoUtil.readLongBytes(o));
        break;

      case 45:
          payload.addElement(StringUtil.fromUtf8(IoUtil.readLongBytes(o)));
          break;

      case 47:
          payload.addElement(new Integer( IoUtil.readInt(o) ));
          // The count is one unsigned byte, from 0 to 255. At end of stream it is -1 and no items
          // are read.
          int count = o.read();
          for(int i=0; i<count; i++) {
              String name = StringUtil.fromUtf8(IoUtil.readBytes(o)),
                         title = StringUtil.fromUtf8(IoUtil.readLongBytes(o));
              ItemCommand c = new ItemCommand(0, name, Command.SCREEN,
                  BaseScreen.mainCommand.getPriority()-2-count+i, title);
              payload.addElement(c.withId(name));
          }
          break;

      default:
          break;
      }

      return this;
    } catch(Throwable t) {
      // Stream errors, checked ones included, leave unchanged and are not wrapped.
      throw rethrow(t);
    }
  }

  /**
  * Write the packet to a destination in raw wire format:
  *  the kind, a zero byte and the fields for that kind.
  */
  public final void writeTo(OutputStream o) throws IOException {
      // Every kind starts with its kind byte and a zero byte. Unlisted kinds send only these two
      // bytes.
      o.write(kind);
      o.write(0);

      switch(kind) {
      case 10:
      case 11:
      case 47:
        // params must hold an Integer first.
        IoUtil.writeInt(o, ((Integer)params.elementAt(0)).intValue());
        break;
      case 9:
        IoUtil.writeInt(o, ((Integer)params.elementAt(0)).intValue());
        IoUtil.writeBytes(o, StringUtil.toUtf8((String)params.elementAt(1)));
        break;
      case 12:
        IoUtil.writeInt(o, ((Integer)params.elementAt(0)).intValue());
        IoUtil.writeBytes(o, StringUtil.toUtf8((String)params.elementAt(1)));
        o.write( ((Byte)params.elementAt(2)).byteValue() );
        o.write( ((Byte)params.elementAt(3)).byteValue() );
        IoUtil.writeLongBytes(o, (byte[])params.elementAt(4));
        break;
      case 1:
      {
        IoUtil.writeBytes(o, StringUtil.toUtf8(MainMidlet.instance.clientVersion));
        IoUtil.writeBytes(o, StringUtil.toUtf8(MainMidlet.instance.getUserName()));
        // This is followed by a zero byte, an empty short string and two zero shorts.
        o.write(0);
        IoUtil.writeSmallBytes(o, StringUtil.toUtf8(""));
        IoUtil.writeShort(o,0); IoUtil.writeShort(o,0);
      }
        break;
      default:
        break;
      }

      return;
  }

  // passes stream errors on without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
  }

}
