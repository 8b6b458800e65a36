/*
 * A single shared list screen that shows the members of one peer entry. show stores the PeerInfo
 * and sets the header and info. Entering with an empty list, or choosing Refresh while the screen
 * is active, sends request type 11 with the peer id over the peer's connection. Selecting a member
 * either opens its action menu or opens a details page in the peer's browser.
 */
package unnamed;

import dzebb.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;


public final class PeerListScreen extends ListScreen
{
    public static PeerListScreen instance;
    private Command               refreshCommand;
    public  PeerInfo              peer;

    private PeerListScreen()
    {
        super("", -1);
        // The constructor registers itself as instance, which is how getInstance creates the
        // single screen.
        instance = this;
        this.pendingItem = null;
        // In MIDP a lower priority value means a more important command, so this ranks above the
        // default command.
        this.refreshCommand = new MenuCommand("Refresh List", Command.SCREEN, this.defaultCommand.getPriority() - 4);
    }

    public static synchronized PeerListScreen getInstance()
    {
        if (instance == null)
        {
            new PeerListScreen();
        }
        return instance;
    }

    public final void setItems(Vector items)
    {
        fillList(items, this.refreshCommand);
    }

    public final void show(PeerInfo entry)
    {
        this.resetList();
        this.peer = entry;
        this.setRefreshEnabled(false);
        this.setHeader(entry.title, null);
        this.setInfo(entry.info);
        this.setRefreshEnabled(true);
    }

    public final void onEnter()
    {
        super.onEnter();
        if (this.items.isEmpty())
        {
            this.loadPeers();
        }
    }

    public final void onExit()
    {
        super.onExit();
        // peer is cleared on exit, so show must set it again before the screen is next entered.
        this.peer = null;
    }

    private void loadPeers()
    {
        setHeader(Strings.get("Loading"), MainMidlet.midlet.loadingIcon);
        Vector bundle = new Vector();
        bundle.addElement(new Integer(peer.id));
        RequestDispatcher.getInstance();
        RequestDispatcher.sendRequest(this.peer.connection, (byte) 11, bundle, IoUtil.nextRequestId(), 2, this.peer);
    }

    public final boolean handleCommand(Command cmd, Displayable screen)
    {
        if (cmd != this.refreshCommand)
        {
            MenuCommand mc;
            // Menu entries whose payload is a String are opened as links for this peer; any other
            // command is left unhandled by returning false.
            if (cmd instanceof MenuCommand && 
                (mc = (MenuCommand) cmd).payload instanceof String)
            {
                FriendList.getInstance();
                FriendList.openLink(this.peer, (String) mc.payload);
                return true;
            }
            return false;
        }
        if (this.isActive())
        {
            this.loadPeers();
        }
        return true;
    }

    public final void onItemSelected(ListElement item)
    {
        ChatRoomPeer member;
        if (item == null || !(item instanceof ChatRoomPeer))
        {
            return;
        }
        if (!(member = (ChatRoomPeer) item).items.isEmpty())
        {
            super.showMenu(Strings.get("Select an action"), this, member.items, 0);
        }
        else
        {
            PeerInfo info = this.peer;
            WebUrlHandler.getInstance();
            StringBuffer sb = new StringBuffer();
            sb.append("mochatroom:ViewPeerDetails?username=").append(StringUtil.urlEncode(member.getString((byte) 0)));
            // The member's first string field is URL-encoded as the username, and the browser that
            // createBrowser returns replaces the one stored on the peer.
            info.browser = WebUrlHandler.createBrowser(this.peer.browser, sb.toString(), true);
        }
    }
}
