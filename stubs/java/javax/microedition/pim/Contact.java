// Stand-in for the JSR-75 PIM interface javax.microedition.pim.Contact (see PIM.java): the fields
// and attributes the program uses, with the values of the JSR-75 specification.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int TEL = 115;

    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;
}
