// Stand-in for the JSR-75 PIM interface javax.microedition.pim.PIMItem (see PIM.java); only the
// members the program calls.
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    int countValues(int field);

    String getString(int field, int index);

    int getAttributes(int field, int index);

    void addString(int field, int attributes, String value);

    void commit() throws PIMException;
}
