/*
 * Part of the stand-in chat server (see ChatServer): the friend JSON requests that the client
 * sends as type 11 requests on the web service (BSI, app.jad "BSI: 1d"; HttpRequest.enqueue):
 *   momatrix:JASONAPI/GetFriends   the user's friends, with a hash ("omitted":1 when unchanged)
 *   req:getReqs                    the pending friend requests: their count and the list
 *   matrix:addfriendby             a friend request to the user named in "username" (the
 *                                  phone field; a number there is taken as the user's id)
 *                                  (added 0 not found, 1 sent, 2 already a friend, 3 yourself)
 *   req:answer?from=&accept=1|0    accepts or refuses a pending request
 *   matrix:delfriend?username=     takes the user named off the friends (both ways)
 *   momatrix:JASONAPI/MarkInvited  an SMS invitation was sent (also as a type 1 page request)
 * answered from stubs/friends.txt (Friends), and the pages of a user (type 1 page requests for
 * mochat:ViewFriendHomepage?userId=N and mochatroom:ViewPeerDetails?username=U), built from it. Other requests of the service go to the service
 * registered before this one (the page service), if any.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import unnamed.IoUtil;
import unnamed.Packet;

final class FriendRequests implements ChatServer.Service {

    static final int ID = 0x1d;

    private final Friends friends;
    private final ChatServer.Service next;

    FriendRequests(Friends friends, ChatServer.Service next) {
        this.friends = friends;
        this.next = next;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        InputStream in = p.stream;
        in.mark(1 << 20);
        String answer = null;
        if (in.read() == 11) {
            String url = IoUtil.readString(in);
            answer = answer(from.user(), url);
            if (answer != null) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(11);
                IoUtil.writeBytes(b, url.getBytes("UTF-8"));
                IoUtil.writeBytes(b, answer.getBytes("UTF-8"));
                from.send(Friends.packet(p.key, ID, b.toByteArray()));
                friends.server.event("json " + from.user() + " " + url.substring(0, url.indexOf('?') < 0 ? url.length() : url.indexOf('?')));
                return;
            }
        }
        in.reset();
        if (in.read() == 1) {
            String url = IoUtil.readString(in);
            if (url.startsWith("momatrix:JASONAPI/MarkInvited")) {
                // the client loads it as a page after the invitation SMS (ContactInfo)
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(1);
                b.write(PageBuilder.build("text text=" + PageBuilder.quote(answer(from.user(), url)) + "\n"));
                from.send(Friends.packet(p.key, ID, b.toByteArray()));
                return;
            }
            Map<String, String> q = query(url);
            Friends.Account a = url.startsWith("mochat:ViewFriendHomepage") ? friends.account(Integer.parseInt(q.get("userId")))
                    : url.startsWith("mochatroom:ViewPeerDetails") ? friends.account(q.get("username")) : null;
            if (a != null) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(1);
                b.write(PageBuilder.build("header title=" + PageBuilder.quote(a.name) + "\ntext style=2 text=" + PageBuilder.quote(a.user)
                        + "\ntext style=2 text=" + PageBuilder.quote(friends.online(a.user) ? "Online" : "Offline")
                        + "\ntext style=2 text=" + PageBuilder.quote("Friends: " + a.friends.size()) + "\n"));
                from.send(Friends.packet(p.key, ID, b.toByteArray()));
                friends.server.event("homepage " + from.user() + " " + a.user);
                return;
            }
        }
        in.reset();
        if (next != null) {
            next.handle(from, p);
        }
    }

    /** Both rosters changed: each of the two that is logged in gets its full roster again. */
    private void pushRosters(Friends.Account a, Friends.Account b) throws IOException {
        for (String u : new String[] {a.user, b.user}) {
            ClientLink l = friends.link(u);
            if (l != null) {
                RosterService.pushRoster(friends, l);
            }
        }
    }

    static Map<String, String> query(String url) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        int i = url.indexOf('?');
        if (i >= 0) {
            for (String kv : url.substring(i + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) {
                    q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** The JSON answer to a friend request of user, or null when url is not one of them. */
    String answer(String user, String url) throws IOException {
        Map<String, String> q = query(url);
        Friends.Account me = friends.account(user);
        if (me == null) {
            return null;
        }
        if (url.startsWith("momatrix:JASONAPI/GetFriends")) {
            StringBuilder list = new StringBuilder();
            synchronized (friends) {
                for (String f : me.friends) {
                    Friends.Account a = friends.account(f);
                    if (a != null) {
                        list.append(list.length() > 0 ? "," : "").append("{\"mobile\":\"").append(a.user)
                                .append("\",\"name\":\"").append(a.name).append("\",\"flags\":0}");
                    }
                }
            }
            String hash = Integer.toHexString(list.toString().hashCode());
            if (hash.equals(q.get("hash"))) {
                return "{\"ret\":0,\"omitted\":1}";
            }
            return "{\"ret\":0,\"friends\":[" + list + "],\"template\":\"%ME% invites you, %INVITEE%: get %PROD%\","
                    + "\"no_name_template\":\"Get %PROD%\",\"hash\":\"" + hash + "\",\"interval\":0}";
        }
        if (url.startsWith("req:getReqs")) {
            StringBuilder list = new StringBuilder();
            int n;
            synchronized (friends) {
                n = me.requests.size();
                for (String r : me.requests) {
                    Friends.Account a = friends.account(r);
                    list.append(list.length() > 0 ? "," : "").append("{\"user\":\"").append(r)
                            .append("\",\"name\":\"").append(a == null ? r : a.name).append("\"}");
                }
            }
            return "{\"key\":\"friendreqs\",\"count\":" + n + ",\"hash\":\"" + Integer.toHexString(list.toString().hashCode())
                    + "\",\"requests\":[" + list + "]}";
        }
        if (url.startsWith("matrix:addfriendby")) {
            String who = q.get("username");
            Friends.Account to = who != null && who.matches("\\d{1,9}") ? friends.account(Integer.parseInt(who)) : friends.account(who);
            int added;
            synchronized (friends) {
                if (to == null) {
                    added = 0;
                } else if (to == me) {
                    added = 3;
                } else if (me.friends.contains(to.user)) {
                    added = 2;
                } else {
                    if (!to.requests.contains(me.user)) {
                        to.requests.add(me.user);
                        friends.save();
                    }
                    added = 1;
                }
            }
            return "{\"ret\":0,\"added\":" + added + "}";
        }
        if (url.startsWith("req:answer")) {
            Friends.Account asker = friends.account(q.get("from"));
            boolean accept = "1".equals(q.get("accept"));
            synchronized (friends) {
                if (asker == null || !me.requests.remove(asker.user)) {
                    return "{\"ret\":1}";
                }
                if (accept) {
                    if (!me.friends.contains(asker.user)) {
                        me.friends.add(asker.user);
                    }
                    if (!asker.friends.contains(me.user)) {
                        asker.friends.add(me.user);
                    }
                }
                friends.save();
            }
            if (accept) {
                pushRosters(me, asker);
            }
            friends.server.event((accept ? "accepted " : "refused ") + me.user + " " + asker.user);
            return "{\"ret\":0}";
        }
        if (url.startsWith("matrix:delfriend")) {
            Friends.Account other = friends.account(q.get("username"));
            synchronized (friends) {
                if (other == null || !me.friends.remove(other.user)) {
                    return "{\"ret\":1}";
                }
                other.friends.remove(me.user);
                friends.save();
            }
            pushRosters(me, other);
            friends.server.event("removed " + me.user + " " + other.user);
            return "{\"ret\":0}";
        }
        if (url.startsWith("momatrix:JASONAPI/MarkInvited")) {
            friends.server.event("invited " + user + " " + q.get("invitee"));
            return "{\"ret\":0}";
        }
        return null;
    }
}
