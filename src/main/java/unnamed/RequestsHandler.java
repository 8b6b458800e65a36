package unnamed;

import dzebb.MainMidlet;

/**
 * Handles the friend-request reply ({key, count, hash, ...}): stores it under its key and updates
 * the request count and badge.
 */
public final class RequestsHandler implements ResponseHandler2 {
    private final FriendList owner;

    public RequestsHandler(FriendList owner) {
        this.owner = owner;
    }

    public void onResponse(String content) {
        JsonObject json = new JsonObject(content);
        FriendList.accessStoreRequests(this.owner, json);
        FriendList.accessProcessRequests(this.owner, json);
    }

    /**
     * A notice from the server about this background request is only logged.
     */
    public void setMessage(String message) {
        MainMidlet.log("RQH: " + message);
    }
}
