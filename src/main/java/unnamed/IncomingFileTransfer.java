/*
 * Receives a file that a chat peer offers, showing it as an item with a progress gauge on the
 * account screen, with a menu of Accept/Reject or Resume/Stop. Accepting or resuming starts run()
 * on a new thread. run() gets a writable connection from CacheSession, reusing a stored url when
 * one can be resumed, and persists that url. It then loops: it asks for each chunk through
 * TransferRegistry.send and waits on lock until state and pendingData have been set and lock is
 * notified. onDisconnect and abort set state to -1 and notify lock, which ends that wait. The
 * commands Vector is rebuilt under its own monitor at each stage, so show() always lists the
 * current choices.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class IncomingFileTransfer implements NetworkCallback, Task, Runnable, CommandListener {
    public ChatSession peer;
    public String transferId;
    public String fileName;
    public int fileSize;
    private ProgressGauge progressGauge;
    private Widget actionList;
    private ActionItem fileItem;
    /**
     * True when this object stands for an earlier, unfinished transfer; it picks the Resume/Stop
     * menu and suppresses the acceptance message in run().
     */
    private boolean resumed = false;
    /**
     * Shared by every transfer; commandAction tells the choices apart by reference equality
     * against these instances.
     */
    private static MenuCommand resumeCommand;
    private static MenuCommand dismissCommand;
    private static MenuCommand openCommand;
    private static MenuCommand acceptCommand;
    private static MenuCommand rejectCommand;
    private static MenuCommand stopCommand;
    private static MenuCommand backCommand;
    /**
     * The menu that show() displays; it is replaced whole under its own monitor so that a
     * concurrent show() never sees a half-built list.
     */
    private Vector commands;
    /**
     * Two slots filled by CacheSession: slot 0 is the Connection, and slot 1 is either an Integer
     * byte offset (resume path) or the url String (new path).
     */
    private Object[] connectionHolder;
    private String url;
    /**
     * Loop flag for run(); wakeWaiter clears it, so a disconnect or abort ends the chunk loop
     * after the current wait.
     */
    private boolean running;
    /**
     * Monitor that run() waits on after each chunk request; wakeWaiter notifies it.
     */
    public Object lock;
    /**
     * Outcome of the last chunk request, read by run() after waking: -1, 1 and 3 continue; 2, 4, 5
     * and 6 end the transfer; any other value is logged and treated as a failure.
     */
    public byte state;
    /**
     * Bytes delivered for the last request; run() clears it before each request and after writing
     * it.
     */
    public byte[] pendingData;

    /**
     * Builds the screen item: the file item owns a hidden progress gauge as its only child, and an
     * Actions list is parented to it. The item is added to the screen, and the account is marked
     * modified and notified.
     */
    public IncomingFileTransfer(ChatSession peer, String transferId, String fileName, int fileSize, byte[] thumbnail, boolean resumed) {
        this.commands = new Vector();
        this.connectionHolder = new Object[2];
        this.running = false;
        this.lock = new Object();
        this.state = 0;
        this.pendingData = null;
        this.resumed = resumed;
        this.peer = peer;
        this.transferId = transferId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileItem = new ActionItem(peer.getAccount().screen);
        this.fileItem.setOwner(this);
        this.fileItem.setColor(52224);
        this.fileItem.selectable = false;
        Vector items = new Vector();
        this.fileItem.setChildren(items);
        this.actionList = new ActionList(peer.getAccount().screen, Strings.get("Actions"));
        this.actionList.parent = this.fileItem;
        this.progressGauge = new ProgressGauge(peer.getAccount().screen);
        this.progressGauge.setVisible(false);
        items.addElement(this.progressGauge);
        // A resumable transfer offers Resume/Stop, and a new one offers Accept/Reject; Back is
        // always last.
        synchronized(this.commands) {
            this.commands.removeAllElements();
            if (resumed) {
                this.commands.addElement(resumeCommand);
                this.commands.addElement(stopCommand);
            } else {
                this.commands.addElement(acceptCommand);
                this.commands.addElement(rejectCommand);
            }

            this.commands.addElement(backCommand);
        }

        String label = fileName + " (" + IoUtil.toKilobytes(fileSize) + " " + Strings.get("KB") + ")";

        if (resumed) {
            this.fileItem.setLabel(Strings.get("Unfinished receiving") + ": " + label);
        } else {
            this.fileItem.setLabel(Strings.get("Incoming file") + ": " + label);
        }

        this.fileItem.setTimestamp(TimeUtil.format(System.currentTimeMillis()));
        this.fileItem.setStyle("url");
        this.fileItem.setIntProperty("xMargin", 0);
        this.fileItem.setFlags(256 | ActionItem.FLAG_GROUP_OPEN);
        this.fileItem.setIconImage(Theme.icon(Theme.ICON_FILE));
        // A non-empty thumbnail replaces the generic file icon, scaled to avatar size.
        if (thumbnail != null && thumbnail.length > 0) {
            this.fileItem.setIconImage(IoUtil.scaleImage(ImageLoader.loadImage(thumbnail), AccountEntry.getAvatarSize()));
        }

        peer.getAccount().screen.addItem(this.fileItem);
        // the Actions button is a screen item of its own, so the keys reach it
        peer.getAccount().screen.addItem(this.actionList);
        peer.getAccount().setModified(true);
        peer.getAccount().notifyItem(peer.getContact(), this.fileItem.getId(), true, true);
        // Logs the arrival as a profile entry with status 101; finishWith later logs 100 when the
        // item moves.
        this.postEvent((byte)101);
    }

    /**
     * Records a ProfileEntry of kind 1 for this file item against the peer, with the given status
     * byte.
     */
    private void postEvent(byte status) {
        ProfileEntry entry = new ProfileEntry(this.peer.getAccount(), this.peer.getAccount().getOwner(), this.fileItem.getId(), null, (byte)1, System.currentTimeMillis(), this.peer.getId(), null);
        entry.status = status;
        this.peer.getAccount().addEntry(entry);
    }

    public final void show() {
        this.peer.getAccount().screen.showMenu(this.fileName, this, this.commands, 0);
    }

    private static String recordKey(String name) {
        return new BotResponse().encode(name);
    }

    /**
     * Drops this transfer from the active registry and deletes the persisted url, so a later run()
     * cannot resume and starts afresh.
     */
    private void removeRecord() {
        TransferRegistry.getInstance().active.remove(StringUtil.toText(this.transferId));
        PersistentStore.deleteStore(recordKey("FTR_" + this.transferId));
    }

    /**
     * Updates the item status and Actions visibility. When moveToTop is set, it removes and
     * re-adds both items so they stay adjacent in the order addItem gives new items, then logs
     * status 100.
     */
    private void finishWith(String status, boolean moveToTop, boolean actionsActive) {
        this.fileItem.invalidate();
        this.actionList.setVisibleAndRefresh(actionsActive, false);
        this.fileItem.setStatus(status);
        this.peer.getAccount().screen.repaint();
        if (moveToTop) {
            this.peer.getAccount().screen.removeItem(this.fileItem);
            this.peer.getAccount().screen.removeItem(this.actionList);
            this.peer.getAccount().screen.addItem(this.fileItem);
            this.peer.getAccount().screen.addItem(this.actionList);
            this.peer.getAccount().screen.repaint();
            this.postEvent((byte)100);
        }
    }

    /**
     * Sends a type-2 message of transferId plus a code; run() sends 1 when a new transfer starts,
     * and Reject sends 2.
     */
    private void sendMessage(byte code) {
        Vector message = new Vector();
        message.addElement(this.transferId);
        message.addElement(new Byte(code));
        TransferRegistry.send((byte)2, message, null);
    }

    /**
     * Task entry point: it marks the transfer cancelled locally, then asks the registry to cancel
     * it.
     */
    public final void execute() {
        this.abort(Strings.get("Cancelled"));
        TransferRegistry.getInstance();
        TransferRegistry.cancel(this.transferId);
    }

    /**
     * True only while the progress gauge shows, which run() sets before the chunk loop and clears
     * after it.
     */
    public final boolean isDone() {
        return this.progressGauge.isVisible();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == dismissCommand) {
            this.peer.getAccount().screen.removeItem(this.fileItem);
            this.peer.getAccount().screen.removeItem(this.actionList);
        } else if (command == openCommand) {
            try {
                InvocationBridge.invoke(this.url);
            } catch (Exception e) {
                MainMidlet.log("FTRO: " + this.url + " " + e);
            }
        } else if (command == acceptCommand) {
            (new Thread(this)).start();
        } else if (command == rejectCommand) {
            // After a rejection only Dismiss and Back remain; no connection was opened, so nothing
            // is closed.
            synchronized(this.commands) {
                this.commands.removeAllElements();
                this.commands.addElement(dismissCommand);
                this.commands.addElement(backCommand);
            }

            this.finishWith(Strings.get("Cancelled"), false, true);
            this.sendMessage((byte)2);
        } else if (command == stopCommand) {
            // Stop cancels in the registry first, then aborts, which wakes the chunk loop and
            // deletes the resume record.
            TransferRegistry.getInstance();
            TransferRegistry.cancel(this.transferId);
            this.abort(Strings.get("Cancelled"));
            this.finishWith(Strings.get("Cancelled"), false, true);
            synchronized(this.commands) {
                this.commands.removeAllElements();
                this.commands.addElement(dismissCommand);
                this.commands.addElement(backCommand);
            }
        } else if (command == resumeCommand) {
            (new Thread(this)).start();
        }

    }

    /**
     * Sets state to -1 before waking run(), so the switch there treats the wake-up as a plain
     * exit, then shows the failure.
     */
    public final void onDisconnect() {
        this.state = -1;
        this.wakeWaiter();
        this.fail(-7, Strings.get("Connection dropped"));
    }

    /**
     * Clears running and notifies while holding lock, so a run() blocked in lock.wait() returns
     * and leaves its loop.
     */
    private void wakeWaiter() {
        synchronized(this.lock) {
            this.running = false;
            this.lock.notifyAll();
        }
    }

    /**
     * Stops the loop, forgets the resume record, and clears the status icon; the item stays in
     * place with Actions hidden.
     */
    public final void abort(String status) {
        this.state = -1;
        this.wakeWaiter();
        this.removeRecord();
        this.fileItem.statusIcon = null;
        this.finishWith(status, false, false);
    }

    /**
     * The callbacks from here through isReady are required by NetworkCallback but do nothing in
     * this receiver, returning null, 0 or false.
     */
    public final void onSuccess(FileEntry entry) {
    }

    public final byte[] fetchBytes(int offset, int length, Object lock, int[] total) {
        return null;
    }

    public final void onFilePicked(FileEntry entry) {
    }

    public final void notifyStatus(String url, String path, byte code) {
    }

    public final byte submitRequest(String url, String name, String type, int offset, int length, byte[] data, Object lock) {
        return 0;
    }

    public final boolean isReady() {
        return false;
    }

    /**
     * Leaves only Dismiss/Back and shows a failed status; with a null or empty reason the numeric
     * code is shown instead, for example "Receiving failed. (-5)".
     */
    private void fail(int code, String reason) {
        synchronized(this.commands) {
            this.commands.removeAllElements();
            this.commands.addElement(dismissCommand);
            this.commands.addElement(backCommand);
        }

        this.fileItem.statusIcon = Theme.icon(Theme.ICON_FAILED);
        this.finishWith(Strings.get("Receiving failed") + ". (" + (StringUtil.isEmpty(reason) ? code + "" : reason) + ")", true, false);
    }

    public final void run() {
        int received = 0;
        this.running = true;
        Connection connection = null;
        // A url persisted by an earlier run() marks a transfer that can be resumed.
        this.url = StringUtil.toText(PersistentStore.readStore(recordKey("FTR_" + this.transferId)));
        if (!StringUtil.isEmpty(this.url)) {
            // a stored url means an earlier transfer can be resumed
            CacheSession.getInstance().store(this.url, this.connectionHolder);
            // The stored url no longer yields a connection, so both slots are cleared and the code
            // falls through to a fresh request.
            if (this.connectionHolder[0] == null) {
                this.url = null;
                this.connectionHolder[1] = this.connectionHolder[0] = null;
            } else {
                connection = (Connection)this.connectionHolder[0];
                // On the resume path slot 1 holds the byte count already written, which becomes
                // the next request offset.
                received = ((Integer)this.connectionHolder[1]).intValue();
            }
        }

        if (StringUtil.isEmpty(this.url)) {
            CacheSession.getInstance().load(this.fileName, this.connectionHolder);
            // Without a cached connection and url, it asks for one and blocks until
            // connectionHolder is notified.
            if (this.connectionHolder[0] == null || this.connectionHolder[1] == null) {
                synchronized(this.connectionHolder) {
                    CacheSession.getInstance().onRequest(this, this.fileName, this.fileSize, this.connectionHolder);

                    try {
                        this.connectionHolder.wait();
                    } catch (Exception e) {
                    }
                }
            }

            connection = (Connection)this.connectionHolder[0];
            this.url = (String)this.connectionHolder[1];
        }

        // Nothing was obtained, so the thread ends quietly and the menu is left unchanged.
        if (connection == null) {
            return;
        }

        synchronized(this.commands) {
            this.commands.removeAllElements();
            this.commands.addElement(stopCommand);
            this.commands.addElement(backCommand);
        }

        this.fileItem.setLabel(Strings.get("Incoming file") + ": " + this.fileName);
        this.finishWith("", false, false);
        // Writing needs a StreamConnection; any other kind fails with code -1 and is closed.
        if (!(connection instanceof StreamConnection)) {
            MainMidlet.log("FTRR1: " + this.url + " " + this.transferId + " " + connection);
            this.fail(-1, null);

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }

            return;
        }

        DataOutputStream stream = null;

        try {
            stream = ((StreamConnection)connection).openDataOutputStream();
        } catch (Exception e) {
            MainMidlet.log("FTRR2: " + this.url + " " + this.transferId + " " + e);
            this.fail(-2, null);

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e1) {
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e1) {
            }

            return;
        }

        // Chunk size is a tenth of free memory after reserving 200000 bytes, capped at 20000 and
        // at the file size. For example, 150000 free gives 15000, and 500000 free gives 50000,
        // capped to 20000.
        MainMidlet.app.reserveMemory(200000);
        int chunkSize = (int)(MainMidlet.app.freeMemory / 10L);
        // A zero chunk could never advance, so the transfer fails with code -3.
        if (chunkSize == 0) {
            this.fail(-3, Strings.get("Memory not enough."));

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }

            return;
        }

        if (chunkSize > 20000) {
            chunkSize = 20000;
        }

        // A zero-byte file makes chunkSize and remaining 0, so the loop is skipped and the
        // transfer counts as completed.
        if (chunkSize > this.fileSize) {
            chunkSize = this.fileSize;
        }

        int remaining = this.fileSize - received;
        // Painting is paused around each batch of item and gauge updates so the screen redraws
        // once per batch.
        this.peer.getAccount().screen.setPainting(false);
        FileSender.updateProgress(this.progressGauge, Strings.get("Receiving"), received, this.fileSize);
        this.fileItem.setLabel(Strings.get("Incoming file") + ": " + this.fileName);
        this.postEvent((byte)100);
        this.progressGauge.setValue(IoUtil.divide(received * 100, this.fileSize));
        this.progressGauge.setVisible(true);
        this.fileItem.invalidate();
        this.peer.getAccount().screen.setPainting(true);
        // The url is persisted before any chunk arrives so that an interrupted transfer can be
        // resumed from received.
        PersistentStore.writeStore(recordKey("FTR_" + this.transferId), StringUtil.toBytes(this.url));
        TransferRegistry.getInstance().active.put(this.transferId, this);
        // Only a new transfer tells the sender it was accepted; a resumed one just continues
        // requesting.
        if (!this.resumed) {
            this.sendMessage((byte)1);
        }

        this.fileItem.statusIcon = Theme.icon(Theme.ICON_RECEIVING);

        // request the file chunk by chunk until done, cancelled or failed
        while (this.running && remaining > 0) {
            // The last request is trimmed to what is left. For example, 45000 bytes with
            // 20000-byte chunks request offsets 0, 20000 and 40000, the last for 5000 bytes.
            if (remaining < chunkSize) {
                chunkSize = remaining;
            }

            Vector request;
            (request = new Vector()).addElement(new Integer(this.peer.getId()));
            request.addElement(this.transferId);
            request.addElement(new Integer(received));
            request.addElement(new Integer(chunkSize));
            // The request is sent while lock is held, so a notify that comes through wakeWaiter
            // cannot happen before this thread is waiting.
            synchronized(this.lock) {
                this.state = 0;
                this.pendingData = null;
                TransferRegistry.send((byte)4, request, this);

                try {
                    this.lock.wait();
                } catch (Exception e) {
                }
            }

            // For -1 the loop still ends, because wakeWaiter has already cleared running; 1 and 3
            // go on to use pendingData.
            switch(this.state) {
            case -1:
            case 1:
            case 3:
                break;
            case 2:
                this.finishWith(Strings.get("Cancelled by friend"), true, false);
                this.running = false;
                break;
            case 4:
                this.fail(-5, null);
                this.running = false;
                break;
            case 5:
                this.fail(-6, null);
                this.running = false;
                break;
            case 6:
                this.fail(-7, Strings.get("Timed out"));
                this.running = false;
                break;
            default:
                MainMidlet.log("FTRR3: " + this.state);
                this.fail(-8, null);
                this.running = false;
                break;
            }

            if (!this.running) {
                break;
            }

            // Only a non-empty reply advances the offset; otherwise the next pass asks for the
            // same chunk again.
            if (this.pendingData != null && this.pendingData.length > 0) {
                try {
                    stream.write(this.pendingData);
                } catch (Exception e) {
                    MainMidlet.log("FTRR4: " + this.url + " " + this.transferId + " " + e);
                    // A failed write ends the loop without counting the bytes, so received stays
                    // below fileSize and the resume record is kept.
                    this.fail(-9, null);
                    break;
                }

                received += this.pendingData.length;
                remaining -= this.pendingData.length;
            }

            this.pendingData = null;
            this.peer.getAccount().screen.setPainting(false);
            this.fileItem.invalidate();
            FileSender.updateProgress(this.progressGauge, Strings.get("Receiving"), received, this.fileSize);
            this.progressGauge.setValue(IoUtil.divide(received * 100, this.fileSize));
            this.peer.getAccount().screen.setPainting(true);
        }

        this.peer.getAccount().screen.setPainting(false);
        this.fileItem.invalidate();
        this.progressGauge.setVisible(false);
        this.peer.getAccount().screen.setPainting(true);
        // Only a complete file deletes the resume record; an incomplete one keeps it unless abort
        // already removed it.
        if (received == this.fileSize) {
            this.fileItem.statusIcon = Theme.icon(Theme.ICON_DONE);
            this.finishWith(Strings.get("Receiving completed"), true, true);
            this.removeRecord();
        }

        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }

        // Open is offered only after a complete transfer; every finished run ends with Dismiss and
        // Back.
        synchronized(this.commands) {
            this.commands.removeAllElements();
            if (received == this.fileSize) {
                this.commands.addElement(openCommand);
            }

            this.commands.addElement(dismissCommand);
            this.commands.addElement(backCommand);
        }
    }

    public final void startThread() {
        (new Thread(this)).start();
    }

    static {
        // Reject has priority 2 and Back 1000, so Back sorts after the other choices.
        resumeCommand = new MenuCommand("Resume", Command.SCREEN, 1);
        dismissCommand = new MenuCommand("Dismiss", Command.SCREEN, 1);
        openCommand = new MenuCommand("Open", Command.SCREEN, 1);
        acceptCommand = new MenuCommand("Accept", Command.SCREEN, 1);
        rejectCommand = new MenuCommand("Reject", Command.SCREEN, 2);
        stopCommand = new MenuCommand("Stop", Command.SCREEN, 1);
        backCommand = new MenuCommand("Back", Command.SCREEN, 1000);
    }
}
