/*
 * Reads a scan header from the decoder's stream: a length word, a component count, an id byte and
 * a byte of two table ids for each component, then three more bytes. Byte counts that disagree
 * with the length are passed to PngDecoder.reportError, and reading carries on.
 */
package unnamed;

import java.io.InputStream;

public final class ScanHeaderReader
{
    private final PngDecoder reader;
    public int       headerLength;
    public int componentCount;
    public BoundsInfo[] components;
    
    public ScanHeaderReader( final PngDecoder reader ) {
        this.reader = reader;
    }
    
    public final int readScanHeader( final InputStream inputStream ) {
        int bytesRead = 0;
        // The length counts its own two bytes. One component gives 2 + 1 + 2 + 3 = 8.
        this.headerLength = PngDecoder.readWord( this.reader, inputStream );
        bytesRead += 2;
        this.componentCount = PngDecoder.readByte( this.reader, inputStream );
        ++bytesRead;
        this.components = new BoundsInfo[this.componentCount];
        int i = 0;
        while ( i < this.componentCount ) {
            this.components[i] = new BoundsInfo( this.reader );
            // Checked before each component, so an overrun is reported as soon as it appears.
            if ( bytesRead > this.headerLength ) {
                PngDecoder.reportError( this.reader, "ERROR: scan header format error" );
            }
            this.components[i].componentId = PngDecoder.readByte( this.reader, inputStream );
            ++bytesRead;
            final int b = PngDecoder.readByte( this.reader, inputStream );
            ++bytesRead;
            // High nibble to dcTableId, low nibble to acTableId; 0x21 gives 2 and 1.
            this.components[i].dcTableId = b >> 4;
            this.components[i].acTableId = ( b & 0xF );
            ++i;
        }
        // skip the remaining three header bytes
        PngDecoder.readByte( this.reader, inputStream );
        ++bytesRead;
        PngDecoder.readByte( this.reader, inputStream );
        ++bytesRead;
        PngDecoder.readByte( this.reader, inputStream );
        ++bytesRead;
        // Requires an exact match. The method returns 1 whatever was reported.
        if ( bytesRead != this.headerLength ) {
            PngDecoder.reportError( this.reader, "ERROR: scan header format error [count!=Ns]" );
        }
        return 1;
    }
}
