/*
 * Part of the stand-in chat server (see ChatServer): service 18, where the client reports its
 * state (ChatSession2 sends MessageBuilder messages 11, 12, 17 and 19 after each login). The
 * server notes the message type it got.
 */
package stubserver;

import java.io.IOException;

import unnamed.Packet;

final class StatusService implements ChatServer.Service {

    static final int ID = 18;

    public void handle(ClientLink from, Packet p) throws IOException {
        int type = p.stream.read();
        from.server.event("status " + from.user() + " " + type);
    }
}
