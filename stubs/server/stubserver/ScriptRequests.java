/*
 * Part of the stand-in chat server (see ChatServer and PageService): stands in for the page
 * server's answer to a page script's request (view.sendRequest, RecordSetCodec type 11). The
 * request carries a URL and a data text; the answer (reply type 11) is the URL and a JSON text
 * {"url":U,"data":D,"length":N} that echoes what was received. Each request is noted as the
 * server event "request U D".
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.IoUtil;

final class ScriptRequests {

    private ScriptRequests() {
    }

    /** Reads a type 11 request from in and writes its answer to reply (after the type byte). */
    static void answer(ClientLink from, InputStream in, ByteArrayOutputStream reply) throws IOException {
        String url = IoUtil.readString(in);
        String data = IoUtil.readString(in);
        from.server.event("request " + url + " " + data);
        String json = "{\"url\":" + quote(url) + ",\"data\":" + quote(data) + ",\"length\":" + data.length() + "}";
        IoUtil.writeBytes(reply, url.getBytes("UTF-8"));
        IoUtil.writeBytes(reply, json.getBytes("UTF-8"));
    }

    /** A JSON string as the client's JsonObject reads it (only quotes are escaped). */
    private static String quote(String s) {
        return "\"" + s.replace("\"", "\\\"") + "\"";
    }
}
