/*
 * Switches users on its own thread: resets settings, records the user name (or blank when
 * clearUser is set) as last and default user in memory and ConfigStore, then logs in with the
 * PasswordCodec-encoded password.
 */
package unnamed;

import dzebb.MainMidlet;

public final class UserSwitchThread extends Thread {
   private final boolean clearUser;
   private final String userName;
   private final String password;

   public UserSwitchThread(HomeUrlHandler handler, boolean clearUser, String userName, String password) {
      this.clearUser = clearUser;
      this.userName = userName;
      this.password = password;
   }

   public final void run() {
      MainMidlet.core.settings.reset();
      if (this.clearUser) {
         MainMidlet.core.settings.lastUser = "";
         ConfigStore.putAndSave("LAST_USER", "");
         ConfigStore.putAndSave("DEFAULT_USER", "");
      } else {
         MainMidlet.core.settings.lastUser = this.userName;
         ConfigStore.putAndSave("LAST_USER", this.userName);
         ConfigStore.putAndSave("DEFAULT_USER", this.userName);
      }

      // Login gets userName even when clearUser has blanked the stored names.
      MainMidlet.core.login(this.userName, (new PasswordCodec()).encode(this.password), true);
   }
}
