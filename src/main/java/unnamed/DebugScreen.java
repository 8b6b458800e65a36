/*
 * A debug screen that opens only after a code check, draws the current state and position over its
 * content, and keeps two capped log lists: its own and the screen in secondaryLog. Its menu can
 * force garbage collection, show device and record store details, raise the log cap, clear the
 * log, delete every record store on a background thread, or close the app. A timer task made in
 * the constructor runs every 500 ms. The static accessors at the end let other code reach the log
 * buffer and the characters painted on the top line.
 */
package unnamed;

import dzebb.MainMidlet;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class DebugScreen extends BaseScreen implements ValueListener, Runnable {
	private Timer timer;
	private StringBuffer logBuffer;
	private char[] logChars;
	private int logLength;
	/**
	 * Shared by all instances and set when the class loads to 100, or 5000 in verbose mode; the
	 * "++" command adds 100 each time.
	 */
	private static int logLimit;
	private Command gcCommand;
	private Command infoCommand;
	private Command growCommand;
	private Command clearCommand;
	private Command deleteStoresCommand;
	private Command exitCommand;
	public static String bbConnInfo;
	public BaseScreen secondaryLog;
	/**
	 * Stays false until onValue accepts a code; until then onEnter asks for the code instead of
	 * showing the screen.
	 */
	private boolean unlocked;
	// Placeholder for the expected digest of the unlock code
	private static final byte[] unlockKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private String stateLine;
	/**
	 * Integer.MIN_VALUE means no state has been cached yet, and paintContent rebuilds stateLine
	 * whenever the live stateId differs from this key.
	 */
	private int stateKey;
	private String positionLine;
	/**
	 * Both start at Integer.MIN_VALUE so that the first real position always differs from the
	 * cached one.
	 */
	private int positionX;
	private int positionY;

	public DebugScreen() {
		super("Debug", null, true);
		this.secondaryLog = new RootScreen(this);
		this.unlocked = false;
		this.stateLine = "";
		this.stateKey = Integer.MIN_VALUE;
		this.positionLine = "";
		this.positionX = Integer.MIN_VALUE;
		this.positionY = Integer.MIN_VALUE;
		this.logBuffer = new StringBuffer();
		this.logChars = new char[100];
		this.logBuffer.ensureCapacity(this.logChars.length);
		this.gcCommand = new MenuCommand("G", Command.SCREEN, 0);
		this.infoCommand = new MenuCommand("I", Command.SCREEN, 1);
		this.growCommand = new MenuCommand("++", Command.SCREEN, 2);
		this.clearCommand = new MenuCommand("C", Command.SCREEN, 3);
		this.deleteStoresCommand = new MenuCommand("CS", Command.SCREEN, 5);
		this.exitCommand = new MenuCommand("EX", Command.SCREEN, 6);
		this.timer = new Timer();
		StatusUpdateTask updateTask = new StatusUpdateTask(this);
		// The task gets this screen, and its first run is immediate (delay 0), then every 500 ms
		// until the timer is cancelled.
		this.timer.schedule(updateTask, 0L, 500L);
	}

	/**
	 * Runs on the thread started by the "CS" command, so deleting stores does not block the UI. A
	 * store that fails to delete is logged and the loop goes on to the next name.
	 */
	public final void run() {
		String[] storeNames;
		if ((storeNames = RecordStore.listRecordStores()) != null) {
			for (int i = 0; i < storeNames.length; ++i) {
				try {
					RecordStore.deleteRecordStore(storeNames[i]);
				} catch (Exception exception) {
					MainMidlet.log("DB.r: " + exception);
				}
			}
		}

	}

	/**
	 * Before the code is accepted, a 500-character input screen is shown whose result comes back
	 * through onValue.
	 */
	public final void onEnter() {
		if (this.unlocked) {
			super.onEnter();
		} else {
			(new TextInputScreen("", null, 500)).setCallback(this);
		}
	}

	/**
	 * A wrong code does nothing, so the screen stays closed and the input screen can be used
	 * again.
	 */
	public final void onValue(String value, Object source) {
		// The entered code is hashed and compared with the stored digest
		byte[] digest = (new StringHasher()).hash(value);
		if (IoUtil.bytesEqual(unlockKey, digest)) {
			this.unlocked = true;
			super.onEnter();
			// Set only after unlocking, so the secondary log becomes reachable only from an
			// unlocked screen.
			super.linkedScreen = this.secondaryLog;
			// The "BDFA" setting is saved once, on the first unlock while firstDebugUnlock is
			// true.
			if (MainMidlet.instance.firstDebugUnlock) {
				MainMidlet.instance.firstDebugUnlock = false;
				ConfigStore.putAndSave("BDFA", "1");
			}
		}
	}

	/**
	 * Compares references, not contents: true only when the current connection is the very same
	 * object as the active one.
	 */
	public static boolean isSessionActive() {
		if (MainMidlet.current.connection == MainMidlet.instance.activeConnection) {
			return true;
		} else {
			return false;
		}
	}

	public final void paintContent(Graphics graphics) {
		super.paintContent(graphics);
		graphics.setFont(Theme.font);
		graphics.setColor(16777215);
		// Clears a white band of topHeight pixels, then draws the first logLength characters of
		// logChars at the top left.
		graphics.fillRect(0, 0, this.width, this.topHeight);
		graphics.setColor(Colors.foreground);
		graphics.drawChars(this.logChars, 0, this.logLength, 32, 0, 0);
		graphics.setColor(16711680);
		// The cached line is rebuilt when it is empty, or when stateId is set (above MIN_VALUE)
		// and differs from stateKey, so the string is not rebuilt on every paint.
		if ("".equals(this.stateLine) || MainMidlet.current.stateId > Integer.MIN_VALUE && this.stateKey != MainMidlet.current.stateId) {
			this.stateLine = MainMidlet.current.stateId + " " + MainMidlet.current.stateName + " " + MainMidlet.current.stateDetail;
			this.stateKey = MainMidlet.current.stateId;
		}

		// A coordinate of -1 counts as unknown and does not force a rebuild; for example posX 10,
		// posY -1 rebuilds only if positionX is not 10.
		if ("".equals(this.positionLine) || MainMidlet.current.posX != -1 && this.positionX != MainMidlet.current.posX || MainMidlet.current.posY != -1 && this.positionY != MainMidlet.current.posY) {
			this.positionLine = MainMidlet.current.posX + " " + MainMidlet.current.posY;
			this.positionX = MainMidlet.current.posX;
			this.positionY = MainMidlet.current.posY;
		}

		// Both lines are right-aligned: x is width minus text width, one and two line heights
		// below the top.
		graphics.drawString(this.stateLine, this.width - Theme.font.stringWidth(this.stateLine), Theme.lineHeight, 0);
		graphics.drawString(this.positionLine, this.width - Theme.font.stringWidth(this.positionLine), Theme.lineHeight + Theme.lineHeight, 0);
	}

	public final void log(String message) {
		this.logMessage(message);
	}

	/**
	 * Both lists are trimmed under their own lock before the new line is added, so right after an
	 * add a list can hold logLimit + 1 lines. The secondary log gets the session tag, time and
	 * status rather than the message.
	 */
	public final void logMessage(String message) {
		String line = "[" + MainMidlet.instance.sessionTag + "] " + message;
		synchronized (super.lines) {
			this.syncLines();

			while (super.lines.size() > logLimit) {
				super.lines.removeElementAt(0);
			}
		}

		synchronized (this.secondaryLog.lines) {
			this.secondaryLog.syncLines();

			for (; this.secondaryLog.lines.size() > logLimit; this.secondaryLog.lines.removeElementAt(0)) {
				;
			}
		}

		super.addLine(line);
		this.secondaryLog.addLine("[" + MainMidlet.instance.sessionTag + "] " + IoUtil.currentTime() + " " + IoUtil.formatStatus(Integer.MAX_VALUE));
	}

	/**
	 * Adds the six menu commands in this order; the sort values given in the constructor are 0, 1,
	 * 2, 3, 5 and 6.
	 */
	public final void attachCommands(Vector items) {
		addMenuCommand(items, this.gcCommand);
		addMenuCommand(items, this.infoCommand);
		addMenuCommand(items, this.growCommand);
		addMenuCommand(items, this.clearCommand);
		addMenuCommand(items, this.deleteStoresCommand);
		addMenuCommand(items, this.exitCommand);
	}

	/**
	 * Returns true when the command was handled here and false for any command this screen does
	 * not own.
	 */
	public final boolean commandAction(Command command, Displayable displayable) {
		if (command == this.gcCommand) {
			System.gc();
			MainMidlet.instance.refreshMemory();
		} else {
			String[] storeNames;
			if (command == this.growCommand) {
				// Raises the cap only; no lines are added or removed until the next logMessage
				// call.
				logLimit += 100;
			} else if (command == this.clearCommand) {
				this.clearLines();
			} else if (command == this.deleteStoresCommand) {
				(new Thread(this)).start();
			} else if (command == this.infoCommand) {
				BaseScreen infoScreen;
				(infoScreen = new BaseScreen()).clearLines();
				if (MainMidlet.blackBerry != null) {
					infoScreen.addLine("BBConn: " + bbConnInfo);
				}

				infoScreen.addLine("UA: " + MainMidlet.instance.userAgent);
				infoScreen.addLine("Platform: " + MainMidlet.property("microedition.platform"));
				infoScreen.addLine("device.model: " + MainMidlet.property("device.model"));
				infoScreen.addLine("device.name: " + MainMidlet.property("device.name"));
				infoScreen.addLine("software.version: " + MainMidlet.property("software.version"));
				infoScreen.addLine("Configuration: " + MainMidlet.property("microedition.configuration"));
				infoScreen.addLine("Profiles: " + MainMidlet.property("microedition.profiles"));
				infoScreen.addLine("Encoding: " + MainMidlet.property("microedition.encoding"));
				infoScreen.addLine("Locale: " + MainMidlet.property("microedition.locale"));
				infoScreen.addLine("Battery: " + MainMidlet.property("batterylevel"));
				infoScreen.addLine("MSISDN: " + MainMidlet.property("MSISDN"));
				infoScreen.addLine("CellID: " + MainMidlet.property("CellID"));
				infoScreen.addLine("Cell-ID: " + MainMidlet.property("Cell-ID"));
				infoScreen.addLine("com.sonyericsson.net.cellid: " + MainMidlet.property("com.sonyericsson.net.cellid"));
				infoScreen.addLine("com.sonyericsson.net.lac: " + MainMidlet.property("com.sonyericsson.net.lac"));
				infoScreen.addLine("com.sonyericsson.net.cmcc: " + MainMidlet.property("com.sonyericsson.net.cmcc"));
				infoScreen.addLine("com.sonyericsson.net.cmnc: " + MainMidlet.property("com.sonyericsson.net.cmnc"));
				infoScreen.addLine("Resolution: " + this.width + "x" + this.height);
				infoScreen.addLine("com.nokia.mid.cellid: " + MainMidlet.property("com.nokia.mid.cellid"));
				infoScreen.addLine("com.nokia.mid.memoryramfree: " + MainMidlet.property("com.nokia.mid.memoryramfree"));
				infoScreen.addLine("com.nokia.mid.batterylevel: " + MainMidlet.property("com.nokia.mid.batterylevel"));
				infoScreen.addLine("com.nokia.mid.countrycode: " + MainMidlet.property("com.nokia.mid.countrycode"));
				infoScreen.addLine("com.nokia.mid.networkavailability: " + MainMidlet.property("com.nokia.mid.networkavailability"));
				infoScreen.addLine("com.nokia.mid.networkid: " + MainMidlet.property("com.nokia.mid.networkid"));
				infoScreen.addLine("com.nokia.mid.imsi: " + MainMidlet.property("com.nokia.mid.imsi"));
				infoScreen.addLine("IMEI: " + MainMidlet.imei);
				infoScreen.addLine("IMSI: " + MainMidlet.imsi);
				infoScreen.addLine("BTAddr: " + MainMidlet.btAddress);
				infoScreen.addLine("Alpha: " + MainMidlet.instance.display.numAlphaLevels());
				infoScreen.addLine("FontBaseY: " + Theme.baseY);
				infoScreen.addLine("TotalMemory: " + IoUtil.runtime.totalMemory());
				infoScreen.addLine("SnapshotEncodings: " + MainMidlet.property("video.snapshot.encodings"));
				infoScreen.addLine("AudioEncodings: " + MainMidlet.property("audio.encodings"));
				if (MainMidlet.blackBerry != null) {
					infoScreen.addLine("BBattery: " + MainMidlet.blackBerry.batteryLevel());
				}

				// storeNames stays null when there are no stores, which skips both the count line
				// and the per-store loop.
				if ((storeNames = RecordStore.listRecordStores()) != null) {
					infoScreen.addLine("Stores: " + storeNames.length);
				}

				infoScreen.addLine("DecodedImages: " + DecodedImageCache.getCount());
				infoScreen.addSeparator();
				if (storeNames != null) {
					for (int i = 0; i < storeNames.length; ++i) {
						try {
							RecordStore store;
							// Opened with createIfNecessary false so that listing never creates a
							// store; each store is closed after its four lines are added.
							if ((store = RecordStore.openRecordStore(storeNames[i], false)) != null) {
								infoScreen.addLine(i + 1 + " " + storeNames[i]);
								infoScreen.addLine("NumRec: " + store.getNumRecords());
								infoScreen.addLine("StoreSize: " + store.getSize());
								infoScreen.addLine("SizeToGrow: " + store.getSizeAvailable());
								infoScreen.addSeparator();
								store.closeRecordStore();
							}
						} catch (Exception exception) {
							// A store that cannot be read is logged and skipped, and the other
							// stores are still listed.
							this.log("Info: " + storeNames[i] + ". " + exception);
						}
					}
				}

				infoScreen.onEnter();
			} else {
				if (command != this.exitCommand) {
					return false;
				}

				MainMidlet.instance.destroyApp(true);
			}
		}

		return true;
	}

	public final boolean exit() {
		this.dismiss();
		return true;
	}

	/**
	 * Static accessors taking the screen as an argument, giving outside code the buffer and
	 * character array, and the number of characters paintContent draws.
	 */
	public static StringBuffer getLogBuffer(DebugScreen screen) {
		return screen.logBuffer;
	}

	public static int setLogLength(DebugScreen screen, int length) {
		screen.logLength = length;
		return length;
	}

	public static char[] getLogChars(DebugScreen screen) {
		return screen.logChars;
	}

	public static int getLogLength(DebugScreen screen) {
		return screen.logLength;
	}

	static {
		// Runs when the class loads, so MainMidlet.instance must already exist by then.
		logLimit = MainMidlet.instance.verboseLog ? 5000 : 100;
	}
}
