/*
 * Turns one binary record into a list of values and back, with a leading kind byte choosing the
 * layout. readFrom fills values field by field for each incoming kind. For kind 9 it also decodes
 * a set of images and may store their bytes in a ByteCache found through the shared pendingValues
 * list. writeTo reads the outgoing data from fields rather than values and writes the kind byte
 * followed by that kind's layout. The readable and writable kinds overlap but use different
 * layouts.
 */
package unnamed;

import dzebb.MainMidlet;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordSetCodec extends Packet {
    /**
     * Parsed as hexadecimal from the BSI property, so the default "1d" gives 29. A non-hex
     * property value makes class loading fail with NumberFormatException.
     */
    public static int tagBase = Integer.parseInt(MainMidlet.app.getProperty("BSI", "1d"), 16);
    /**
     * Shared list of flat triples (content id, cache name, Boolean show-images flag). Kind 9 looks
     * up and removes entries while holding the list's own lock.
     */
    public static Vector pendingValues = new Vector();

    /**
     * Reads the kind byte first and keeps it in kind. A kind not listed here returns the packet
     * with an empty values list and nothing else consumed.
     */
    public final Packet readFrom(InputStream in) throws IOException {
        byte type = (byte) in.read();
        kind = type;
        MainMidlet.log("WP.RFS: " + type);
        values = new Vector();
        switch (type) {
            case 10:
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readBlock(in)));
                values.addElement(IoUtil.readBytes(in));
                return this;

            case 1:
            case 2:
                // The blob size is whatever the stream reports as available at this moment, passed
                // through toLength, and it is filled by a single read call.
                byte[] blob = new byte[IoUtil.toLength(in.available())];
                in.read(blob);
                values.addElement(blob);
                return this;

            case 5:
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(IoUtil.readBytes(in));
                return this;

            case 9:
                String contentId = StringUtil.toStr(IoUtil.readChunk(in));
                values.addElement(contentId);
                String onMissingUrl = null;
                boolean showImages = true;
                // pending entries are stored as triples: id, cache name, show-images flag
                synchronized (pendingValues) {
                    int index = -1;
                    // Removing at the same index three times drops the id, then the cache name,
                    // then the flag, because each removal shifts the rest left. If the id is not
                    // pending, images are shown and no cache is used.
                    if ((index = pendingValues.indexOf(contentId)) >= 0) {
                        onMissingUrl = (String) pendingValues.elementAt(index + 1);
                        showImages = ((Boolean) pendingValues.elementAt(index + 2)).booleanValue();
                        pendingValues.removeElementAt(index);
                        pendingValues.removeElementAt(index);
                        pendingValues.removeElementAt(index);
                    }
                }
                ByteCache cacheWriter = null;
                int slot = 0;
                // A cache writer is opened only when online and a cache name was pending, and it
                // starts at slot 0.
                if (!MainMidlet.offline && !StringUtil.isEmpty(onMissingUrl)) {
                    cacheWriter = ByteCache.open(onMissingUrl);
                    if (cacheWriter != null) {
                        cacheWriter.setLimit(0);
                    }
                }
                Hashtable images = new Hashtable();
                values.addElement(images);
                MainMidlet.trackBytes(in.available());
                // The image count comes from the outer stream, while every image is read from the
                // sub-stream that follows it.
                int count = IoUtil.readCount(in);
                InputStream body = IoUtil.readSubStream(in);
                long startTime = System.currentTimeMillis();
                if (MainMidlet.offline) {
                    CacheSession.reset();
                }
                // the cache writer is released even when the images end early
                try {
                    for (int i = 0; i < count; i++) {
                        String imageUrl = StringUtil.toStr(IoUtil.readChunk(body));
                        byte[] imageData = IoUtil.readBytes(body);
                        try {
                            if (!MainMidlet.offline && cacheWriter != null) {
                                // move on to the next cache slot until the image fits
                                while (slot < ByteCache.maxSize() && cacheWriter.size() < imageData.length) {
                                    if (MainMidlet.session == null) {
                                        cacheWriter.reset();
                                        cacheWriter.setLimit(slot);
                                        break;
                                    }
                                    cacheWriter.release();
                                    cacheWriter.setLimit(++slot);
                                }
                                cacheWriter.put(imageUrl, imageData);
                            }
                            // The third argument to loadImage is true when a session exists or no
                            // cache writer is in use.
                            images.put(imageUrl, showImages ?
                                    DocumentScreen.loadImage(imageUrl, imageData, MainMidlet.session != null || cacheWriter == null) : null);
                        } catch (OutOfMemoryError oome) {
                            System.gc();
                            MainMidlet.log("OI: " + oome);
                        }
                    }
                } finally {
                    if (cacheWriter != null) {
                        cacheWriter.release();
                    }
                }
                MainMidlet.log("IC: " + (System.currentTimeMillis() - startTime));
                return this;

            case 15:
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readBytes(in)));
                return this;

            case 12:
                values.addElement(new Byte((byte) in.read()));
                return this;

            case 14:
                values.addElement(new Byte((byte) in.read()));
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(IoUtil.readBytes(in));
                return this;

            case 13:
                values.addElement(new Byte((byte) in.read()));
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(new Integer(IoUtil.readInt(in)));
                return this;

            case 11:
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readBytes(in)));
                return this;

            case 50:
                values.addElement(StoredMessage.readCurrent(in));
                return this;

            case 52:
                values.addElement(StoredMessage.readLegacy(in));
                return this;
        }
        return this;
    }

    /**
     * Writes the kind byte first and then reads that kind's data from fields. A kind not listed
     * produces only that byte.
     */
    public final void writeTo(OutputStream out) throws IOException {
        out.write(kind);
        switch (kind) {
            case 1:
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.firstElement()));
                String form = (String) fields.elementAt(1);
                // number of tagged entries that follow
                out.write((StringUtil.isEmpty(form) ? 0 : 1) + (MainMidlet.app.sendExtra ? 1 : 0) + 9);
                if (!StringUtil.isEmpty(form)) {
                    out.write(1);
                    IoUtil.writeBytes(out, StringUtil.toBytes(form));
                }
                out.write(2);
                // Example: a width of 240 gives 4*240/5 = 192, capped by maxSize.
                IoUtil.writeBytes(out, IoUtil.shortToBytes((short) Math.min(MainMidlet.app.maxSize, (4 * BaseScreen.getWidth()) / 5)));
                out.write(3);
                // One byte picked from versionBytes by the current imageQuality index.
                IoUtil.writeBytes(out, new byte[]{MailService.versionBytes[MailService.imageQuality]});
                out.write(4);
                IoUtil.writeBytes(out, new byte[]{((Byte) fields.elementAt(2)).byteValue()});
                out.write(8);
                IoUtil.writeBytes(out, IoUtil.shortToBytes(((Short) fields.elementAt(3)).shortValue()));
                if (MainMidlet.app.sendExtra) {
                    out.write(9);
                    IoUtil.writeBytes(out, StringUtil.toBytes(MainMidlet.app.extraValue));
                }
                out.write(10);
                IoUtil.writeBytes(out, IoUtil.shortToBytes((short) BaseScreen.getHeight()));
                out.write(11);
                IoUtil.writeBytes(out, (byte[]) fields.elementAt(4));
                out.write(12);
                IoUtil.writeBytes(out, IoUtil.shortToBytes((short) BaseScreen.screenWidth));
                out.write(13);
                IoUtil.writeBytes(out, IoUtil.shortToBytes((short) BaseScreen.screenHeight));
                out.write(14);
                IoUtil.writeBytes(out, (byte[]) fields.elementAt(5));
                return;

            case 5:
                // A field value of 0 means no explicit count: maxSize is sent without a session,
                // and 0 is sent with one.
                if (((Short) fields.elementAt(2)).shortValue() == 0) {
                    IoUtil.writeCount(out, MainMidlet.session == null ? MainMidlet.app.maxSize : 0);
                } else {
                    IoUtil.writeCount(out, ((Short) fields.elementAt(2)).shortValue());
                }
                out.write(MailService.versionBytes[MailService.imageQuality]);
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(1)));
                return;

            case 15:
            case 2:
                ((DocumentScreen) fields.elementAt(0)).writeSubmit(out);
                return;

            case 9:
                IoUtil.writeCount(out, (4 * BaseScreen.getWidth()) / 5);
                out.write(MailService.versionBytes[MailService.imageQuality]);
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                out.write(((Byte) fields.elementAt(1)).byteValue());
                // Fields 0 and 1 are fixed and the rest are NamedRef entries. The count is written
                // first, then all labels, then all codes. Example: 5 fields give a count of 3,
                // three labels and three ints.
                IoUtil.writeCount(out, fields.size() - 2);
                for (int i = 2; i < fields.size(); i++) {
                    IoUtil.writeBytes(out, StringUtil.toBytes(((NamedRef) fields.elementAt(i)).label));
                }
                for (int i = 2; i < fields.size(); i++) {
                    IoUtil.writeInt(out, ((NamedRef) fields.elementAt(i)).code);
                }
                return;

            case 3:
                IoUtil.writeChunk(out, StringUtil.toBytes((String) fields.firstElement()));
                return;

            case 50:
                IoUtil.writeChunk(out, StringUtil.toBytes((String) fields.elementAt(0)));
                out.write(((Byte) fields.elementAt(1)).byteValue());
                return;

            case 10:
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(1)));
                return;

            case 11:
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                IoUtil.writeBlock(out, StringUtil.toBytes((String) fields.elementAt(1)));
                return;

            case 12:
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                IoUtil.writeChunk(out, StringUtil.toBytes((String) fields.elementAt(1)));
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(2)));
                IoUtil.writeInt(out, ((Integer) fields.elementAt(3)).intValue());
                IoUtil.writeInt(out, ((Integer) fields.elementAt(4)).intValue());
                IoUtil.writeBlock(out, (byte[]) fields.elementAt(5));
                return;

            case 13:
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                IoUtil.writeChunk(out, StringUtil.toBytes((String) fields.elementAt(1)));
                return;

            case 14:
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                IoUtil.writeInt(out, ((Integer) fields.elementAt(1)).intValue());
                IoUtil.writeInt(out, ((Integer) fields.elementAt(2)).intValue());
                return;
        }
    }
}
