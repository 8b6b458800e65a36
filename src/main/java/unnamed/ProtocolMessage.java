/*
 * Packet subtype that reads and writes a one-byte type tag followed by a body that depends on the
 * type. readFrom fills readValues, and writeTo serializes writeValues. Only types 3, 5, 11 and 12
 * have bodies, and each type is laid out differently for reading and for writing. Any error during
 * reading is rethrown unchecked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import dzebb.MainMidlet;

public final class ProtocolMessage extends Packet
{
    /**
     * Parsed as hexadecimal from the "ESI" application property, falling back to "2E".
     */
    public static int defaultSessionValue;
    
    static {
        ProtocolMessage.defaultSessionValue = Integer.parseInt( MainMidlet.instance.getProperty( "ESI", "2E" ), 16 );
    }
    
    public final Packet readFrom( final InputStream inputStream ) {
        try {
            // At end of stream read() returns -1, which matches no case, so the packet comes back
            // with empty readValues.
            this.type = ( byte )inputStream.read();
            MainMidlet.log( "EP.RFS: " + this.type );
            this.readValues = new Vector();
            switch ( this.type ) {
                case 11:
                case 12: {
                    // The first element is always a single Byte. Records follow only if
                    // available() reports bytes left.
                    this.readValues.addElement( new Byte( ( byte )inputStream.read() ) );
                    if ( inputStream.available() > 0 ) {
                        InputStream section = IoUtil.openSection( inputStream );
                        final int count = IoUtil.readCount( section );
                        for ( int i = 0; i < count; ++i ) {
                            this.readValues.addElement( new PacketRecord( section ) );
                        }
                    }
                    break;
                }
                case 3: {
                    // Type 3 parsing is delegated to MenuCommand.readInto.
                    MenuCommand.readInto( Client.current(), inputStream, this.readValues, -1000 );
                    break;
                }
                case 5: {
                    // readValues receives the block count as an Integer, then each data block,
                    // then every PacketRecord from the section that follows.
                    final int blockCount = IoUtil.readInt( inputStream );
                    this.readValues.addElement( new Integer( blockCount ) );
                    for ( int j = 0; j < blockCount; ++j ) {
                        this.readValues.addElement( IoUtil.readData( inputStream ) );
                    }
                    InputStream section = IoUtil.openSection( inputStream );
                    final int recordCount = IoUtil.readCount( section );
                    for ( int k = 0; k < recordCount; ++k ) {
                        this.readValues.addElement( new PacketRecord( section ) );
                    }
                    break;
                }
            }
            return this;
        }
        catch ( Throwable t ) {
            // Lets checked exceptions such as IOException escape without being declared.
            throw sneakyThrow( t );
        }
    }
    
    public final void writeTo( final OutputStream outputStream ) throws IOException {
        outputStream.write( this.type );
        switch ( this.type ) {
            case 3: {
                IoUtil.writeData( outputStream, StringUtil.toBytes( StringUtil.EMPTY ) );
                break;
            }
            case 5: {
                // writeValues must start with an Integer followed by byte arrays. For example, [7,
                // a, b] writes 7, then 2, then a and b.
                IoUtil.writeInt( outputStream, ( ( Integer )this.writeValues.elementAt( 0 ) ).intValue() );
                IoUtil.writeInt( outputStream, this.writeValues.size() - 1 );
                for ( int i = 1; i < this.writeValues.size(); ++i ) {
                    IoUtil.writeData( outputStream, ( byte[] )this.writeValues.elementAt( i ) );
                }
                break;
            }
            case 11: {
                IoUtil.writeText( outputStream, StringUtil.toBytes( ( String )this.writeValues.elementAt( 0 ) ) );
                break;
            }
            case 12: {
                // entries are written as triples of two strings and a byte array
                IoUtil.writeInt( outputStream, this.writeValues.size() / 3 );
                for ( int j = 0; j < this.writeValues.size(); j += 3 ) {
                    IoUtil.writeText( outputStream, StringUtil.toBytes( ( String )this.writeValues.elementAt( j ) ) );
                    IoUtil.writeText( outputStream, StringUtil.toBytes( ( String )this.writeValues.elementAt( j + 1 ) ) );
                    IoUtil.writeRaw( outputStream, ( byte[] )this.writeValues.elementAt( j + 2 ) );
                }
                break;
            }
        }
    }
    
    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T {
        // The unchecked cast lets the compiler treat T as unchecked. The method always throws, and
        // its return type lets callers write "throw sneakyThrow(t)".
        throw ( T )thrown;
    }
}
