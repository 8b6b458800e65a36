package unnamed;

import java.io.InputStream;

/**
 * Reads a scan header: length word, component count, two bytes per component and three trailing
 * bytes; the length must equal the bytes consumed.
 */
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
        int n = 0;
        this.headerLength = PngDecoder.readWord( this.reader, inputStream );
        // The count includes the length word itself; two components give 2 + 1 + 4 + 3 = 10.
        n += 2;
        this.componentCount = PngDecoder.readByte( this.reader, inputStream );
        ++n;
        this.components = new BoundsInfo[this.componentCount];
        int n2 = 0;
        while ( n2 < this.componentCount ) {
            this.components[n2] = new BoundsInfo( this.reader );
            if ( n > this.headerLength ) {
                PngDecoder.reportError( this.reader, "ERROR: scan header format error" );
            }
            this.components[n2].rowCount = PngDecoder.readByte( this.reader, inputStream );
            ++n;
            final int b = PngDecoder.readByte( this.reader, inputStream );
            ++n;
            // High nibble to colCount, low nibble to cellSize; 0x21 gives 2 and 1.
            this.components[n2].colCount = b >> 4;
            this.components[n2].cellSize = ( b & 0xF );
            ++n2;
        }
        // skip the remaining three header bytes
        PngDecoder.readByte( this.reader, inputStream );
        ++n;
        PngDecoder.readByte( this.reader, inputStream );
        ++n;
        PngDecoder.readByte( this.reader, inputStream );
        ++n;
        if ( n != this.headerLength ) {
            PngDecoder.reportError( this.reader, "ERROR: scan header format error [count!=Ns]" );
        }
        return 1;
    }
}
