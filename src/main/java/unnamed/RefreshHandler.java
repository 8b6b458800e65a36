package unnamed;

import dzebb.MainMidlet;

import java.util.TimerTask;

/**
 * Processes friend list refresh responses and schedules the next poll
 * when the response carries an interval above 60 seconds.
 */
public final class RefreshHandler implements ResponseHandler2 {
    private final FriendList owner;

    public RefreshHandler(FriendList owner) {
        this.owner = owner;
    }

    public void onResponse(String content) {
        JsonObject obj = new JsonObject(content);
        if (!obj.hasKey("ret")) {
            return;
        }
        if (JsonObject.intValue(obj.getEntryByKey("ret")) == 0) {
            // An omitted response returns before the cancel below, so the pending poll keeps
            // running.
            if (obj.hasKey("omitted") && JsonObject.intValue(obj.getEntryByKey("omitted")) == 1) {
                return;
            }
            owner.settings = obj;
            FriendList.accessApplyTemplates(owner, obj);
            Client.currentScreen().refreshContent();
        }

        // cancel the pending poll
        TimerTask task = FriendList.getRequestTask(owner);
        if (task != null) {
            task.cancel();
        }
        // The cancel above also runs when ret is non-zero. With no interval, or one of 60 or less,
        // no poll remains.
        if (obj.hasKey("interval")) {
            int seconds = JsonObject.intValue(obj.getEntryByKey("interval"));
            // reschedule only for intervals above 60 seconds
            if (seconds > 60) {
                PollTask newTask = new PollTask(this);
                FriendList.setRequestTask(owner, newTask);
                // The interval is in seconds: 90 schedules the next poll after 90000 ms.
                MainMidlet.timer.schedule(FriendList.getRequestTask(owner), seconds * 1000);
            }
        }
    }

    /**
     * A notice from the server about this background poll is only logged.
     */
    public void setMessage(String message) {
        MainMidlet.log("RH: " + message);
    }

    public static FriendList getOwner(RefreshHandler handler) {
        return handler.owner;
    }
}
