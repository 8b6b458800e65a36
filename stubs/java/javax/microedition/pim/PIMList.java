// Stand-in for the JSR-75 PIM interface javax.microedition.pim.PIMList (see PIM.java); only the
// members the program calls.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
