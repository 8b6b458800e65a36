/*
 * Lets an object write itself to an OutputStream, possibly throwing IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface Streamable
{
    void writeTo( OutputStream out )  throws IOException;
}
