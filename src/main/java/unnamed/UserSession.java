package unnamed;

import dzebb.MainMidlet;

/**
 * The logged-in user as a friend record (friend.getMyself). It is rebuilt from the current
 * account on every getInstance, so it follows user switches.
 */
public final class UserSession {
    private static UserSession instance;
    public ChatSession self;

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        AppState state = AppState.getInstance();
        instance.self = new ChatSession("id=" + state.account.getId()
                + "\tuserName=" + StringUtil.nonNull(MainMidlet.core.settings.lastUser)
                + "\tname=" + StringUtil.nonNull(state.account.getDisplayName()));
        return instance;
    }
}
