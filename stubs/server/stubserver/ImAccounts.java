/*
 * Part of the stand-in chat server (see ChatServer): the IM accounts a user added through the
 * account form, which PageService keeps ("type id" by user). On service 18 it answers the
 * client's account state message (MessageBuilder 23: type, id, the state asked) with message 23
 * (type, id, status, failure code) computed from the accounts kept: asked offline gives offline
 * (0); asked anything else gives online (2) for an account the user keeps, else login failed (3)
 * with code 2 (wrong username or password). Other status messages go on to the next service.
 * It tells the client of an account just added (23, offline), and gives the account pages a
 * Delete link (moim:DelAccount) for each account kept. Each answer is noted as a server event
 * "im-state USER TYPE ID ASKED STATUS".
 */
package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import unnamed.MessageBuilder;
import unnamed.Packet;

final class ImAccounts implements ChatServer.Service {

    private final PageService pages;
    private final ChatServer.Service next;

    ImAccounts(PageService pages, ChatServer.Service next) {
        this.pages = pages;
        this.next = next;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        p.stream.mark(1);
        int type = p.stream.read();
        p.stream.reset();
        if (type != 23) {
            next.handle(from, p);
            return;
        }
        Vector v = new MessageBuilder().decode(p.stream).values;
        String account = v.elementAt(0) + " " + v.elementAt(1);
        byte asked = ((Byte) v.elementAt(2)).byteValue();
        boolean kept;
        synchronized (pages.imAccounts) {
            List<String> list = pages.imAccounts.get(from.user());
            kept = list != null && list.contains(account);
        }
        byte status = asked == 0 ? 0 : kept ? (byte) 2 : 3;
        send(from, p.key, (Byte) v.elementAt(0), (String) v.elementAt(1), status, status == 3 ? (byte) 2 : 3);
        from.server.event("im-state " + from.user() + " " + account + " " + asked + " " + status);
    }

    /** The client learns of an account the form added: offline. */
    static void added(ClientLink from, String type, String id) throws IOException {
        send(from, "", Byte.valueOf(type), id, (byte) 0, (byte) 3);
    }

    private static void send(ClientLink from, String key, Byte type, String id, byte status, byte failure) throws IOException {
        Vector values = new Vector();
        values.addElement(type);
        values.addElement(id);
        values.addElement(Byte.valueOf(status));
        values.addElement(Byte.valueOf(failure));
        Packet r = new Packet();
        r.addString((byte) 0, key);
        r.addInt((byte) 0, StatusService.ID);
        r.handler = new MessageBuilder().build((byte) 23, values);
        from.send(r);
    }

    /** Page lines: a Delete link (moim:DelAccount) for each account kept ("type id"). */
    static String links(List<String> kept) {
        StringBuilder lines = new StringBuilder(kept == null || kept.isEmpty() ? "" : "bar kind=0\n");
        for (int i = 0; kept != null && i < kept.size(); i++) {
            String[] account = kept.get(i).split(" ", 2);
            lines.append("text style=2 text=" + PageBuilder.quote("Delete " + account[1]) + " url="
                    + PageBuilder.quote("moim:DelAccount?AccountType=" + account[0] + "\tAccountID=" + account[1]) + "\n");
        }
        return lines.toString();
    }
}
