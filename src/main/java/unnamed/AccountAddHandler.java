package unnamed;

import java.util.Vector;

public final class AccountAddHandler implements ResultCallback {
   public AccountAddHandler(Dispatcher dispatcher) {
   }

   public final void onResult(Vector results) {
      // Only the first result is used; an empty list does nothing.
      if(!results.isEmpty()) {
         CachedItem item = (CachedItem)((ItemBase)results.elementAt(0)).getData();
         // The key is appended as the decimal text of a byte, so negative keys carry a minus sign.
         BaseScreen.openUrl((new StringBuffer()).append("moapp:moim:AddAccount").append((new Byte(item.key)).toString()).append("?iconWidth=").append(AccountEntry.getAvatarSize()).toString());
      }

   }
}
