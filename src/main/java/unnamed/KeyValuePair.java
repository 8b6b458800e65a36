/*
 * Holds a string key and value that are written to and read from a stream as two text records, key
 * first. Equality and hash code use the key alone, so two pairs with the same key and different
 * values count as equal. Reading and writing swallow every exception.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class KeyValuePair
{
    public String key;
    public String value;
    
    public KeyValuePair( final InputStream inputStream ) {
        this.readFrom( inputStream );
    }
    
    public KeyValuePair( final String key, final String value ) {
        this.key = key;
        this.value = value;
    }
    
    /**
     * Built from the key alone, so it agrees with equals.
     */
    public final int hashCode() {
        return StringUtil.nullToEmpty( this.key ).hashCode();
    }
    
    public final boolean equals( final Object o ) {
        if ( o instanceof KeyValuePair ) {
            return StringUtil.areEqual( this.key, ( ( KeyValuePair )o ).key );
        }
        // Objects that are not pairs fall back to identity comparison.
        return super.equals( o );
    }
    
    public final void writeTo( final OutputStream outputStream ) {
        try {
            IoUtil.writeText( outputStream, StringUtil.toBytes( this.key ) );
            IoUtil.writeText( outputStream, StringUtil.toBytes( this.value ) );
        }
        catch ( Exception ex ) {}
    }
    
    private void readFrom( final InputStream inputStream ) {
        try {
            this.key = StringUtil.fromBytes( IoUtil.readText( inputStream ) );
            this.value = StringUtil.fromBytes( IoUtil.readText( inputStream ) );
        }
        catch ( Exception ex ) {}
    }
}
