/*
 * Keeps one shared list of chat sessions and counts the non-temporary ones, reporting that count
 * to Client whenever the list changes. Text, binary, state and alert messages are packed into
 * byte-keyed tables and sent to a session, to a Sample over MessageSyncManager, or to a PeerInfo
 * through RequestDispatcher. "mochat:" URLs, friend pickers built from Client items, and saving
 * and loading of sessions under a per-user store are handled here. HTTP queries for friends and
 * requests are queued with handler objects, which read and update this object's private state
 * through the static access methods at the end.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FriendList implements Identifiable {
   /**
    * Assigned by the constructor, so creating another FriendList replaces the shared instance.
    */
   public static FriendList instance;
   /**
    * Insertion-ordered; every method that walks or edits it synchronizes on the vector itself.
    */
   private Vector sessions = new Vector();
   private static final byte[] STATE_ON = new byte[]{(byte)1};
   private static final byte[] STATE_OFF = new byte[]{(byte)2};
   private static final byte[] ALERT_PAYLOAD = new byte[]{(byte)1};
   /**
    * Number of non-temporary sessions in the list, raised by addSession and lowered by
    * detachSession, and pushed to Client as the friend count.
    */
   private int activeCount = 0;
   public String template;
   public String noNameTemplate;
   /**
    * fetchFriends reads its "hash" key, if present, into the GetFriends query.
    */
   public JsonObject settings;
   public String defaultUser = null;
   private TimerTask retryTask;
   /**
    * While above zero, fetchFriends sends isretry=1; the handlers change it through the static
    * accessors.
    */
   private int retryCount;
   public int count = 0;
   /**
    * Last "hash" from a requests reply, set by processRequests and sent back by fetchRequests.
    */
   private String hash;
   private TimerTask requestTask;

   public FriendList() {
      instance = this;
      // Registers this object with BaseScreen under "mochat"; handleUrl accepts only URLs with
      // that prefix.
      BaseScreen.registerHandler("mochat", this);
   }

   /**
    * Lazily builds the instance; the constructor itself stores it in the field, so the result of
    * new is not needed here.
    */
   public static synchronized FriendList getInstance() {
      if (instance == null) {
         new FriendList();
      }

      return instance;
   }

   /**
    * Drops every non-temporary session whose id is absent from current; temporary sessions stay.
    * After a removal the later elements shift down, so --i followed by ++i rechecks the same
    * index: with [A,B,C] and B missing, B goes at index 1 and C is examined next at index 1.
    * removeSession locks the same vector again, which the reentrant monitor allows.
    */
   public final void removeMissing(Vector current) {
      synchronized(this.sessions) {
         int i = 0;

         while(true) {
            if (i >= this.sessions.size()) {
               return;
            }

            ChatSession session;
            if (!(session = (ChatSession)this.sessions.elementAt(i)).isTemporary() && findById(current, session.getId()) == null) {
               this.removeSession(session);
               --i;
            }

            ++i;
         }
      }
   }

   /**
    * Linear scan under the list's own lock; returns the first session with that id, or null when
    * none matches or the list is empty.
    */
   public static ChatSession findById(Vector list, int id) {
      synchronized(list) {
         for(int i = 0; i < list.size(); ++i) {
            ChatSession session;
            if ((session = (ChatSession)list.elementAt(i)).getId() == id) {
               return session;
            }
         }

         return null;
      }
   }

   /**
    * True even when every listed session is temporary.
    */
   public final boolean hasSessions() {
      boolean result;
      if (!this.sessions.isEmpty()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final ChatSession getSession(int id) {
      return findById(this.sessions, id);
   }

   /**
    * Case-insensitive match on user name that skips temporary sessions; an empty name returns null
    * without scanning.
    */
   public final ChatSession getSessionByName(String name) {
      if (StringUtil.isEmpty(name)) {
         return null;
      } else {
         synchronized(this.sessions) {
            for(int i = 0; i < this.sessions.size(); ++i) {
               ChatSession session;
               if (!(session = (ChatSession)this.sessions.elementAt(i)).isTemporary() && StringUtil.equalsIgnoreCase(session.getUserName(), name)) {
                  return session;
               }
            }

            return null;
         }
      }
   }

   /**
    * For a session, clears the object openChat stored in slot 1 and closes any browser held in
    * slot 2. A Sample is also removed from MessageSyncManager and a delete is sent under its id
    * and peer id. A PeerInfo is passed to RequestDispatcher, and any other object is ignored.
    */
   public static void closeChat(Object target) {
      if (target instanceof ChatSession) {
         ChatSession session;
         (session = (ChatSession)target).vars.setObject((byte)1, null);
         if (session.vars.getObject((byte)2) != null) {
            WebUrlHandler.getInstance();
            WebUrlHandler.closeBrowser(session.vars.getObject((byte)2));
            session.vars.setObject((byte)2, null);
         }

         if (target instanceof Sample) {
            Sample sample = (Sample)target;
            MessageSyncManager.getInstance().removeEntry(sample);
            MessageSyncManager.getInstance().sendDelete(new Long(sample.id), sample.peerId);
         }

      } else {
         if (target instanceof PeerInfo) {
            RequestDispatcher.getInstance().removePeer((PeerInfo)target);
         }

      }
   }

   /**
    * Sends command 1 with arguments in the order session id, type byte, raw data, passing ackKey
    * through to AppState.
    */
   public static void sendData(ChatSession session, byte type, byte[] data, String ackKey) {
      Vector args;
      (args = new Vector()).addElement(new Integer(session.getId()));
      args.addElement(new Byte(type));
      args.addElement(data);
      AppState.getInstance();
      AppState.send((byte)1, args, ackKey, 2, null);
   }

   /**
    * Samples travel through MessageSyncManager as command 46, addressed by sample id and peer id;
    * other sessions go through AppState as command 64 with the session id. Both argument vectors
    * share the layout key, ackKey, type, body. The waiter below is registered under 64 in both
    * branches, with the same vector that was sent.
    */
   private static void sendMessage(ChatSession session, byte type, ByteKeyedTable body, String ackKey, ProfileEntry entry) {
      Vector args = new Vector();
      if (session instanceof Sample) {
         Sample sample = (Sample)session;
         args.addElement(new Long(sample.id));
         args.addElement(ackKey);
         args.addElement(new Byte(type));
         args.addElement(body);
         MessageSyncManager.getInstance();
         MessageSyncManager.sendRequest((byte)46, sample.peerId, args, null, 2, null);
      } else {
         args.addElement(new Integer(session.getId()));
         args.addElement(ackKey);
         args.addElement(new Byte(type));
         args.addElement(body);
         AppState.getInstance();
         AppState.send((byte)64, args, null, 2, null);
      }

      // text, alert and binary messages wait for an acknowledgement
      if (type == 0 || type == 5 || type == 2) {
         AckWaiter.addWaiter((byte)64, args, ackKey, entry);
      }

   }

   /**
    * Command 66 with id, ackKey and type; no acknowledgement waiter is registered.
    */
   public static void sendIdNotice(Integer id, String ackKey, byte type) {
      Vector args;
      (args = new Vector()).addElement(id);
      args.addElement(ackKey);
      args.addElement(new Byte(type));
      AppState.getInstance();
      AppState.send((byte)66, args, null, 2, null);
   }

   /**
    * Same layout as sendIdNotice but command 65 with the session id, and an acknowledgement waiter
    * is registered without a profile entry.
    */
   public static void sendSessionNotice(ChatSession session, String ackKey, byte type) {
      Vector args;
      (args = new Vector()).addElement(new Integer(session.getId()));
      args.addElement(ackKey);
      args.addElement(new Byte(type));
      AppState.getInstance();
      AppState.send((byte)65, args, null, 2, null);
      AckWaiter.addWaiter((byte)65, args, ackKey, null);
   }

   /**
    * Session targets get a table with key 0 holding UTF-8 text, key 1 the current time in whole
    * seconds as int bytes, and key 3 one byte for flag (1 or 0). A PeerInfo gets only the UTF-8
    * text, with no timestamp or ackKey, and other targets are ignored.
    */
   public final void sendText(Object target, String text, String ackKey, ProfileEntry entry, boolean flag) {
      if (target instanceof ChatSession) {
         byte[] keys = new byte[]{(byte)0, (byte)1, (byte)3};
         Object[] values = new Object[]{StringUtil.toUtf8(text), IoUtil.intToBytes((int)(System.currentTimeMillis() / 1000L)), new byte[]{flag ? (byte)1 : (byte)0}};
         sendMessage((ChatSession)target, (byte)0, new ByteKeyedTable(keys, values), ackKey, entry);
      } else {
         if (target instanceof PeerInfo) {
            RequestDispatcher.getInstance().sendPayload(target, (byte)0, StringUtil.toUtf8(text));
         }

      }
   }

   /**
    * Same shape as sendText: session targets get the data plus a seconds timestamp, a PeerInfo
    * gets the data alone.
    */
   public final void sendBinary(Object target, byte[] data, String ackKey, ProfileEntry entry) {
      if (target instanceof ChatSession) {
         byte[] keys = new byte[]{(byte)0, (byte)1};
         Object[] values = new Object[]{data, IoUtil.intToBytes((int)(System.currentTimeMillis() / 1000L))};
         sendMessage((ChatSession)target, (byte)2, new ByteKeyedTable(keys, values), ackKey, entry);
      } else {
         if (target instanceof PeerInfo) {
            RequestDispatcher.getInstance().sendPayload(target, (byte)2, data);
         }

      }
   }

   /**
    * Sample is a subtype of ChatSession, so the Sample check has to come first or Samples would be
    * sent state messages too. State 1 sends STATE_ON and any other value sends STATE_OFF. No
    * ackKey is given, so no waiter follows.
    */
   public final void sendState(Object target, byte state) {
      if (target instanceof Sample) {
         return;
      }

      if (target instanceof ChatSession) {
         byte[] keys = new byte[]{(byte)0, (byte)1};
         Object[] values = new Object[]{state == 1 ? STATE_ON : STATE_OFF, IoUtil.intToBytes((int)(System.currentTimeMillis() / 1000L))};
         sendMessage((ChatSession)target, (byte)4, new ByteKeyedTable(keys, values), null, null);
      }
   }

   /**
    * Any ChatSession, Samples included, gets a table with the fixed alert payload and a seconds
    * timestamp; other targets are ignored.
    */
   public final void sendAlert(Object target, String ackKey, ProfileEntry entry) {
      if (target instanceof ChatSession) {
         byte[] keys = new byte[]{(byte)0, (byte)1};
         Object[] values = new Object[]{ALERT_PAYLOAD, IoUtil.intToBytes((int)(System.currentTimeMillis() / 1000L))};
         sendMessage((ChatSession)target, (byte)5, new ByteKeyedTable(keys, values), ackKey, entry);
      }
   }

   public static void startTransfer(Object target) {
      if (target instanceof ChatSession) {
         TransferRegistry.getInstance();
         TransferRegistry.begin((ChatSession)target);
      }
   }

   /**
    * Sample is tested before ChatSession because every Sample is also a ChatSession. A session
    * opens its homepage URL in the browser held in slot 2, and the returned browser is stored back
    * so the next call reuses it.
    */
   public static void openProfile(Object target) {
      if (target instanceof Sample) {
         ((Sample)target).showDetails();
      } else {
         String url;
         if (target instanceof ChatSession) {
            ChatSession session = (ChatSession)target;
            url = "mochat:ViewFriendHomepage?userId=" + session.getId();
            VarStore vars = session.vars;
            WebUrlHandler.getInstance();
            vars.setObject((byte)2, WebUrlHandler.createBrowser(session.vars.getObject((byte)2), url, true));
         } else {
            if (target instanceof PeerInfo) {
               RequestDispatcher.getInstance();
               RequestDispatcher.openPeer((PeerInfo)target);
            }

         }
      }
   }

   /**
    * Only PeerInfo targets act. If the URL's registered handler is the web handler, it opens in
    * the peer's own browser, which is kept on the peer; otherwise BaseScreen opens it.
    */
   public static void openLink(Object target, String url) {
      if (target instanceof PeerInfo) {
         if (BaseScreen.getHandler(url) == WebUrlHandler.getInstance()) {
            PeerInfo peer = (PeerInfo)target;
            WebUrlHandler.getInstance();
            peer.browser = WebUrlHandler.createBrowser(peer.browser, url, true);
         } else {
            BaseScreen.openUrl(url);
         }

      }
   }

   /**
    * Duplicates (by contains) are not added or counted twice, but the friend count is still pushed
    * and onSessionAdded still runs, outside the lock.
    */
   public final void addSession(ChatSession session) {
      synchronized(this.sessions) {
         if (!this.sessions.contains(session)) {
            this.sessions.addElement(session);

            if (!session.isTemporary()) {
               ++this.activeCount;
            }
         }

         Client.getInstance().setFriendCount(this.activeCount);
      }

      Client.getInstance().onSessionAdded(session);
   }

   /**
    * Takes the session off the list as detachSession does (activeCount and the reported friend
    * count follow), then drops its row.
    */
   public final void removeSession(ChatSession session) {
      this.detachSession(session);

      Client.getInstance().onSessionRemoved(session);
   }

   /**
    * Null is ignored. Unlike removeSession, this disposes the session and does not call
    * onSessionRemoved.
    */
   public final void closeSession(ChatSession session) {
      if (session != null) {
         this.detachSession(session);
         session.dispose();
      }
   }

   /**
    * activeCount drops for any non-temporary session passed in, whether or not removeElement found
    * it, so the count stays equal to the listed non-temporary sessions only when the session is
    * actually in the list.
    */
   public final void detachSession(ChatSession session) {
      synchronized(this.sessions) {
         this.sessions.removeElement(session);
         if (!session.isTemporary()) {
            --this.activeCount;
         }

         Client.getInstance().setFriendCount(this.activeCount);
      }
   }

   /**
    * Command 117 carrying the session id, with no ackKey.
    */
   public static void requestDetails(ChatSession session) {
      Vector args;
      (args = new Vector()).addElement(new Integer(session.getId()));
      AppState.getInstance();
      AppState.send((byte)117, args, null, 0, null);
   }

   /**
    * Unknown ids do nothing. With no chat view yet, an object is resolved from the session and
    * stored in slot 1, and it is shown only when show is set and the object is non-null; an
    * existing view is shown when show is set.
    */
   public final void openChat(int id, boolean show, boolean inScreen) {
      ChatSession session;
      if ((session = this.getSession(id)) != null) {
         Cell view;
         if ((view = session.getChatView()) == null) {
            MoimUrlHandler.getInstance();
            Object created = MoimUrlHandler.resolveObject(session);
            session.vars.setObject((byte)1, created);
            if (show && created != null) {
               MoimUrlHandler.getInstance();
               MoimUrlHandler.finishHandle(created);
            }

            MoimUrlHandler.getInstance();
         } else {
            if (show) {
               MoimUrlHandler.getInstance();
               MoimUrlHandler.finishHandle(view);
            }

         }
      }
   }

   /**
    * Returns true for any non-empty "mochat:" command, recognised or not. For
    * "mochat:StartChat?..." the text after the ten-character "StartChat?" builds a session. If its
    * id is not listed yet, the new session is flagged in bool slot 3, added and the Client screen
    * is shown; otherwise the new object is dropped and the listed one is opened by id. inScreen is
    * true when "inScreen=1" appears anywhere in the command.
    */
   public final boolean handleUrl(String url) {
      if (!StringUtil.startsWith(url, "mochat:")) {
         return false;
      } else {
         String command;
         if (StringUtil.isEmpty(command = url.substring("mochat:".length()))) {
            return false;
         } else {
            if (StringUtil.startsWith(command, "StartChat") && command.length() > "StartChat?".length()) {
               ChatSession session = new ChatSession(command.substring("StartChat?".length()));
               if (this.getSession(session.getId()) == null) {
                  session.vars.setBool((byte)3, true);
                  this.addSession(session);
                  Client.getInstance().screenManager.show(Client.getInstance());
               }

               boolean inScreen;
               if (StringUtil.indexOf(command, "inScreen=1", 0) >= 0) {
                  inScreen = true;
               } else {
                  inScreen = false;
               }

               this.openChat(session.getId(), true, inScreen);
            }

            if (StringUtil.startsWith(command, "ShowAddFriend")) {
               AddFriendScreen.getInstance().show();
            }

            return true;
         }
      }
   }

   // filter bits 1..8 select a presence state, 16 and 32 select by the session's flag
   private static boolean matchesFilter(ChatSession session, int filter) {
      // Filter 0 matches every session.
      if (filter == 0) {
         return true;
      } else {
         int stateBit = 0;
         // Maps the state in int slot 1 to one bit: 0 gives 2, 1 gives 1, 2 gives 4, 3 gives 8.
         // For state 2 and filter 5 (1|4), 4&5 is nonzero and the session matches. Any other state
         // leaves 0, so only the 16 and 32 bits can match it.
         switch(session.vars.getInt((byte)1)) {
         case 0:
            stateBit = 2;
            break;
         case 1:
            stateBit = 1;
            break;
         case 2:
            stateBit = 4;
            break;
         case 3:
            stateBit = 8;
         }

         if ((stateBit & filter) != 0) {
            return true;
         } else if ((filter & 16) != 0 && session.vars.getBool((byte)1)) {
            return true;
         } else {
            return (filter & 32) != 0 && !session.vars.getBool((byte)1);
         }
      }
   }

   /**
    * Compares the session's int slot 0 with each value of preselected, which must be an Integer; a
    * null object means nothing is preselected.
    */
   private static boolean isPreselected(ChatSession session, JsonObject preselected) {
      if (preselected == null) {
         return false;
      } else {
         synchronized(preselected) {
            for(int i = 0; i < preselected.size(); ++i) {
               if (session.vars.getInt((byte)0) == ((Integer)preselected.getEntry(i)[1]).intValue()) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Lists Client items whose session is a non-temporary ChatSession with a positive id, that is
    * not in excluded, passes matchesFilter, and has requiredFlags (0 means no requirement). Rows
    * are pre-checked by isPreselected, and selectionLimit and callback pass to the dialog, whose
    * title is plural when multiple is set.
    */
   public final void selectFriends(ResultCallback callback, boolean multiple, int filter, JsonObject preselected, int selectionLimit, Vector excluded, int requiredFlags) {
      Vector rows = new Vector();
      Vector items = Client.getInstance().items;
      synchronized(items) {
         for(int i = 0; i < items.size(); ++i) {
            AccountInfo account;
            Object data;
            if ((data = (account = (AccountInfo)items.elementAt(i)).getSession()) != null && data instanceof ChatSession && ((ChatSession)data).getId() > 0 && !((ChatSession)data).isTemporary()) {
               ChatSession session = (ChatSession)data;
               if ((excluded == null || !excluded.contains(session)) && matchesFilter(session, filter) && (requiredFlags == 0 || session.hasFlags(requiredFlags))) {
                  ItemBase row;
                  (row = new ItemBase(null, session.getDisplayName(), "", "", 1, account.getIconId(), null)).icon = account.getIcon();
                  row.setData(session);
                  if (isPreselected(session, preselected)) {
                     row.setChecked(true);
                  }

                  rows.addElement(row);
               }
            }
         }
      }

      new ChoiceListener(callback, Strings.translate(multiple ? "Select Friends" : "Select a Friend"), rows, false, multiple, -1, false, false, selectionLimit).show();
   }

   /**
    * Wraps the script VM and index in an AppendSelectionAction, with no selection limit,
    * exclusions or required flags.
    */
   public final void selectFriendsForScript(boolean multiple, int filter, JsonObject preselected, ScriptVm vm, int index, boolean flag) {
      this.selectFriends(new AppendSelectionAction(this, vm, index, flag), multiple, filter, preselected, -1, null, 0);
   }

   /**
    * Values of list must be JsonObjects carrying an "id"; the first with a matching id is
    * returned, else null.
    */
   private static JsonObject findEntryById(JsonObject list, int id) {
      synchronized(list) {
         for(int i = 0; i < list.size(); ++i) {
            JsonObject entry = (JsonObject)list.getEntry(i)[1];
            if (id == JsonObject.intValue(entry.getEntryByKey("id"))) {
               return entry;
            }
         }

         return null;
      }
   }

   /**
    * Lists only eligible sessions that have an entry in entries, taking the row texts from that
    * entry. The icon is the screen item named by "rightSideImage" when that item is an ImageItem,
    * else the account icon. Bit 1 of the entry's "flags" (0 when absent) pre-checks the row.
    */
   public final void selectListedFriends(BaseScreen screen, boolean multiple, JsonObject entries, ScriptVm vm, int index) {
      Vector rows = new Vector();
      Vector items = Client.getInstance().items;
      synchronized(items) {
         for(int i = 0; i < items.size(); ++i) {
            AccountInfo account;
            Object data;
            if ((data = (account = (AccountInfo)items.elementAt(i)).getSession()) != null && data instanceof ChatSession && ((ChatSession)data).getId() > 0 && !((ChatSession)data).isTemporary()) {
               ChatSession session = (ChatSession)data;
               JsonObject entry;
               if ((entry = findEntryById(entries, session.getId())) != null) {
                  int flags = 0;
                  if (entry.hasKey("flags")) {
                     flags = JsonObject.intValue(entry.getEntryByKey("flags"));
                  }

                  ItemBase row = new ItemBase(null, session.getDisplayName(), JsonObject.stringValue(entry.getEntryByKey("secondLineText")), JsonObject.stringValue(entry.getEntryByKey("rightSideText")), 2, account.getIconId(), null);
                  Widget element;
                  Image icon;
                  if ((element = screen.findItem(JsonObject.stringValue(entry.getEntryByKey("rightSideImage")))) instanceof ImageItem) {
                     icon = ((ImageItem)element).image;
                  } else {
                     icon = account.getIcon();
                  }

                  row.icon = icon;
                  row.setData(session);
                  if ((flags & 1) != 0) {
                     row.setChecked(true);
                  }

                  rows.addElement(row);
               }
            }
         }
      }

      FilteredSelectionAction action = new FilteredSelectionAction(this, vm, index);
      new ChoiceListener(action, Strings.translate(multiple ? "Select Friends" : "Select a Friend"), rows, false, multiple, -1, false, false).show();
   }

   /**
    * Each value in ids is read as an int and compared with id.
    */
   private static boolean containsId(JsonObject ids, int id) {
      synchronized(ids) {
         for(int i = 0; i < ids.size(); ++i) {
            if (JsonObject.intValue(ids.getEntry(i)) == id) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The reverse of selectListedFriends: eligible sessions whose id is not in excludedIds, all
    * sharing rowInfo's texts and image, none pre-checked.
    */
   public final void selectUnlistedFriends(BaseScreen screen, boolean multiple, JsonObject excludedIds, JsonObject rowInfo, ScriptVm vm, int index) {
      Vector rows = new Vector();
      Vector items = Client.getInstance().items;
      synchronized(items) {
         for(int i = 0; i < items.size(); ++i) {
            AccountInfo account;
            Object data;
            if ((data = (account = (AccountInfo)items.elementAt(i)).getSession()) != null && data instanceof ChatSession && ((ChatSession)data).getId() > 0 && !((ChatSession)data).isTemporary()) {
               ChatSession session = (ChatSession)data;
               if (!containsId(excludedIds, session.getId())) {
                  ItemBase row = new ItemBase(null, session.getDisplayName(), JsonObject.stringValue(rowInfo.getEntryByKey("secondLineText")), JsonObject.stringValue(rowInfo.getEntryByKey("rightSideText")), 2, account.getIconId(), null);
                  Widget element;
                  Image icon;
                  if ((element = screen.findItem(JsonObject.stringValue(rowInfo.getEntryByKey("rightSideImage")))) instanceof ImageItem) {
                     icon = ((ImageItem)element).image;
                  } else {
                     icon = account.getIcon();
                  }

                  row.icon = icon;
                  row.setData(session);
                  rows.addElement(row);
               }
            }
         }
      }

      ExcludedSelectionAction action = new ExcludedSelectionAction(this, vm, index);
      new ChoiceListener(action, Strings.translate(multiple ? "Select Friends" : "Select a Friend"), rows, false, multiple, -1, false, false).show();
   }

   /**
    * Non-temporary sessions only, in list order.
    */
   public final JsonObject getSessionsJson() {
      JsonObject result = new JsonObject();
      synchronized(this.sessions) {
         for(int i = 0; i < this.sessions.size(); ++i) {
            ChatSession session;
            if (!(session = (ChatSession)this.sessions.elementAt(i)).isTemporary()) {
               result.add(session.toJson());
            }
         }
      }

      return result;
   }

   /**
    * Ids of non-temporary sessions, in the same order as getSessionsJson.
    */
   public final JsonObject getSessionIds() {
      JsonObject result = new JsonObject();
      synchronized(this.sessions) {
         for(int i = 0; i < this.sessions.size(); ++i) {
            ChatSession session;
            if (!(session = (ChatSession)this.sessions.elementAt(i)).isTemporary()) {
               result.add(new Integer(session.getId()));
            }
         }
      }

      return result;
   }

   /**
    * Writes an int count followed by each non-temporary session's own encoding, into the store
    * named "FLS_" plus the user id. Holding the lock across both passes keeps the list from
    * changing between counting and writing. Any exception is logged and the store is not written.
    */
   public final void saveSessions() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         synchronized(this.sessions) {
            // the stored count must match the number of sessions written
            int persisted = 0;
            for(int i = 0; i < this.sessions.size(); ++i) {
               if (!((ChatSession)this.sessions.elementAt(i)).isTemporary()) {
                  ++persisted;
               }
            }

            IoUtil.writeInt(stream, persisted);

            for(int i = 0; i < this.sessions.size(); ++i) {
               ChatSession session;
               if (!(session = (ChatSession)this.sessions.elementAt(i)).isTemporary()) {
                  session.writeTo(stream);
               }
            }
         }

         PersistentStore.writeStore("FLS_" + MainMidlet.core.settings.userId, IoUtil.toByteArray(stream));
      } catch (Exception e) {
         MainMidlet.core.log("CI.OE: " + e);
         return;
      }
   }

   /**
    * Reads the count and that many sessions from the same store. Sessions whose id is already
    * listed are skipped and not restored. Refresh is re-enabled on both the normal and the error
    * path; sessions read before an error stay in the list.
    */
   private static void loadSessions() {
      try {
         ByteArrayInputStream stream = new ByteArrayInputStream(PersistentStore.readStore("FLS_" + MainMidlet.core.settings.userId));
         int total = IoUtil.readInt(stream);
         Client.getInstance().setRefreshEnabled(false);

         for(int i = 0; i < total; ++i) {
            ChatSession session = new ChatSession(stream);
            if (getInstance().getSession(session.getId()) == null) {
               getInstance().addSession(session);
               session.onRestored();
            }
         }

         Client.getInstance().setRefreshEnabled(true);
      } catch (Exception e) {
         MainMidlet.core.log("CI.BFS: " + e);
         Client.getInstance().setRefreshEnabled(true);
      }

   }

   public final void restoreSessions() {
      loadSessions();
   }

   /**
    * Queues both HTTP queries; each reply goes to its own handler.
    */
   public final void refresh() {
      this.fetchFriends();
      this.fetchRequests();
   }

   /**
    * Only keys present in the reply overwrite a template; a null reply changes nothing.
    */
   private void applyTemplates(JsonObject json) {
      if (json == null) {
         return;
      }
      if (json.hasKey("no_name_template")) {
         noNameTemplate = JsonObject.stringValue(json.getEntryByKey("no_name_template"));
      }
      if (json.hasKey("template")) {
         template = JsonObject.stringValue(json.getEntryByKey("template"));
      }
   }

   /**
    * A reply without "friends" yields an empty vector; otherwise each list value becomes a
    * ContactInfo, in order.
    */
   private static Vector parseFriends(JsonObject json) {
      Vector friends = new Vector();
      if (!json.hasKey("friends")) {
         return friends;
      }
      JsonObject list = JsonObject.objectValue(json.getEntryByKey("friends"));
      for (int i = 0; i < list.size(); i++) {
         friends.addElement(new ContactInfo(JsonObject.objectValue(list.getEntry(i))));
      }
      return friends;
   }

   /**
    * The hash parameter is added only when settings hold a non-empty hash, and isretry follows
    * retryCount. The reply goes to a RefreshHandler bound to this object.
    */
   public final void fetchFriends() {
      HttpRequest req = new HttpRequest();
      req.setMode(req.defaultMode);
      RefreshHandler handler = new RefreshHandler(this);
      String hashValue = "";
      JsonObject data;
      if ((data = this.settings) != null && data.hasKey("hash")) {
         hashValue = JsonObject.stringValue(data.getEntryByKey("hash"));
      }
      String reqStr = "momatrix:JASONAPI/GetFriends?lang=" +
          StringUtil.urlEncode(StringUtil.language) + "&caps=" +
          StringUtil.urlEncode(String.valueOf(MainMidlet.core.capabilities)) + "&domain=" +
          StringUtil.urlEncode(MainMidlet.core.settings.domain) +
          "&isretry=" + (retryCount > 0 ? "1" : "0") +
          "&userAgent=" +
          StringUtil.urlEncode(MainMidlet.core.settings.userAgent) +
          (StringUtil.isEmpty(hashValue)
          ? "" : "&hash=" + StringUtil.urlEncode(hashValue));

      req.enqueue(new Reply("", reqStr, null, handler));
   }

   /**
    * hash becomes null when the reply has none and count defaults to 0. The value returned by
    * updateCount is saved under key plus "_alert" only when "key" is present. A failure in that
    * save is logged and leaves hash and count as set; any other exception resets count to 0 and
    * hash to null.
    */
   private void processRequests(JsonObject json) {
      if (json == null) {
         return;
      }
      boolean isnew = false;
      try {
         this.hash = json.hasKey("hash") ? JsonObject.stringValue(json.getEntryByKey("hash")) : null;
         int newCount = json.hasKey("count") ? JsonObject.intValue(json.getEntryByKey("count")) : 0;
         isnew = updateCount(newCount);
         if (!json.hasKey("key")) {
            return;
         }
         try {
            ConfigStore.putAndSave(JsonObject.stringValue(json.getEntryByKey("key")) + "_alert", isnew ? "1" : "0");
         } catch (Exception ex) {
            MainMidlet.core.log("CI.URCAH: " + ex);
            return;
         }
      } catch (Exception ex) {
         updateCount(0);
         this.hash = null;
      }
   }

   /**
    * Stores the whole reply text under its key and the count under key plus "_count"; each save
    * has its own catch, so a failure in the first does not skip the second. Without "key" nothing
    * is stored.
    */
   private static void storeRequests(JsonObject json) {
      if (json.hasKey("key")) {
         try {
            ConfigStore.putAndSave(JsonObject.stringValue(json.getEntryByKey("key")),
                json.toString());
         } catch (Exception ex) {
            MainMidlet.core.log("CI.PMDFR1: " + ex);
         }
         if (json.hasKey("count")) {
            try {
               ConfigStore.putAndSave(JsonObject.stringValue(json.getEntryByKey("key")) + "_count",
                   String.valueOf(JsonObject.intValue(json.getEntryByKey("count"))));
            } catch (Exception ex) {
               MainMidlet.core.log("CI.PMDFR2: " + ex);
            }
         }
      }
   }

   /**
    * Returns whatever the badge update reports for the new value.
    */
   public final boolean updateCount(int count) {
      this.count = count;
      return Client.getInstance().requestBadge.updateBadge(this.count);
   }

   /**
    * Sends the hash kept by processRequests only when it is non-empty.
    */
   public final void fetchRequests() {
      HttpRequest req = new HttpRequest();
      req.setMode(req.defaultMode);
      RequestsHandler handler = new RequestsHandler(this);
      String lastHash = this.hash;
      String reqStr = "req:getReqs?domain=" + StringUtil.urlEncode(MainMidlet.core.settings.domain) +
          "&lan=" + StringUtil.urlEncode(StringUtil.language) +
          "&userAgent=" + StringUtil.urlEncode(MainMidlet.core.settings.userAgent) +
          (StringUtil.isEmpty(lastHash) ? "" : "&hash=" + StringUtil.urlEncode(lastHash));
      req.enqueue(new Reply("", reqStr, null, handler));
   }

   /**
    * Shows a translated "Processing..." message before queuing. The query sends phone as the
    * username value with graph name "phone" and the current account id; the handler receives both
    * phone and username.
    */
   public final void addFriendBy(String phone, String username) {
      HttpRequest req = new HttpRequest();
      req.setMode(req.defaultMode);
      FriendRequest handler = new FriendRequest(this, phone, username);
      StringBuffer sb = new StringBuffer();
      sb.append(Strings.translate("Processing"));
      sb.append("...");
      BaseScreen.player.currentScreen.showMessage(sb.toString(), 1);
      sb = new StringBuffer();
      sb.append("matrix:addfriendby?action=addfriendby&domain=");
      sb.append(StringUtil.urlEncode(MainMidlet.core.settings.domain));
      sb.append("&graphname=");
      sb.append("phone");
      sb.append("&username=");
      sb.append(StringUtil.urlEncode(phone));
      sb.append("&userAgent=");
      sb.append(StringUtil.urlEncode(MainMidlet.core.settings.userAgent));
      sb.append("&monetid=");
      sb.append(StringUtil.urlEncode(String.valueOf(
          AppState.getInstance().account.getId())));
      req.enqueue(new Reply("", sb.toString(), null, handler));
   }

   public static void accessApplyTemplates(FriendList friendList, JsonObject json) {
      friendList.applyTemplates(json);
   }

   /**
    * The friendList argument is not used; parsing depends only on json.
    */
   public static Vector accessParseFriends(FriendList friendList, JsonObject json) {
      return parseFriends(json);
   }

   public static String getDefaultUser(FriendList friendList) {
      return friendList.defaultUser;
   }

   public static TimerTask getRetryTask(FriendList friendList) {
      return friendList.retryTask;
   }

   /**
    * Returns the value just assigned.
    */
   public static int setRetryCount(FriendList friendList, int count) {
      return friendList.retryCount = count;
   }

   public static TimerTask setRetryTask(FriendList friendList, TimerTask task) {
      return friendList.retryTask = task;
   }

   /**
    * Post-decrement: with retryCount 3 it returns 3 and leaves 2.
    */
   public static int decrementRetryCount(FriendList friendList) {
      return friendList.retryCount--;
   }

   public static int getRetryCount(FriendList friendList) {
      return friendList.retryCount;
   }

   public static void accessStoreRequests(FriendList friendList, JsonObject json) {
      storeRequests(json);
   }

   public static void accessProcessRequests(FriendList friendList, JsonObject json) {
      friendList.processRequests(json);
   }

   public static TimerTask getRequestTask(FriendList friendList) {
      return friendList.requestTask;
   }

   public static TimerTask setRequestTask(FriendList friendList, TimerTask task) {
      return friendList.requestTask = task;
   }
}
