/*
 * Runs one outgoing file transfer in a chat. It shows a file item holding a hidden progress gauge,
 * plus a separate action list, announces the file to the peer, then streams the file in chunks.
 * sendFile registers the transfer in TransferRegistry.pending and sends the header. The peer's
 * answer arrives through handleCode, where code 1 starts run on a new thread. run reads the file,
 * sends one chunk and waits on lock until notified, then reads resultCode to decide the next step,
 * so only one chunk is in flight at a time. The commands vector, guarded by its own monitor, is
 * replaced at each state change and feeds showMenu.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;


public final class FileSender implements Task, NetworkCallback, Runnable,
		CommandListener {
	private static final String TITLE = "Outgoing file";
	public ChatSession chat;
	private ActionItem fileItem;
	private ProgressGauge progressGauge;
	private ActionList actionList;
	private static MenuCommand openCommand = new MenuCommand("Open", Command.SCREEN, 1);
	private static MenuCommand resumeCommand = new MenuCommand("Resume", Command.SCREEN, 1);
	private static MenuCommand dismissCommand = new MenuCommand("Dismiss", Command.SCREEN, 1);
	private static MenuCommand stopCommand = new MenuCommand("Stop", Command.SCREEN, 1);
	private static MenuCommand backCommand = new MenuCommand("Back", Command.SCREEN, 1000);
	private Vector commands;
	/**
	 * Key in TransferRegistry.pending, in the form path|size|timestamp, built by sendFile or taken
	 * from a received header.
	 */
	public String transferId;
	/**
	 * Key in TransferRegistry.active and the id passed to cancel; overwritten by handleCode and
	 * parseHeader.
	 */
	public String peerId;
	private boolean running;
	/**
	 * Monitor that run waits on after each chunk; wakeWaiter notifies it and clears running, so
	 * the loop exits.
	 */
	public Object lock;
	/**
	 * Reply to the last chunk, read after the wait; it is reset to 0 before each send, and fail
	 * and onConnectionDropped set it to -1.
	 */
	public byte resultCode;
	private FileEntry outgoingFile;
	public String fileName;
	public String filePath;
	public int fileSize;
	private static final byte[] emptyBytes = new byte[0];
	/**
	 * Bytes to skip at the start of the file; run skips them once before the first read and then
	 * clears the count.
	 */
	public int skipBytes;
	/**
	 * Set by code 4 in handleCode; resumeIfPaused clears it and sends the header again.
	 */
	private boolean paused;

	public FileSender(ChatSession session) {
		this.commands = new Vector();
		this.running = false;
		this.lock = new Object();
		this.resultCode = 0;
		this.skipBytes = 0;
		this.paused = false;
		this.chat = session;
		this.fileItem = new ActionItem(session.getConversation().screen);
		this.fileItem.setAction("sleep(0)");
		this.fileItem.setFlags(256 | ActionItem.FLAG_GROUP_OPEN);
		this.fileItem.setIntProperty("xMargin", 0);
		this.fileItem.setIconImage(Theme.image(Theme.fileId));
		this.fileItem.setOwner(this);
		this.fileItem.setColor(52224);
		this.fileItem.selectable = false;
		Vector children = new Vector();
		this.fileItem.setChildren(children);
		this.actionList = new ActionList(session.getConversation().screen,
				LocalizedText.get("Actions"));
		this.actionList.setVisibleAndRefresh(false, false);
		// The action list names the file item as its parent but is added to the screen as its own
		// item.
		this.actionList.parent = this.fileItem;
		// The gauge is the file item's only child and starts hidden; run activates it while chunks
		// are sent.
		this.progressGauge = new ProgressGauge(session.getConversation().screen);
		this.progressGauge.setVisibleAndRefresh(false, false);
		children.addElement(this.progressGauge);
	}

	/**
	 * The menu shows whichever command set was installed last.
	 */
	public final void showMenu() {
		this.chat.getConversation().screen.showMenu(this.fileName, this,
				this.commands, 0);
	}

	/**
	 * Marks the transfer as cancelled through fail, then asks the registry to cancel by peer id.
	 */
	public final void execute() {
		fail(LocalizedText.get("Cancelled"));
		TransferRegistry.getInstance();
		TransferRegistry.cancel(this.peerId);
	}

	public final boolean isDone() {
		return this.progressGauge.isComplete();
	}

	/**
	 * Dismiss removes both screen items; Open hands filePath to InvocationBridge and only logs a
	 * failure; Stop cancels and leaves the end-state commands; Resume reruns run on a new thread,
	 * which applies any pending skipBytes.
	 */
	public final void commandAction(Command cmd, Displayable target) {
		if (cmd == dismissCommand) {
			this.chat.getConversation().screen.removeItem(this.fileItem);
			this.chat.getConversation().screen.removeItem(this.actionList);
		} else if (cmd == openCommand) {
			try {
				InvocationBridge.invoke(this.filePath);
			} catch (Exception e) {
				MainMidlet.log("FTSO: " + this.filePath + " " + e);
			}
		} else if (cmd == stopCommand) {
			TransferRegistry.getInstance();
			TransferRegistry.cancel(this.peerId);
			execute();
			resetCommands();
		} else if (cmd == resumeCommand) {
			new Thread(this).start();
		}
	}

	private void wakeWaiter() {
		synchronized (this.lock) {
			this.running = false;
			this.lock.notifyAll();
		}
	}

	/**
	 * Sets failure, releases any chunk wait in run, drops both registry entries and shows msg
	 * without moving the item, keeping the actions visible.
	 */
	public final void fail(String msg) {
		this.resultCode = -1;
		wakeWaiter();
		TransferRegistry.getInstance().pending.remove(StringUtil.nonNull(
				this.transferId));
		TransferRegistry.getInstance().active.remove(StringUtil.nonNull(this.peerId));
		finish(msg, false, true);
	}

	public final void onSuccess(FileEntry fileEntry) {
	}

	public final byte[] fetchBytes(int offset, int length, Object lock,
			int[] total) {
		return null;
	}

	public final boolean isReady() {
		return false;
	}

	public final void onFilePicked(FileEntry fileEntry) {
		sendFile(fileEntry);
	}

	// The header has the form "path|size|timestamp".
	private void parseHeader(String header, String peer, int skip) {
		// An empty header changes nothing.
		if (!StringUtil.isEmpty(header)) {
			this.peerId = peer;
			this.transferId = header;
			String[] headerParts = StringUtil.split(header, "|");
			this.filePath = headerParts[0];
			// E.g. the header a/b.jpg|2048|t gives filePath a/b.jpg and fileSize 2048, and the
			// file name is taken from the path.
			this.fileSize = Integer.parseInt(headerParts[1]);
			this.fileName = StringUtil.fileName(this.filePath);
			this.skipBytes = skip;
		}
	}

	/**
	 * Rebuilds an interrupted transfer in the chat with Resume, Stop, Open and Back, marks the
	 * conversation unread and notifies; data moves only once Resume starts run.
	 */
	public final void restoreUnfinished(String header, String peer, int skip) {
		if (!StringUtil.isEmpty(header)) {
			parseHeader(header, peer, skip);
			synchronized (this.commands) {
				this.commands.removeAllElements();
				this.commands.addElement(resumeCommand);
				this.commands.addElement(stopCommand);
				this.commands.addElement(openCommand);
				this.commands.addElement(backCommand);
			}
			this.fileItem.setLabel(LocalizedText.get("Unfinished sending") + ": " + this.fileName + " (" + IoUtil.toKb(this.fileSize) + " " + LocalizedText.get("KB") + ")");
			this.actionList.setActive(true);
			this.fileItem.setTimestamp(TimeUtil.format(System.currentTimeMillis()));
			this.chat.getConversation().screen.addItem(this.fileItem);
			this.chat.getConversation().screen.addItem(this.actionList);
			this.chat.getConversation().setUnread(true);
			this.chat.getConversation().notifyMessage(this.chat.getTitle(),
					this.fileItem.getId(), true, true);
			sendStatusMessage();
		}
	}

	/**
	 * The sender is entered in the pending table before the header goes out. The header carries
	 * chat id, transfer id, name, size and icon bytes, or an empty array when there is no icon.
	 */
	private void sendHeader() {
		TransferRegistry.getInstance().pending.put(this.transferId,
				this);
		Vector args = new Vector();
		args.addElement(new Integer(this.chat.getId()));
		args.addElement(this.transferId);
		args.addElement(this.fileName);
		args.addElement(new Integer(this.outgoingFile.size));
		args.addElement(this.outgoingFile.iconBytes == null ? emptyBytes
				: this.outgoingFile.iconBytes);
		TransferRegistry.send((byte) 1, args, null);
	}

	/**
	 * Starts the offer: it shows the item as waiting and sends the header. No data flows until
	 * handleCode receives code 1.
	 */
	public final void sendFile(FileEntry fileEntry) {
		this.transferId = fileEntry.getFullPath() + "|" + fileEntry.size + "|" + fileEntry.timestamp;
		this.filePath = fileEntry.getFullPath();
		this.fileName = fileEntry.name;
		this.fileSize = fileEntry.size;
		synchronized (this.commands) {
			this.commands.removeAllElements();
			this.commands.addElement(stopCommand);
			this.commands.addElement(openCommand);
			this.commands.addElement(backCommand);
		}
		this.fileItem.setLabel(LocalizedText.get(TITLE) + ": " + this.fileName + " (" + IoUtil.toKb(this.fileSize) + " " + LocalizedText.get("KB") + ")");
		this.fileItem.setStatus(LocalizedText.get("Waiting for response"));
		this.fileItem.setTimestamp(TimeUtil.format(System.currentTimeMillis()));
		if (fileEntry.iconImage != null) {
			this.fileItem.setIconImage(IoUtil.scaleImage(fileEntry.iconImage,
					AccountEntry.getAvatarSize()));
		}
		this.chat.getConversation().screen.addItem(this.fileItem);
		// the Actions button is a screen item of its own, so the keys reach it
		this.chat.getConversation().screen.addItem(this.actionList);
		sendStatusMessage();
		// Must be set before sendHeader, which reads its size and icon bytes.
		this.outgoingFile = fileEntry;
		sendHeader();
	}

	public final void notifyStatus(String url, String path, byte code) {
	}

	public final byte submitRequest(String url, String name, String type,
			int offset, int length, byte[] data, Object lock) {
		return (byte) 0;
	}

	/**
	 * Posts the file item's current summary to the conversation as an entry from the local user.
	 */
	private void sendStatusMessage() {
		ProfileEntry profileEntry = new ProfileEntry(this.chat
				.getConversation(), this.chat.getConversation().getLocalUser(), this.fileItem
				.getId(), null, (byte) 2, System.currentTimeMillis(),
				this.chat.getId(), null);
		profileEntry.status = 3;
		this.chat.getConversation().addEntry(profileEntry);
	}

	/**
	 * actionsActive sets the action list's visibility. moveToTop removes and re-adds the file item,
	 * then posts a status entry.
	 */
	private void finish(String status, boolean moveToTop, boolean actionsActive) {
		this.fileItem.invalidate();
		this.actionList.setVisibleAndRefresh(actionsActive, false);
		this.fileItem.setStatus(status);
		this.chat.getConversation().screen.relayout();
		if (moveToTop) {
			this.chat.getConversation().screen.removeItem(this.fileItem);
			this.chat.getConversation().screen.removeItem(this.actionList);
			this.chat.getConversation().screen.addItem(this.fileItem);
			this.chat.getConversation().screen.addItem(this.actionList);
			sendStatusMessage();
		}
	}

	/**
	 * Commands for a transfer that has ended: Dismiss, Open, Back.
	 */
	private void resetCommands() {
		synchronized (this.commands) {
			this.commands.removeAllElements();
			this.commands.addElement(dismissCommand);
			this.commands.addElement(openCommand);
			this.commands.addElement(backCommand);
		}
	}

	/**
	 * Releases a waiting run with failure and hides the action list, leaving the item in place.
	 */
	public final void onConnectionDropped() {
		this.resultCode = -1;
		wakeWaiter();
		resetCommands();
		finish(LocalizedText.get("Connection dropped"), false, false);
	}

	/**
	 * Shows the reason, or the numeric code when the reason is empty; e.g. failWith(-3, null) ends
	 * the status with "(-3)". The item moves to the bottom with the failed icon.
	 */
	private void failWith(int code, String reason) {
		resetCommands();
		this.fileItem.statusIcon = Theme.image(Theme.failedId);
		finish(LocalizedText.get("Sending failed") + ". (" + (StringUtil.isEmpty(reason) ? "" + code : reason) + ")", true, true);
	}

	public static void updateProgress(
			ProgressGauge gauge, String title, int bytesTransferred, int totalSize) {
		gauge.setLabel(title + " " + IoUtil.toKb(bytesTransferred) + "KB/" + IoUtil.toKb(totalSize) + "KB");
	}

	public final void run() {
		// Cleared by wakeWaiter or by a failing reply code, either of which ends the chunk loop.
		this.running = true;
		this.fileItem.setLabel(LocalizedText.get(TITLE) + ": " + this.fileName);
		synchronized (this.commands) {
			this.commands.removeAllElements();
			this.commands.addElement(stopCommand);
			this.commands.addElement(openCommand);
			this.commands.addElement(backCommand);
		}
		Connection openConn;
		try {
			// Any failure here is reported as the file no longer existing.
			openConn = Connector.open(this.filePath, Connector.READ);
		} catch (Exception e) {
			MainMidlet.log("FTSR1: " + this.filePath + " " + this.peerId + " " + e);
			failWith(-2, LocalizedText.get("File no longer exists"));
			return;
		}
		// Only stream connections can be read; any other kind fails with code -3 and is closed.
		if (!(openConn instanceof StreamConnection)) {
			MainMidlet.log("FTSR2: " + this.filePath + " " + this.peerId + " " + openConn);
			failWith(-3, null);
			try {
				if (openConn != null) {
					openConn.close();
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
		DataInputStream fileInput = null;
		try {
			fileInput = ((StreamConnection) openConn).openDataInputStream();
		} catch (Exception e) {
			MainMidlet.log("FTSR3: " + this.filePath + " " + this.peerId + " " + e);
			failWith(-4, null);
			try {
				if (fileInput != null) {
					fileInput.close();
				}
			} catch (Exception e2) {
			}
			try {
				if (openConn != null) {
					openConn.close();
				}
				return;
			} catch (Exception e2) {
				return;
			}
		}
		// Chunk size is a tenth of free memory after reserving 100000 bytes, capped at 50000
		// (15000 on low-end devices) and at the file size; e.g. 300000 free gives 30000, cut to
		// 15000 on a low-end device.
		int maxChunk;
		if (MainMidlet.device == null
				|| !MainMidlet.device.isLowEnd()) {
			maxChunk = 50000;
		} else {
			maxChunk = 15000;
		}
		MainMidlet.app.reserveMemory(100000);
		int chunkSize = (int) (MainMidlet.app.freeMemory / 10);
		if (chunkSize == 0) {
			failWith(-5, LocalizedText.get("Memory not enough."));
			try {
				if (fileInput != null) {
					fileInput.close();
				}
			} catch (Exception e) {
			}
			try {
				if (openConn != null) {
					openConn.close();
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
		if (chunkSize > maxChunk) {
			chunkSize = maxChunk;
		}
		if (chunkSize > this.fileSize) {
			chunkSize = this.fileSize;
		}
		byte[] buffer = IoUtil.allocate(chunkSize);
		if (buffer == null) {
			failWith(-6, LocalizedText.get("Memory not enough."));
			try {
				if (fileInput != null) {
					fileInput.close();
					fileInput = null;
				}
			} catch (Exception e) {
			}
			try {
				if (openConn != null) {
					openConn.close();
					openConn = null;
				}
			} catch (Exception e) {
			}
			return;
		}
		int offset = 0;
		int remaining = this.fileSize;
		this.fileItem.statusIcon = Theme.image(Theme.sendingId);
		// Clears the status text and hides the actions while sending.
		finish("", false, false);
		// Repaint is held off while header, gauge and file item change together, so no
		// half-updated state is drawn.
		this.chat.getConversation().screen.setRepaintEnabled(false);
		this.fileItem.setLabel(LocalizedText.get(TITLE) + ": " + this.fileName);
		sendStatusMessage();
		updateProgress(this.progressGauge, LocalizedText
				.get("Sending"), 0, this.fileSize);
		this.progressGauge.setProgress(IoUtil.divide(0, this.fileSize));
		this.progressGauge.setActive(true);
		this.fileItem.invalidate();
		this.chat.getConversation().screen.setRepaintEnabled(true);
		// The transfer enters the active table, keyed by peerId, only once sending is about to
		// begin.
		TransferRegistry.getInstance().active.put(this.peerId, this);
		while (true) {
			if (!this.running || remaining <= 0) {
				break;
			}
			try {
				// A resumed transfer skips the part the peer already has.
				if (this.skipBytes > 0) {
					offset = this.skipBytes;
					IoUtil.skip(fileInput, this.skipBytes);
					this.skipBytes = 0;
					remaining -= offset;
				}
				// The last chunk gets a buffer of exactly the remaining size so readFully does not
				// run past the end; e.g. 40000 bytes in 15000-byte chunks go out as 15000, 15000,
				// then 10000.
				if (remaining < buffer.length) {
					MainMidlet.app.reserveMemory(remaining);
					buffer = IoUtil.allocate(remaining);
				}
				fileInput.readFully(buffer);
			} catch (Exception e) {
				MainMidlet.log("FTSR4: " + this.filePath + " " + this.peerId + " " + e);
				failWith(-12, null);
				break;
			}
			// Each chunk carries chat id, peer id, total size, its start offset in the file and
			// the bytes.
			Vector msgVec = new Vector();
			msgVec.addElement(new Integer(this.chat.getId()));
			msgVec.addElement(this.peerId);
			msgVec.addElement(new Integer(this.fileSize));
			msgVec.addElement(new Integer(offset));
			msgVec.addElement(buffer);
			// Each chunk waits for the reply before the next one is read.
			synchronized (this.lock) {
				this.resultCode = 0;
				TransferRegistry.send((byte) 3, msgVec, this);
				try {
					this.lock.wait();
				} catch (Exception e) {
				}
			}
			// -1, 1 and 2 advance only while running is still true; 3 fails with a server error, 4
			// with code -9 and any other value with -10.
			switch (this.resultCode) {
			case -1:
			case 1:
			case 2:
				break;
			case 3:
				failWith(-8, LocalizedText.get("Server error"));
				this.running = false;
				break;
			case 4:
				failWith(-9, null);
				this.running = false;
				break;
			default:
				MainMidlet.log("FTSR5: " + this.resultCode);
				failWith(-10, null);
				this.running = false;
				break;
			}
			if (this.running) {
				offset += buffer.length;
				remaining -= buffer.length;
				this.chat.getConversation().screen.setRepaintEnabled(false);
				updateProgress(this.progressGauge, LocalizedText
						.get("Sending"), offset, this.fileSize);
				// The value is offset*100 over fileSize, a percentage; e.g. 15000 of 40000 bytes
				// is 37.5.
				this.progressGauge.setProgress(IoUtil.divide(offset * 100, this.fileSize));
				this.fileItem.invalidate();
				this.chat.getConversation().screen.setRepaintEnabled(true);
			} else {
				break;
			}
		}
		this.chat.getConversation().screen.setRepaintEnabled(false);
		this.fileItem.invalidate();
		this.progressGauge.setActive(false);
		this.chat.getConversation().screen.setRepaintEnabled(true);
		// Only a transfer whose offset reached fileSize shows as completed and leaves the active
		// table here.
		if (offset == this.fileSize) {
			this.fileItem.statusIcon = Theme.image(Theme.completedId);
			finish(LocalizedText.get("Sending completed") + ".", true, true);
			TransferRegistry.getInstance().active.remove(
					StringUtil.nonNull(this.peerId));
		}
		resetCommands();
		try {
			if (fileInput != null) {
				fileInput.close();
			}
		} catch (Exception e) {
		}
		try {
			if (openConn != null) {
				openConn.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Re-sends the offer after code 4 paused it; otherwise does nothing.
	 */
	public final void resumeIfPaused() {
		if (this.paused) {
			this.paused = false;
			sendHeader();
		}
	}

	/**
	 * Reacts to the peer's answer to the header: 1 starts run on a new thread, 4 only marks the
	 * transfer paused, and the other codes end it with a status. Code 0 shows the given reason, or
	 * fails with -11 when the reason is empty. peerId is replaced by sender in every case.
	 */
	public final void handleCode(byte code, String reason, String sender) {
		this.peerId = sender;
		switch (code) {
		case 0:
			resetCommands();
			if (StringUtil.isEmpty(reason)) {
				failWith(-11, null);
				return;
			} else {
				finish(reason, true, true);
				return;
			}
		case 1:
			synchronized (this.commands) {
				this.commands.removeAllElements();
				this.commands.addElement(stopCommand);
				this.commands.addElement(openCommand);
				this.commands.addElement(backCommand);
			}
			new Thread(this).start();
			return;
		case 2:
			resetCommands();
			finish(LocalizedText.get("Rejected by friend"), true, true);
			return;
		case 3:
			resetCommands();
			finish(LocalizedText.get("Timed out"), true, true);
			return;
		case 4:
			this.paused = true;
			return;
		case 5:
			resetCommands();
			finish(LocalizedText.get("File type not supported by friend"), true, true);
			return;
		default:
			failWith(-1, null);
			return;
		}
	}

	/**
	 * Starts sending straight from a received header, skipping offset bytes at the start of the
	 * file; no offer is sent.
	 */
	public final void acceptAndStart(String header, String peer, int offset) {
		parseHeader(header, peer, offset);
		new Thread(this).start();
	}
}
