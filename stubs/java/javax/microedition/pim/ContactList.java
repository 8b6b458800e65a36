// Stand-in for the JSR-75 PIM interface javax.microedition.pim.ContactList (see PIM.java).
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
