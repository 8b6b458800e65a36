package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The background timers and threads of the start-up part. */
public class TasksTest {
    @BeforeClass
    public static void start() throws Exception {
        Device.start();
    }

    @Test
    public void aFriendListReplyWithAnIntervalOver60sSchedulesTheNextPoll() {
        FriendList friends = FriendList.getInstance();
        RefreshHandler handler = new RefreshHandler(friends);
        handler.onResponse("{\"ret\":0,\"interval\":90}");
        java.util.TimerTask first = FriendList.getRequestTask(friends);
        assertNotNull(first);
        // a new reply cancels the pending poll; 60 s or less schedules none
        handler.onResponse("{\"ret\":0,\"interval\":60}");
        assertSame(first, FriendList.getRequestTask(friends));
        assertEquals(false, first.cancel());
        handler.onResponse("{\"ret\":0,\"interval\":120}");
        assertNotSame(first, FriendList.getRequestTask(friends));
    }

    @Test(timeout = 10000)
    public void aFriendListReplyCutShortInsideTheFriendsIsReadToItsEnd() {
        FriendList friends = FriendList.getInstance();
        java.util.TimerTask before = FriendList.getRequestTask(friends);
        // the reply ends inside the friends list, as when the connection drops
        new RefreshHandler(friends).onResponse("{\"ret\":0,\"template\":\"%n\",\"interval\":90,\"friends\":[{\"name\":\"bob\"");
        assertEquals("%n", friends.template);
        assertEquals(1, JsonObject.objectValue(friends.settings.getEntryByKey("friends")).size());
        assertNotSame(before, FriendList.getRequestTask(friends));
    }
}
