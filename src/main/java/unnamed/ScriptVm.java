/*
 * Loads a compact register-machine bytecode from a stream and interprets it for one screen. The
 * stream holds, in order, a version word, the int pool size, the global string count, the constant
 * strings, the instructions with varint operands and an optional pool of JSON objects. Each VM
 * executes from a VmState of int, string and object registers plus a pc, and keeps a stack of
 * saved states for calls. Child VMs built from a parent share its bytecode, pools, host, lock and
 * running flag, so handlers registered by the script run on their own VM from a stored pc and see
 * the same globals. Native calls are named by strings and routed by prefix through
 * dispatchCommand, which reads their arguments from consecutive registers starting at given
 * offsets and mostly writes results to register 0.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * Runnable lets a VM run on its own thread, as opcodes 52 and 82 do; CommandListener receives the
 * message box and progress commands that commandAction turns into handler runs.
 */
public class ScriptVm implements Host, Runnable, CommandListener {
	/**
	 * Item event tables map a normalized item name to a handler pc and hold one shared handler VM;
	 * each is created on the first matching view.onItem* call, and a null table means no handler
	 * for that event.
	 */
	private ItemHandlers itemClickTable;
	private ItemHandlers focusTable;
	private ItemHandlers unfocusTable;
	private ItemHandlers stateTable;
	private ItemHandlers inputTable;
	/**
	 * Entry pcs of single-handler events; -1 means no handler, and every dispatch method checks
	 * the pc before it touches the matching handler VM.
	 */
	private int keyHandlerPc;
	private int touchHandlerPc;
	private int paintHandlerPc;
	private int msgBoxHandlerPc;
	private int progressHandlerPc;
	private int menuHandlerPc;
	private int leaveHandlerPc;
	private int imagesLoadedPc;
	private int pushHandlerPc;
	/**
	 * Handler VMs are children of this VM, created when a non-negative pc is registered and reused
	 * for every event, with pc reset before each run.
	 */
	private ScriptVm keyHandler;
	private ScriptVm touchHandler;
	private ScriptVm paintHandler;
	private ScriptVm msgBoxHandler;
	private ScriptVm progressHandler;
	private ScriptVm menuHandler;
	private ScriptVm leaveHandler;
	private ScriptVm imagesLoadedHandler;
	private ScriptVm pushHandler;

	// Script bytecode and metadata
	private byte[] bytecode;
	/**
	 * Maps an instruction index (the pc) to the byte offset of that instruction's opcode in
	 * bytecode, so pc counts instructions rather than bytes.
	 */
	private int[] codeOffsets;

	/**
	 * Screen the script drives; children take the same reference from their parent.
	 */
	public BaseScreen host;

	// Current execution state (register files + program counter)
	public VmState state = new VmState(null);

	/**
	 * Holds the states saved by opcodes 1, 41 and 77; opcodes 2, 3 and 42 restore them.
	 */
	private Stack stateStack = new Stack();
	/**
	 * Set by paint before the paint handler runs; dispatchGraphics does nothing while it is null.
	 */
	private Graphics graphics;
	/**
	 * Global int slots read and written by opcodes 21 and 22; the array is shared by reference
	 * with every child VM, so a write by one handler is seen by all.
	 */
	private int[] intPool;
	/**
	 * Global string slots used by opcodes 23 and 24, shared with children like intPool.
	 */
	private String[] globalStrings;
	/**
	 * Stays null when the stream ends right after the instructions; opcodes 55 and 56 then fail on
	 * it.
	 */
	private JsonObject[] objectPool;
	/**
	 * Read-only table filled once by load and indexed by the second operand of opcode 16.
	 */
	private String[] constantStrings;
	/**
	 * Monitor shared by a VM family: opcode 51 waits on it, and stop, key, touch, item, message
	 * box and progress dispatches notify it so a waiting script wakes before its timeout.
	 */
	private Object lock;

	// Shared running flag (array so child VMs share the same reference)
	private volatile boolean[] runningFlag = { true };
	/**
	 * Base URL of the host; it appears in logs and namespaces every db.* key.
	 */
	private String scriptName;
	/**
	 * Left true by run() when the code ran off its end, set false when an instruction failed or
	 * the running flag was cleared; event dispatchers read it to decide whether the event was
	 * consumed.
	 */
	private boolean finished;

	// Create a VM; if parent is provided, share its bytecode, pools, and host
	public ScriptVm(ScriptVm parent) {
		// Every handler pc starts at -1, so no event reaches the script until it registers a
		// handler.
		this.keyHandlerPc = -1;
		this.touchHandlerPc = -1;
		this.paintHandlerPc = -1;
		this.msgBoxHandlerPc = -1;
		this.progressHandlerPc = -1;
		this.menuHandlerPc = -1;
		this.leaveHandlerPc = -1;
		this.imagesLoadedPc = -1;
		this.pushHandlerPc = -1;
		this.keyHandler = null;
		this.touchHandler = null;
		this.paintHandler = null;
		this.msgBoxHandler = null;
		this.progressHandler = null;
		this.menuHandler = null;
		this.leaveHandler = null;
		this.imagesLoadedHandler = null;
		this.pushHandler = null;
		// A fresh flag for a parentless VM; with a parent it is replaced below by the parent's
		// array, so stop on any VM of the family halts them all.
		this.runningFlag = new boolean[] { true };
		// Starts true and is reset by each run() call.
		this.finished = true;
		// Without a parent nothing is loaded: bytecode and codeOffsets stay null and the registers
		// come only from the field initializer, so a child never inherits the parent's register
		// values and callers pass arguments by writing its registers.
		if (parent != null) {
			this.host = parent.host;
			this.scriptName = parent.scriptName;
			this.bytecode = parent.bytecode;
			this.codeOffsets = parent.codeOffsets;
			this.intPool = parent.intPool;
			this.globalStrings = parent.globalStrings;
			this.objectPool = parent.objectPool;
			this.constantStrings = parent.constantStrings;
			this.lock = parent.lock;
			this.runningFlag = parent.runningFlag;
		}
	}

	/**
	 * Root VM: it owns a new lock and reads the whole script from src before returning.
	 */
	public ScriptVm(BaseScreen host, InputStream src) {
		this.keyHandlerPc = -1;
		this.touchHandlerPc = -1;
		this.paintHandlerPc = -1;
		this.msgBoxHandlerPc = -1;
		this.progressHandlerPc = -1;
		this.menuHandlerPc = -1;
		this.leaveHandlerPc = -1;
		this.imagesLoadedPc = -1;
		this.pushHandlerPc = -1;
		this.keyHandler = null;
		this.touchHandler = null;
		this.paintHandler = null;
		this.msgBoxHandler = null;
		this.progressHandler = null;
		this.menuHandler = null;
		this.leaveHandler = null;
		this.imagesLoadedHandler = null;
		this.pushHandler = null;
		this.runningFlag = new boolean[] { true };
		this.finished = true;
		this.host = host;
		// The base URL doubles as the script name used for logging and db key namespacing.
		this.scriptName = host.getBaseUrl();
		this.lock = new Object();
		this.load(src);
	}

	// Parse the script bytecode stream
	public final void load(InputStream src) {
		try {
			// Only version 1 is understood; any other header returns before the pools are
			// allocated, leaving codeOffsets null.
			if (IoUtil.readInt(src) != 1) {
				return;
			}

			// Int pool size comes first; Java zero-fills the new slots.
			this.intPool = new int[IoUtil.readInt(src)];
			this.globalStrings = new String[IoUtil.readInt(src)];
			StringUtil.clearArray(this.globalStrings);
			// Constant strings follow, each passed through StringUtil.normalize twice before
			// storage.
			int constantCount = IoUtil.readInt(src);
			this.constantStrings = new String[constantCount];

			for (int i = 0; i < constantCount; ++i) {
				this.constantStrings[i] = StringUtil.normalize(StringUtil.normalize(IoUtil.readString(src)));
			}

			// The instruction count is read as a short, so codeOffsets gets exactly that many
			// entries.
			int instructionCount = IoUtil.readShort(src);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Cursor is the offset of the last byte written, starting at -1 so the first opcode
			// lands at offset 0; for example an instruction with two one-byte operands occupies
			// offsets 0 to 3 and the next one starts at 4.
			int cursor = -1;
			this.codeOffsets = new int[instructionCount];

			for (int i = 0; i < instructionCount; ++i) {
				int opcode = src.read();
				if (opcode < 0) {
					throw new EOFException();
				}
				++cursor;
				out.write(opcode);
				this.codeOffsets[i] = cursor;
				// The operand count byte is copied too, because run and runBatch read it back to
				// know how many varints to decode; ops there has eight slots, so it holds the
				// opcode and up to seven operands.
				int operandCount = src.read();
				if (operandCount < 0) {
					throw new EOFException();
				}
				++cursor;
				out.write(operandCount);

				// each operand is a varint whose bytes carry a continuation bit
				for (int k = 0; k < operandCount; ++k) {
					int value;
					// Operand bytes are copied verbatim until one has bit 7 clear; decoding into
					// ints waits until execution via IoUtil.readVarint.
					do {
						value = src.read();
						if (value < 0) {
							throw new EOFException();
						}
						++cursor;
						out.write(value);
					} while ((value & 128) != 0);
				}
			}

			// The stored bytecode holds only opcode, count and operand bytes, with no header or
			// pools, so codeOffsets indexes straight into it.
			this.bytecode = out.toByteArray();
			out.close();
			// In debug mode a collection is forced so the logged free memory reflects what the
			// loaded code really uses.
			if (MainMidlet.instance.debug) {
				System.gc();
				long freeMemory = Runtime.getRuntime().freeMemory();
				MainMidlet.log("FMO1: " + freeMemory);
			}

			// The JSON object pool is optional and read only if the stream still reports available
			// bytes; each entry is normalized and parsed into a JsonObject.
			if (src.available() > 0) {
				int objectCount = IoUtil.readInt(src);
				this.objectPool = new JsonObject[objectCount];

				for (int i = 0; i < objectCount; ++i) {
					String json = StringUtil.normalize(IoUtil.readString(src));
					this.objectPool[i] = new JsonObject(json);
				}
			}

			if (MainMidlet.instance.debug) {
				System.gc();
				long freeMemory = Runtime.getRuntime().freeMemory();
				MainMidlet.log("FMO2: " + freeMemory);
			}

		} catch (Throwable e) {
			// Any failure, including EOFException from a truncated stream, leaves load as an
			// unchecked exception via rethrow.
			throw rethrow(e);
		}
	}

	// Signal the VM to stop executing at the next safe point
	public final void stop() {
		// run() checks this shared flag after every instruction; the notify wakes any VM of the
		// family blocked in opcode 51 so it reaches that check, while opcode 40 sleeps and opcode
		// 74 waits finish on their own.
		this.runningFlag[0] = false;
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	// Push current state and create a new child state
	private synchronized void pushState() {
		// The old state is saved intact with its pc still on the calling instruction; the new
		// state is built from it by VmState, and popState brings the saved one back.
		this.stateStack.push(this.state);
		this.state = new VmState(this.state);
	}

	// Pop and restore the previous state
	private synchronized void popState() {
		// With nothing saved the current state stays, so an unmatched pop is a no-op.
		if (!this.stateStack.empty()) {
			this.state = (VmState) this.stateStack.pop();
		}

	}

	// Execute until the code ends, an instruction fails or five minutes pass
	public final void runBatch() {
		// The budget below is 300000 ms; the clock is read once here and compared on every
		// iteration.
		long startTime = System.currentTimeMillis();
		if (MainMidlet.instance.debug) {
			MainMidlet.log("OL1 " + this.scriptName);
		}

		// ops is reused for every instruction: slot 0 holds the opcode and slots 1 onward the
		// decoded operands.
		int[] ops = new int[8];
		int[] position = { 0 };
		byte operandCount = 0;
		// Unlike run(), this loop does not look at the running flag, so stop() does not cut a
		// batch short; only the end of code, an error or the time budget ends it.
		while (this.state.pc < this.codeOffsets.length && System.currentTimeMillis() - startTime < 300000L) {
			try {
				int offset = this.codeOffsets[this.state.pc];
				ops[0] = this.bytecode[offset++];
				operandCount = this.bytecode[offset++];
				position[0] = offset;

				for (int i = 1; i <= operandCount; ++i) {
					// readVarint advances position[0] past each operand, so successive calls read
					// successive operands.
					ops[i] = IoUtil.readVarint(this.bytecode, position);
				}

				this.execute(ops);
			} catch (Throwable e) {
				// A failing instruction is logged with its decoded form and ends the batch;
				// nothing is rethrown and finished is left as it was.
				MainMidlet.log("OL.error: " + e + " " + describeCode(ops, operandCount, this.constantStrings));
				break;
			}
		}

		if (MainMidlet.instance.debug) {
			MainMidlet.log("OL2 " + this.scriptName + " " + (System.currentTimeMillis() - startTime) + " ms");
		}

	}

	// Main interpreter loop: fetch-decode-execute until pc runs off the end or
	// runningFlag is cleared
	public void run() {
		long startTime = System.currentTimeMillis();
		if (MainMidlet.instance.debug) {
			MainMidlet.log("VS1 " + this.scriptName);
		}

		int[] ops = new int[8];
		int[] position = { 0 };
		byte operandCount = 0;
		// Reset on every run so a reused handler VM reports the outcome of this run only.
		this.finished = true;

		// A script of another version has no code: the first step fails and is reported below
		while (this.codeOffsets == null || this.state.pc < this.codeOffsets.length) {
			try {
				// Fetch and decode match runBatch: opcode byte, operand count byte, then that many
				// varints starting at position[0].
				int offset = this.codeOffsets[this.state.pc];
				ops[0] = this.bytecode[offset++];
				operandCount = this.bytecode[offset++];
				position[0] = offset;

				for (int i = 1; i <= operandCount; ++i) {
					ops[i] = IoUtil.readVarint(this.bytecode, position);
				}

				this.execute(ops);
				// Slow mode pauses 100 ms after each instruction.
				if (MainMidlet.instance.slowMode) {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
						;
					}
				}
			} catch (Throwable e) {
				// The error text includes the decoded instruction; describeCode itself is guarded
				// so a failure there does not hide the original error.
				String error = "VEr: " + e;
				try {
					error = error + " " + describeCode(ops, operandCount, this.constantStrings);
				} catch (Exception e1) {
					MainMidlet.log("VEr1: " + e1);
				}

				MainMidlet.log(error);
				// The host decides whether the error also appears on the current screen.
				if (this.host.showErrors()) {
					BaseScreen.player.currentScreen.showMessage(error, 1);
				}
				this.finished = false;
				break;
			}

			// Checked after each completed instruction, so a cleared flag stops the script before
			// its next step.
			if (!this.runningFlag[0]) {
				this.finished = false;
				break;
			}
		}

		if (MainMidlet.instance.debug) {
			MainMidlet.log("VS2 " + this.scriptName + " " + (System.currentTimeMillis() - startTime) + " ms" + " "
					+ this.finished);
		}
	}

	private int getIntReg(int i) {
		return this.state.intRegs[i];
	}

	private void setIntReg(int i, int v) {
		this.state.intRegs[i] = v;
	}

	private String getStrReg(int i) {
		return this.state.strRegs[i];
	}

	/**
	 * Every string written through this accessor passes through StringUtil.normalize; the native
	 * dispatchers and event methods that write state.strRegs directly skip it.
	 */
	private void setStrReg(int i, String v) {
		this.state.strRegs[i] = StringUtil.normalize(v);
	}

	private JsonObject getObjReg(int i) {
		return this.state.objRegs[i];
	}

	private void setObjReg(int i, JsonObject v) {
		this.state.objRegs[i] = v;
	}

	/**
	 * Puts pc on the last instruction; because execute increments pc after every opcode, the loop
	 * condition then fails, e.g. with 10 instructions pc becomes 9, then 10, and run stops.
	 */
	public final void jumpToEnd() {
		this.state.pc = this.codeOffsets.length - 1;
	}

	// Execute a single bytecode instruction given decoded opcode and operands
	private void execute(int[] ops) {
		try {
			// ops[1] onward are mostly register indices, but opcodes 15 and 53 carry a literal
			// value, 21 to 24 and 55/56 carry pool indices, and 33 to 39, 41, 52 and 82 carry
			// instruction indices.
			switch (ops[0]) {
				case 0 :
					this.jumpToEnd();
					break;
				case 1 :
					this.pushState();
					break;
				case 2 :
					this.popState();
					break;
				// Pops the saved state but keeps the current pc, so execution continues after this
				// instruction instead of resuming at the caller's call site.
				case 3 : {
					int pc = this.state.pc;
					this.popState();
					this.state.pc = pc;
					break;
				}
				// Binary arithmetic uses ops[1] as destination and ops[2], ops[3] as source
				// registers; overflow wraps as Java int arithmetic does.
				case 4 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) + this.getIntReg(ops[3]));
					break;
				case 5 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) - this.getIntReg(ops[3]));
					break;
				case 6 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) * this.getIntReg(ops[3]));
					break;
				// A zero divisor throws ArithmeticException, which run() logs before ending the
				// script.
				case 7 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) / this.getIntReg(ops[3]));
					break;
				case 8 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) % this.getIntReg(ops[3]));
					break;
				// Java uses only the low five bits of the shift count, so a count of 33 shifts by
				// 1.
				case 9 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) << this.getIntReg(ops[3]));
					break;
				case 10 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) >> this.getIntReg(ops[3]));
					break;
				case 11 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) & this.getIntReg(ops[3]));
					break;
				case 12 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) | this.getIntReg(ops[3]));
					break;
				case 13 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]) ^ this.getIntReg(ops[3]));
					break;
				case 14 :
					this.setIntReg(ops[1], ~this.getIntReg(ops[2]));
					break;
				// The second operand is the value itself, not a register index.
				case 15 :
					this.setIntReg(ops[1], ops[2]);
					break;
				case 16 :
					this.setStrReg(ops[1], this.constantStrings[ops[2]]);
					break;
				case 17 : {
					int saved = this.getIntReg(ops[1]);
					this.setIntReg(ops[1], this.getIntReg(ops[2]));
					this.setIntReg(ops[2], saved);
					break;
				}
				// Both writes go through setStrReg, so each swapped string is normalized again.
				case 18 : {
					String saved = this.getStrReg(ops[1]);
					this.setStrReg(ops[1], this.getStrReg(ops[2]));
					this.setStrReg(ops[2], saved);
					break;
				}
				case 19 :
					this.setIntReg(ops[1], this.getIntReg(ops[2]));
					break;
				case 20 :
					this.setStrReg(ops[1], this.getStrReg(ops[2]));
					break;
				case 21 :
					this.setIntReg(ops[1], this.intPool[ops[2]]);
					break;
				case 22 :
					this.intPool[ops[1]] = this.getIntReg(ops[2]);
					break;
				case 23 :
					this.setStrReg(ops[1], this.globalStrings[ops[2]]);
					break;
				case 24 :
					this.globalStrings[ops[1]] = this.getStrReg(ops[2]);
					break;
				// Opcodes 25 to 28 find a widget by the name in a string register; a missing
				// widget leaves the destination register unchanged and raises no error.
				case 25 : {
					Widget widget;
					if ((widget = this.host.findItem(this.getStrReg(ops[2]))) != null) {
						this.setIntReg(ops[1], widget.getIntProperty(this.getStrReg(ops[3])));
					}
					break;
				}
				case 26 : {
					Widget widget;
					if ((widget = this.host.findItem(this.getStrReg(ops[1]))) != null) {
						widget.setIntProperty(this.getStrReg(ops[2]), this.getIntReg(ops[3]));
						// a changed text or style is wrapped again at the next paint
						this.host.invalidateLayout();
					}
					break;
				}
				case 27 : {
					Widget widget;
					if ((widget = this.host.findItem(this.getStrReg(ops[2]))) != null) {
						this.setStrReg(ops[1], widget.getProperty(this.getStrReg(ops[3])));
					}
					break;
				}
				case 28 : {
					Widget widget;
					if ((widget = this.host.findItem(this.getStrReg(ops[1]))) != null) {
						widget.setProperty(this.getStrReg(ops[2]), this.getStrReg(ops[3]));
						// a changed text or style is wrapped again at the next paint
						this.host.invalidateLayout();
					}
					break;
				}
				// Opcodes 29 to 32 mirror 25 to 28 but find the widget by the index held in an int
				// register.
				case 29 : {
					Widget widget;
					if ((widget = this.host.findItemAt(this.getIntReg(ops[2]))) != null) {
						this.setIntReg(ops[1], widget.getIntProperty(this.getStrReg(ops[3])));
					}
					break;
				}
				case 30 : {
					Widget widget;
					if ((widget = this.host.findItemAt(this.getIntReg(ops[1]))) != null) {
						widget.setIntProperty(this.getStrReg(ops[2]), this.getIntReg(ops[3]));
						// a changed text or style is wrapped again at the next paint
						this.host.invalidateLayout();
					}
					break;
				}
				case 31 : {
					Widget widget;
					if ((widget = this.host.findItemAt(this.getIntReg(ops[2]))) != null) {
						this.setStrReg(ops[1], widget.getProperty(this.getStrReg(ops[3])));
					}
					break;
				}
				case 32 : {
					Widget widget;
					if ((widget = this.host.findItemAt(this.getIntReg(ops[1]))) != null) {
						widget.setProperty(this.getStrReg(ops[2]), this.getStrReg(ops[3]));
						// a changed text or style is wrapped again at the next paint
						this.host.invalidateLayout();
					}
					break;
				}
				// Compare-and-branch: ops[2] and ops[3] are compared and ops[1] is the target
				// instruction index.
				case 33 :
				case 34 :
				case 35 :
				case 36 :
				case 37 :
				case 38 : {
					int left = this.getIntReg(ops[2]);
					int right = this.getIntReg(ops[3]);
					boolean jump = false;
					switch (ops[0]) {
						case 33 :
							jump = left == right;
							break;
						case 34 :
							jump = left != right;
							break;
						case 35 :
							jump = left < right;
							break;
						case 36 :
							jump = left <= right;
							break;
						case 37 :
							jump = left > right;
							break;
						case 38 :
							jump = left >= right;
					}

					if (jump) {
						// pc is set one before the target because execute increments it
						// afterwards; a target of 12 sets 11 and the next fetch runs instruction
						// 12.
						this.state.pc = ops[1] - 1;
					}
					break;
				}
				case 39 :
					this.state.pc = ops[1] - 1;
					break;
				// Sleeps for the register's value in milliseconds; an interruption just ends the
				// sleep early.
				case 40 :
					try {
						Thread.sleep(this.getIntReg(ops[1]));
					} catch (Exception e) {
						;
					}
					break;
				// Call: the caller's state is pushed with pc on this instruction, so the return in
				// opcode 42 pops it and the final increment resumes right after the call.
				case 41 :
					this.pushState();
					this.state.pc = ops[1] - 1;
					break;
				case 42 :
					// return: keep the result registers across the pop; with no state to return to,
					// the script ends
					if (this.stateStack.empty()) {
						this.jumpToEnd();
						break;
					}
					try {
						int intResult = this.state.intRegs[0];
						String strResult = this.state.strRegs[0];
						JsonObject objResult = this.state.objRegs[0];
						this.popState();
						this.state.intRegs[0] = intResult;
						this.state.strRegs[0] = strResult;
						this.state.objRegs[0] = objResult;
					} catch (Exception e) {
						this.jumpToEnd();
					}
					break;
				// Native call with no object arguments: the name comes from a string register,
				// ops[2] and ops[3] are the first int and string argument registers.
				case 43 :
					this.dispatchCommand(this.getStrReg(ops[1]), ops[2], ops[3], 0);
					break;
				case 44 :
					this.setStrReg(ops[1], String.valueOf(this.getIntReg(ops[2])));
					break;
				case 45 :
					// Parses with radix 10; the third argument is passed to StringUtil.parseInt
					// unchanged.
					this.setIntReg(ops[1], StringUtil.parseInt(this.getStrReg(ops[2]), 10, 0));
					break;
				case 46 :
					// A null string register makes length() throw, which ends the run.
					this.setIntReg(ops[1], this.getStrReg(ops[2]).length());
					break;
				case 47 :
					// Stores the sign-bearing result of compareTo: negative, zero or positive.
					this.setIntReg(ops[1], this.getStrReg(ops[2]).compareTo(this.getStrReg(ops[3])));
					break;
				case 48 : {
					String source = this.getStrReg(ops[2]);
					int start = this.getIntReg(ops[3]);
					int length = this.getIntReg(ops[4]);
					String part;
					// A positive length takes that many characters, otherwise the rest; for
					// "abcdef" with start 2, length 3 gives "cde" and length 0 gives "cdef".
					if (length > 0) {
						part = source.substring(start, start + length);
					} else {
						part = source.substring(start);
					}

					this.setStrReg(ops[1], part);
					break;
				}
				case 49 :
					// Java concatenation renders a null operand as "null".
					this.setStrReg(ops[1], this.getStrReg(ops[2]) + this.getStrReg(ops[3]));
					break;
				case 50 :
					this.setStrReg(ops[1],
							StringUtil.replace(this.getStrReg(ops[2]), this.getStrReg(ops[3]), this.getStrReg(ops[4])));
					break;
				// Timed wait on the family's shared lock; the value is in milliseconds and 0 waits
				// until notified by stop or by an event dispatch.
				case 51 :
					synchronized (this.lock) {
						try {
							this.lock.wait(this.getIntReg(ops[1]));
						} catch (Exception e) {
							;
						}
					}
					break;
				case 52 : {
					// Spawns a child VM on a new thread from the target instruction; it shares
					// pools, host and running flag but starts with fresh registers.
					int target = ops[1];
					ScriptVm child;
					(child = new ScriptVm(this)).state.pc = target;
					(new Thread(child)).start();
					break;
				}
				case 53 :
					this.setIntReg(ops[1], ops[2]);
					break;
				case 54 :
					this.setStrReg(ops[1], StringUtil.trimText(this.getStrReg(ops[2])));
					break;
				case 55 :
					this.setObjReg(ops[1], this.objectPool[ops[2]]);
					break;
				case 56 :
					this.objectPool[ops[1]] = this.getObjReg(ops[2]);
					break;
				case 57 :
					this.setObjReg(ops[1], this.getObjReg(ops[2]));
					break;
				case 58 : {
					JsonObject saved = this.getObjReg(ops[1]);
					this.setObjReg(ops[1], this.getObjReg(ops[2]));
					this.setObjReg(ops[2], saved);
					break;
				}
				case 59 :
					// Identity comparison with 0 meaning same object and -1 otherwise, unlike
					// opcode 63 which uses 1 for true.
					this.setIntReg(ops[1], this.getObjReg(ops[2]) == this.getObjReg(ops[3]) ? 0 : -1);
					break;
				case 60 :
					this.setIntReg(ops[1], this.getObjReg(ops[2]).size());
					break;
				case 61 :
					this.setStrReg(ops[1], this.getObjReg(ops[2]).toString());
					break;
				case 62 :
					// Builds a new JsonObject by parsing the text in the string register.
					this.setObjReg(ops[1], new JsonObject(this.getStrReg(ops[2])));
					break;
				case 63 :
					this.setIntReg(ops[1], this.getObjReg(ops[2]).hasKey(this.getStrReg(ops[3])) ? 1 : 0);
					break;
				// Get by key: ops[1] to ops[3] are the string, int and object destinations, ops[4]
				// the object and ops[5] the key; a missing key is logged and ends the run.
				case 64 : {
					JsonObject object = this.getObjReg(ops[4]);
					String key = this.getStrReg(ops[5]);
					Object[] entry;
					if ((entry = object.getEntryByKey(key)) == null) {
						String message;
						MainMidlet.log(message = "AGKNull: K=" + key + " A=" + object.toString());
						throw new Exception(message);
					}
					// With storeAll true the register for the value's runtime type is written
					// using its index as given, without checking its sign.
					this.storeValue(ops[1], ops[2], ops[3], entry[1], true);
					break;
				}
				case 65 : {
					JsonObject object = this.getObjReg(ops[1]);
					String key = this.getStrReg(ops[2]);
					int strIdx = ops[3];
					int intIdx = ops[4];
					int objIdx = ops[5];
					// The first non-negative index among string, int and object chooses the source
					// register; when all three are negative the object is left unchanged.
					if (strIdx >= 0) {
						object.put(key, this.getStrReg(strIdx));
					} else if (intIdx >= 0) {
						object.put(key, new Integer(this.getIntReg(intIdx)));
					} else if (objIdx >= 0) {
						object.put(key, this.getObjReg(objIdx));
					}
					break;
				}
				// Get by index from the object in ops[5] at the index held in ops[6]; entries are
				// arrays whose slot 0 is the key and slot 1 the value.
				case 66 : {
					JsonObject object = this.getObjReg(ops[5]);
					int index = this.getIntReg(ops[6]);
					Object[] entry;
					if ((entry = object.getEntry(index)) == null) {
						String message;
						MainMidlet.log(message = "AGINull: I=" + index + " A=" + object.toString());
						throw new Exception(message);
					}
					boolean storeAll = true;
					// When ops[4] is a register, the entry must have a key, which goes there; the
					// value is then stored only into destinations with non-negative indices.
					if (ops[4] >= 0) {
						if (entry[0] == null) {
							String message;
							MainMidlet.log(message = "AGIKNull: I=" + index + " A=" + object.toString());
							throw new Exception(message);
						}

						this.setStrReg(ops[4], (String) entry[0]);
						storeAll = false;
					}

					this.storeValue(ops[1], ops[2], ops[3], entry[1], storeAll);
					break;
				}
				case 67 : {
					JsonObject object = this.getObjReg(ops[1]);
					int index = this.getIntReg(ops[2]);
					int strIdx = ops[3];
					int intIdx = ops[4];
					int objIdx = ops[5];
					if (strIdx >= 0) {
						object.setAt(index, this.getStrReg(strIdx));
					} else if (intIdx >= 0) {
						object.setAt(index, new Integer(this.getIntReg(intIdx)));
					} else if (objIdx >= 0) {
						object.setAt(index, this.getObjReg(objIdx));
					}
					break;
				}
				case 68 :
					this.getObjReg(ops[1]).removeAt(this.getIntReg(ops[2]));
					break;
				case 69 :
					this.getObjReg(ops[1]).removeKey(this.getStrReg(ops[2]));
					break;
				case 70 : {
					JsonObject object = this.getObjReg(ops[1]);
					int strIdx = ops[2];
					int intIdx = ops[3];
					int objIdx = ops[4];
					if (strIdx >= 0) {
						object.add(this.getStrReg(strIdx));
					} else if (intIdx >= 0) {
						object.add(new Integer(this.getIntReg(intIdx)));
					} else if (objIdx >= 0) {
						object.add(this.getObjReg(objIdx));
					}
					break;
				}
				case 71 : {
					JsonObject object = this.getObjReg(ops[1]);
					int index = this.getIntReg(ops[2]);
					int strIdx = ops[3];
					int intIdx = ops[4];
					int objIdx = ops[5];
					// A negative insertion index is ignored without error.
					if (index >= 0) {
						if (strIdx >= 0) {
							object.insert(index, this.getStrReg(strIdx));
						} else if (intIdx >= 0) {
							object.insert(index, new Integer(this.getIntReg(intIdx)));
						} else if (objIdx >= 0) {
							object.insert(index, this.getObjReg(objIdx));
						}
					}
					break;
				}
				case 72 : {
					JsonObject object = this.getObjReg(ops[2]);
					String key = this.getStrReg(ops[3]);
					// The entry may be null for a missing key; typeCode receives it as is.
					this.setIntReg(ops[1], JsonObject.typeCode(object.getEntryByKey(key)));
					break;
				}
				case 73 : {
					JsonObject object = this.getObjReg(ops[2]);
					int index = this.getIntReg(ops[3]);
					this.setIntReg(ops[1], JsonObject.typeCode(object.getEntry(index)));
					break;
				}
				// The monitor is the String object itself, so a notify from opcode 75 wakes this
				// wait only when both registers hold the same instance, not merely equal text.
				case 74 : {
					int timeout = this.getIntReg(ops[1]);
					String monitor;
					if ((monitor = this.getStrReg(ops[2])) != null) {
						synchronized (monitor) {
							try {
								monitor.wait(timeout);
							} catch (Exception e) {
								;
							}
						}
					}
					break;
				}
				case 75 : {
					String monitor;
					if ((monitor = this.getStrReg(ops[1])) != null) {
						synchronized (monitor) {
							monitor.notifyAll();
						}
					}
					break;
				}
				case 76 : {
					JsonObject object = this.getObjReg(ops[2]);
					int index = this.getIntReg(ops[3]);
					Object[] entry;
					if ((entry = object.getEntry(index)) == null) {
						String message;
						MainMidlet.log(message = "AHKINull: I=" + index + " A=" + object.toString());
						throw new Exception(message);
					}
					// 1 when the entry at that index has a key, 0 when it has none; a missing
					// entry ends the run.
					this.setIntReg(ops[1], entry[0] != null ? 1 : 0);
					break;
				}
				case 77 :
					this.pushState();
					// Indirect call: like opcode 41 but the target instruction index comes from an
					// int register.
					this.state.pc = this.getIntReg(ops[1]) - 1;
					break;
				case 78 :
					// Arguments map to regionMatches as: ignore case when register ops[4] is 1,
					// this-offset ops[5], other string ops[3], other offset ops[6], length ops[7].
					this.setIntReg(ops[1], this.getStrReg(ops[2]).regionMatches(this.getIntReg(ops[4]) == 1,
							this.getIntReg(ops[5]), this.getStrReg(ops[3]), this.getIntReg(ops[6]),
							this.getIntReg(ops[7])) ? 1 : 0);
					break;
				case 79 :
					// Register ops[5] set to 1 selects StringUtil.indexOf; otherwise
					// String.indexOf searches from the start index in ops[4].
					if (this.getIntReg(ops[5]) == 1) {
						this.setIntReg(ops[1],
								StringUtil.indexOf(this.getStrReg(ops[2]), this.getStrReg(ops[3]), this.getIntReg(ops[4])));
					} else {
						this.setIntReg(ops[1],
								this.getStrReg(ops[2]).indexOf(this.getStrReg(ops[3]), this.getIntReg(ops[4])));
					}
					break;
				case 80 :
					if (this.getIntReg(ops[3]) == 1) {
						this.setStrReg(ops[1], this.getStrReg(ops[2]).toUpperCase());
					} else {
						this.setStrReg(ops[1], this.getStrReg(ops[2]).toLowerCase());
					}
					break;
				case 81 :
					// Same as opcode 43 but with ops[4] as the first object argument register.
					this.dispatchCommand(this.getStrReg(ops[1]), ops[2], ops[3], ops[4]);
					break;
				case 82 : {
					int target = ops[1];
					String argument = this.getStrReg(ops[2]);
					ScriptVm child;
					(child = new ScriptVm(this)).state.pc = target;
					// The argument is written straight into the child's register 0, bypassing
					// normalize.
					child.state.strRegs[0] = argument;
					(new Thread(child)).start();
					break;
				}
				// Unknown opcodes do nothing but still advance pc.
				default :
					break;
			}

			// Runs after every instruction including jumps and calls, which is why jump targets
			// are stored as target minus one.
			++this.state.pc;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Store a value at the register indices for its runtime type
	private void storeValue(int strIdx, int intIdx, int objIdx, Object value, boolean storeAll) {
		// The runtime type of the value picks the register file; a null value or any other type
		// stores nothing, and without storeAll a negative index skips the store.
		if (value instanceof String) {
			if (strIdx >= 0 || storeAll) {
				this.setStrReg(strIdx, (String) value);
			}
		} else if (value instanceof Integer) {
			if (intIdx >= 0 || storeAll) {
				this.setIntReg(intIdx, ((Integer) value).intValue());
			}
		} else if (value instanceof JsonObject && (objIdx >= 0 || storeAll)) {
			this.setObjReg(objIdx, (JsonObject) value);
		}

	}

	/**
	 * Maps the directional and fire game actions to fixed negative codes; any other action yields
	 * 0.
	 */
	private static int toKeyCode(int gameAction) {
		switch (gameAction) {
			case Canvas.UP :
				return -1;
			case Canvas.LEFT :
				return -3;
			case Canvas.RIGHT :
				return -4;
			case Canvas.DOWN :
				return -2;
			case Canvas.FIRE :
				return -5;
			default :
				return 0;
		}
	}

	public final boolean dispatchKey(int keyCode, int gameAction, String text) {
		if (this.keyHandlerPc >= 0) {
			this.keyHandler.jumpToEnd();
			this.keyHandler.state.pc = this.keyHandlerPc;
			int mapped = toKeyCode(gameAction);
			// A mapped game action wins; a raw positive key code is kept only when no mapping
			// applies, so a key with action FIRE gives -5 while an unmapped key 49 gives 49.
			this.keyHandler.state.intRegs[0] = keyCode > 0 && mapped == 0 ? keyCode : mapped;
			this.keyHandler.state.intRegs[1] = gameAction;
			this.keyHandler.state.strRegs[0] = text;
			// The handler runs synchronously on the caller's thread before this method returns.
			this.keyHandler.run();
			synchronized (this.lock) {
				this.lock.notifyAll();
			}

			// The event counts as consumed when the handler did not finish normally or left a
			// non-zero value in int register 0.
			return !this.keyHandler.finished || this.keyHandler.state.intRegs[0] != 0;
		} else {
			return false;
		}
	}

	/**
	 * x, y, type, id and sizePct go into int registers 0 to 4; the result follows the same
	 * convention as dispatchKey.
	 */
	public final boolean dispatchTouch(int x, int y, int type, int id, int sizePct) {
		if (this.touchHandlerPc >= 0) {
			this.touchHandler.jumpToEnd();
			this.touchHandler.state.pc = this.touchHandlerPc;
			this.touchHandler.state.intRegs[0] = x;
			this.touchHandler.state.intRegs[1] = y;
			this.touchHandler.state.intRegs[2] = type;
			this.touchHandler.state.intRegs[3] = id;
			this.touchHandler.state.intRegs[4] = sizePct;
			this.touchHandler.run();
			synchronized (this.lock) {
				this.lock.notifyAll();
			}

			return !this.touchHandler.finished || this.touchHandler.state.intRegs[0] != 0;
		} else {
			return false;
		}
	}

	/**
	 * Looks up the widget's normalized name first and falls back to the entry stored under the
	 * empty name, which acts as a catch-all handler for the table.
	 */
	private static boolean fireItemEvent(ItemHandlers handlers, Object lock, BaseScreen host, Widget widget) {
		if (handlers != null && handlers.handler != null && widget != null) {
			Integer entry;
			if ((entry = (Integer) handlers.handlers.get(StringUtil.normalize(widget.name))) == null) {
				entry = (Integer) handlers.handlers.get("");
			}

			if (entry == null) {
				return false;
			} else {
				int pc;
				if ((pc = entry.intValue()) >= 0) {
					handlers.handler.jumpToEnd();
					handlers.handler.state.pc = pc;
					handlers.handler.state.strRegs[0] = widget.name;
					// Register 0 gets the widget's position in host.items, -1 if it is no longer
					// listed.
					handlers.handler.state.intRegs[0] = host.items.indexOf(widget);
					handlers.handler.run();
					synchronized (lock) {
						lock.notifyAll();
					}

					return !handlers.handler.finished || handlers.handler.state.intRegs[0] != 0;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	public final boolean fireItemClick(Widget widget) {
		return fireItemEvent(this.itemClickTable, this.lock, this.host, widget);
	}

	public final boolean fireItemFocused(Widget widget) {
		return fireItemEvent(this.focusTable, this.lock, this.host, widget);
	}

	public final boolean fireItemUnfocused(Widget widget) {
		return fireItemEvent(this.unfocusTable, this.lock, this.host, widget);
	}

	public final boolean fireItemStateChanged(Widget widget) {
		return fireItemEvent(this.stateTable, this.lock, this.host, widget);
	}

	public final boolean fireItemInputFinished(Widget widget) {
		return fireItemEvent(this.inputTable, this.lock, this.host, widget);
	}

	// Item event by its view.onItem* code: 2 item, 3 focused, 4 unfocused, 5 state changed, 10 input finished
	public final boolean fireItem(int event, Widget widget) {
		return fireItemEvent(event == 2 ? this.itemClickTable : event == 3 ? this.focusTable
				: event == 4 ? this.unfocusTable : event == 5 ? this.stateTable : this.inputTable, this.lock, this.host, widget);
	}

	/**
	 * A negative pc skips the run; dispatchView creates the handler VM whenever it stores a
	 * non-negative pc, so vm is set when the run happens.
	 */
	private static void invokeHandler(ScriptVm vm, int pc) {
		if (pc >= 0) {
			vm.jumpToEnd();
			vm.state.pc = pc;
			vm.run();
		}
	}

	public final void fireShowMenu() {
		invokeHandler(this.menuHandler, this.menuHandlerPc);
	}

	public void fireImagesLoaded() {
		invokeHandler(this.imagesLoadedHandler, this.imagesLoadedPc);
	}

	public final void firePush(String header) {
		int pc = this.pushHandlerPc;
		ScriptVm handler = this.pushHandler;
		// Both the pc and the handler are copied to locals first and both are checked before the
		// header is passed in string register 0.
		if (pc >= 0 && handler != null) {
			handler.jumpToEnd();
			handler.state.pc = pc;
			handler.state.strRegs[0] = header;
			handler.run();
		}

	}

	public final void paint(Graphics g) {
		// Kept on this VM too, so graphics.* native calls from the main script draw on the last
		// Graphics passed to paint.
		this.graphics = g;
		int pc;
		if ((pc = this.paintHandlerPc) >= 0) {
			this.paintHandler.graphics = g;
			this.paintHandler.jumpToEnd();
			this.paintHandler.state.pc = pc;
			this.paintHandler.run();
		}

	}

	public final void replyRequest(Reply reply, String result) {
		// A callback pc of -1 marks a blocking view.sendRequest: the result lands in string
		// register 0 and the thread waiting on the reply is woken; otherwise the callback VM runs
		// with the result in register 0 and reply.data in register 1.
		if (reply.callbackPc == -1) {
			this.state.strRegs[0] = result;
			synchronized (reply) {
				reply.notifyAll();
			}
		} else {
			reply.callback.jumpToEnd();
			reply.callback.state.pc = reply.callbackPc;
			reply.callback.state.strRegs[0] = result;
			reply.callback.state.strRegs[1] = reply.data;
			reply.callback.run();
		}
	}

	/**
	 * The leave handler runs through runBatch, so it is bounded by time and ignores the running
	 * flag, and it is one-shot: both pc and handler are cleared and the host registration removed
	 * afterwards.
	 */
	public final void fireLeave() {
		int pc;
		if ((pc = this.leaveHandlerPc) >= 0) {
			this.leaveHandler.jumpToEnd();
			this.leaveHandler.state.pc = pc;
			this.leaveHandler.runBatch();
			this.leaveHandlerPc = -1;
			this.leaveHandler = null;
			this.host.setHandler((byte) 8, null);
		}

	}

	public void commandAction(Command command, Displayable displayable) {
		// A MenuCommand of kind 4 means the progress box was dismissed, so the progress handler
		// runs instead of the message box handler.
		if (command instanceof MenuCommand && ((MenuCommand) command).kind == 4) {
			this.dismissProgress();
		} else {
			if (this.msgBoxHandlerPc >= 0) {
				this.msgBoxHandler.jumpToEnd();
				this.msgBoxHandler.state.pc = this.msgBoxHandlerPc;
				// The command's priority goes into int register 0; a String payload, when present,
				// goes into string register 0.
				this.msgBoxHandler.state.intRegs[0] = command.getPriority();
				if (command instanceof MenuCommand && ((MenuCommand) command).payload instanceof String) {
					this.msgBoxHandler.state.strRegs[0] = (String) ((MenuCommand) command).payload;
				}

				this.msgBoxHandler.run();
				// The message box handler is one-shot and is cleared after it runs; the notify
				// then wakes a script waiting in opcode 51.
				this.msgBoxHandler = null;
				this.msgBoxHandlerPc = -1;
				synchronized (this.lock) {
					this.lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Runs the progress handler once and clears it, so a second dismissal does nothing.
	 */
	public final void dismissProgress() {
		if (this.progressHandlerPc >= 0) {
			this.progressHandler.jumpToEnd();
			this.progressHandler.state.pc = this.progressHandlerPc;
			this.progressHandler.run();
			this.progressHandler = null;
			this.progressHandlerPc = -1;
			synchronized (this.lock) {
				this.lock.notifyAll();
			}
		}

	}

	/**
	 * intOfs, strOfs and objOfs are the first register of each argument block; a name matching no
	 * prefix is ignored.
	 */
	private void dispatchCommand(String name, int intOfs, int strOfs, int objOfs) {
		if (StringUtil.startsWith(name, "view.")) {
			this.dispatchView(name, intOfs, strOfs, objOfs);
		} else if (StringUtil.startsWith(name, "graphics.")) {
			this.dispatchGraphics(name, intOfs, strOfs);
		} else if (StringUtil.startsWith(name, "phone.")) {
			this.dispatchPhone(name, intOfs, strOfs);
		} else if (StringUtil.startsWith(name, "db.")) {
			this.dispatchDb(name, strOfs);
		} else if (StringUtil.startsWith(name, "contact.")) {
			this.dispatchContact(name, intOfs, strOfs, objOfs);
		} else if (StringUtil.startsWith(name, "file.")) {
			this.dispatchFile(name, intOfs, strOfs);
		} else if (StringUtil.startsWith(name, "time.")) {
			this.dispatchTime(name);
		} else if (StringUtil.startsWith(name, "friend.")) {
			this.dispatchFriend(name, intOfs, strOfs, objOfs);
		} else if (StringUtil.startsWith(name, "browser.")) {
			this.dispatchBrowser(name, intOfs, strOfs);
		} else if (StringUtil.startsWith(name, "util.")) {
			this.dispatchUtil(name, intOfs, strOfs, objOfs);
		} else if (StringUtil.startsWith(name, "history.")) {
			this.dispatchHistory(name, intOfs);
		} else if (StringUtil.startsWith(name, "photo.")) {
			this.dispatchPhoto(name, intOfs, strOfs);
		} else if (StringUtil.startsWith(name, "user.")) {
			this.dispatchUser(name, intOfs, strOfs);
		}

	}

	private void dispatchFile(String name, int intOfs, int strOfs) {
		if (StringUtil.isEqual("file.selectOne", name)) {
			// Accepted types arrive as one comma-separated string; the int arguments are the
			// callback pc and an option value.
			String[] types = StringUtil.split(StringUtil.normalize(this.state.strRegs[strOfs]), ",");
			int callbackPc = this.state.intRegs[intOfs];
			int option = this.state.intRegs[intOfs + 1];
			FileTransfer.createBatch(((DocumentScreen) this.host).controller, new ScriptVm(this), callbackPc, types,
					option);
		} else if (StringUtil.isEqual("file.uploadOne", name)) {
			name = this.state.strRegs[strOfs];
			String target = this.state.strRegs[strOfs + 1];
			int callbackPc = this.state.intRegs[intOfs];
			FileTransfer.create(((DocumentScreen) this.host).controller, name, target, new ScriptVm(this), callbackPc);
		} else if (StringUtil.isEqual("file.downloadOne", name)) {
			name = this.state.strRegs[strOfs];
			String target = this.state.strRegs[strOfs + 1];
			int callbackPc = this.state.intRegs[intOfs];
			FileTransfer.createWithFlag(((DocumentScreen) this.host).controller, name, target, new ScriptVm(this),
					callbackPc, false);
		} else if (StringUtil.isEqual("file.downloadOneEx", name)) {
			name = this.state.strRegs[strOfs];
			String target = this.state.strRegs[strOfs + 1];
			int callbackPc = this.state.intRegs[intOfs];
			FileTransfer.createWithFlag(((DocumentScreen) this.host).controller, name, target, new ScriptVm(this),
					callbackPc, true);
		} else if (StringUtil.isEqual("file.run", name)) {
			name = this.state.strRegs[strOfs];
			int callbackPc = this.state.intRegs[intOfs];
			// status stays 0 when InvocationBridge.invoke succeeds and becomes 1 when it throws;
			// the callback receives a JSON text with path and status in string register 0 and runs
			// synchronously.
			int status = 0;
			try {
				InvocationBridge.invoke(name);
			} catch (Exception e) {
				MainMidlet.log("V.F.R: " + name + " " + e);
				status = 1;
			}

			JsonObject result;
			(result = new JsonObject()).put("path", name);
			result.put("status", new Integer(status));

			ScriptVm callback;
			(callback = new ScriptVm(this)).jumpToEnd();
			callback.state.pc = callbackPc;
			callback.state.strRegs[0] = result.toString();
			callback.run();
		}
	}

	private void dispatchDb(String name, int strOfs) {
		String value;
		if (StringUtil.isEqual("db.save", name)) {
			name = this.state.strRegs[strOfs];
			value = this.state.strRegs[strOfs + 1];
			// Each key is combined with scriptName so every page keeps its own values; load
			// results return in string register 0.
			DbStore.save(StringUtil.combine(name, this.scriptName), value);
		} else if (StringUtil.isEqual("db.load", name)) {
			name = this.state.strRegs[strOfs];
			value = DbStore.load(StringUtil.combine(name, this.scriptName));
			this.state.strRegs[0] = value;
		} else if (StringUtil.isEqual("db.clear", name)) {
			name = this.state.strRegs[strOfs];
			DbStore.clear(StringUtil.combine(name, this.scriptName));
		} else if (StringUtil.isEqual("db.memSave", name)) {
			name = this.state.strRegs[strOfs];
			value = this.state.strRegs[strOfs + 1];
			DbStore.memSave(StringUtil.combine(name, this.scriptName), value);
		} else if (StringUtil.isEqual("db.memLoad", name)) {
			name = this.state.strRegs[strOfs];
			value = DbStore.memLoad(StringUtil.combine(name, this.scriptName));
			this.state.strRegs[0] = value;
		} else if (StringUtil.isEqual("db.memClear", name)) {
			name = this.state.strRegs[strOfs];
			DbStore.memClear(StringUtil.combine(name, this.scriptName));
		}

	}

	private void dispatchPhone(String name, int intOfs, int strOfs) {
		if (StringUtil.isEqual("phone.vibrate", name)) {
			int duration = this.state.intRegs[intOfs];
			MainMidlet.instance.playMedia(duration, false, MainMidlet.vibrateDefault, false, null);
		} else if (StringUtil.isEqual("phone.beep", name)) {
			MainMidlet.instance.playMedia(0, false, false, false, "/misc/beep.amr");
		} else if (StringUtil.isEqual("phone.sendSMS", name)
				|| StringUtil.isEqual("phone.sendSMSByArray", name)) {
			// Argument layout: strings are recipients, message and signature; ints are the no-edit
			// flag, the callback pc and the silent flag.
			String recipients = this.state.strRegs[strOfs];
			String message = this.state.strRegs[strOfs + 1];
			boolean noEdit = this.state.intRegs[intOfs] != 0;
			String signature = this.state.strRegs[strOfs + 2];
			int callbackPc = this.state.intRegs[intOfs + 1];
			boolean silent = this.state.intRegs[intOfs + 2] != 0;
			new SmsSender().configure(new ScriptVm(this), recipients, message, noEdit, signature, callbackPc,
					StringUtil.isEqual("phone.sendSMSByArray", name), silent);
		} else if (StringUtil.isEqual("phone.uploadImage", name)) {
			String imageId = this.state.strRegs[strOfs];
			int callbackPc = this.state.intRegs[intOfs];
			DataLoader.uploadImage(((DocumentScreen) this.host).controller, new ScriptVm(this), callbackPc, imageId);
		} else if (StringUtil.isEqual("phone.getInfo", name)
				|| StringUtil.isEqual("phone.getInfoByArray", name)) {
			int callbackPc = this.state.intRegs[intOfs];
			String infoType = this.state.strRegs[strOfs];
			JsonObject info = new JsonObject();
			// Cell data is collected only when MainMidlet.deviceInfo is null, taking the first
			// non-empty of several system properties for the cell id; any exception leaves the
			// fields gathered so far.
			if (StringUtil.isEqual(infoType, "cell")) {
				info.put("type", "cell");

				try {
					if (MainMidlet.deviceInfo == null) {
						info.put("cellid",
								StringUtil.firstNonEmpty(new String[]{MainMidlet.getProperty("CellID"),
										MainMidlet.getProperty("Cell-ID"),
										MainMidlet.getProperty("com.sonyericsson.net.cellid"),
										MainMidlet.getProperty("com.nokia.mid.cellid")}));
						info.put("lac", MainMidlet.getProperty("com.sonyericsson.net.lac"));
						info.put("cmnc", MainMidlet.getProperty("com.sonyericsson.net.cmnc"));
						info.put("cmcc", MainMidlet.getProperty("com.sonyericsson.net.cmcc"));
						info.put("imsi", MainMidlet.imsi);
						info.put("signal", "");
					}
				} catch (Exception e) {
					;
				}
			} else if (StringUtil.isEqual(infoType, "gps")) {
				// GPS fields are all returned empty.
				info.put("type", "gps");
				info.put("latitude", "");
				info.put("longitude", "");
				info.put("altitude", "");
				info.put("direction", "");
				info.put("speed", "");
				if (MainMidlet.deviceInfo != null) {
					;
				}
			} else if (StringUtil.isEqual(infoType, "phone")) {
				info.put("type", "phone");

				try {
					info.put("screenWidth", String.valueOf(PlayerState.screenWidth));
					info.put("screenHeight", String.valueOf(PlayerState.screenHeight));
					info.put("alphaLevels",
							String.valueOf(MainMidlet.instance.display.numAlphaLevels()));
					info.put("totalHeap", String.valueOf(IoUtil.runtime.totalMemory()));
					info.put("freeHeap", String.valueOf(MainMidlet.instance.freeHeap));
					info.put("batteryLevel",
							MainMidlet.deviceInfo != null
									? String.valueOf(MainMidlet.deviceInfo.getBatteryLevel())
									: StringUtil.firstNonEmpty(new String[]{MainMidlet.getProperty("batterylevel"),
											MainMidlet.getProperty("com.nokia.mid.batterylevel")}));
					info.put("imei", MainMidlet.imei);
				} catch (Exception e) {
					;
				}
			}

			// An unknown info type still reaches the callback with an empty object; the ByArray
			// variant passes the object itself, the other its JSON text.
			ScriptVm callback;
			(callback = new ScriptVm(this)).jumpToEnd();
			callback.state.pc = callbackPc;
			if (StringUtil.isEqual("phone.getInfoByArray", name)) {
				callback.state.objRegs[0] = info;
			} else {
				callback.state.strRegs[0] = info.toString();
			}

			callback.run();
		} else if (StringUtil.isEqual("phone.getClientCaps", name)) {
			int request;
			// Only request 0 is answered; any other value leaves int register 0 as it was.
			if ((request = this.state.intRegs[intOfs]) == 0) {
				this.state.intRegs[0] = request == 0 ? MainMidlet.clientCaps : 0;
			}
		} else if (StringUtil.isEqual("phone.getClientVersion", name)) {
			this.state.strRegs[0] = Strings.clientVersion;
		} else if (StringUtil.isEqual("phone.getClientLang", name)) {
			this.state.strRegs[0] = StringUtil.clientLanguage;
		} else if (StringUtil.isEqual("phone.getClientType", name)) {
			this.state.strRegs[0] = JsonObject
					.stringValue(MainMidlet.instance.clientInfo.getEntryByKey("ClientType"));
		} else if (StringUtil.isEqual("phone.getUAByArray", name)) {
			this.state.objRegs[0] = MainMidlet.instance.clientInfo;
		}

	}

	private void dispatchGraphics(String name, int intOfs, int strOfs) {
		Graphics g;
		if ((g = this.graphics) != null) {
			// Script coordinates are shifted down by one line height plus a pixel and the shift is
			// undone at the end, so with a line height of 14 a script y of 0 lands at 15.
			int offsetY = BaseScreen.lineHeight() + 1;
			g.translate(0, offsetY);
			if (StringUtil.isEqual("graphics.setColor", name)) {
				g.setColor(this.state.intRegs[intOfs]);
			} else if (StringUtil.isEqual("graphics.drawRect", name)) {
				g.drawRect(this.state.intRegs[intOfs], this.state.intRegs[intOfs + 1], this.state.intRegs[intOfs + 2],
						this.state.intRegs[intOfs + 3]);
			} else if (StringUtil.isEqual("graphics.fillRect", name)) {
				g.fillRect(this.state.intRegs[intOfs], this.state.intRegs[intOfs + 1], this.state.intRegs[intOfs + 2],
						this.state.intRegs[intOfs + 3]);
			} else if (StringUtil.isEqual("graphics.drawLine", name)) {
				g.drawLine(this.state.intRegs[intOfs], this.state.intRegs[intOfs + 1], this.state.intRegs[intOfs + 2],
						this.state.intRegs[intOfs + 3]);
			} else {
				Widget w;
				Image i;
				// Draws only when the named item is an ImageItem with a loaded image; anchor 0 is
				// treated as top-left by MIDP.
				if (StringUtil.isEqual("graphics.drawImage", name) && (w = this.host
						.findItem(this.state.strRegs[strOfs])) instanceof ImageItem && (i = ((ImageItem) w).image) != null) {
					g.drawImage(i, this.state.intRegs[intOfs], this.state.intRegs[intOfs + 1], 0);
				}
			}

			g.translate(0, -offsetY);
		}
	}

	private void registerItemHandler(int idxReg, int handlerReg, ItemHandlers handlers, byte eventType) {
		// The pc comes from the int argument and the item name from the string argument,
		// normalized to match the lookup in fireItemEvent.
		int pc = this.state.intRegs[idxReg];
		String itemId = StringUtil.normalize(this.state.strRegs[handlerReg]);
		if (pc >= 0) {
			handlers.handlers.put(itemId, new Integer(pc));
			// One handler VM serves every item in the table and is created on the first
			// registration.
			if (handlers.handler == null) {
				handlers.handler = new ScriptVm(this);
			}

			this.host.setItemHandler(eventType, this, itemId);
		} else {
			// A negative pc removes the item; the handler VM and the host registration are dropped
			// only once the table is empty.
			handlers.handlers.remove(itemId);
			if (!handlers.handlers.isEmpty()) {
				return;
			}

			handlers.handler = null;
			this.host.setItemHandler(eventType, null, itemId);
		}

	}

	private void dispatchTime(String name) {
		if (StringUtil.isEqual("time.curTimeSec", name)) {
			// Seconds since the epoch, cast to int.
			this.state.intRegs[0] = (int) (System.currentTimeMillis() / 1000L);
		}
	}

	private void dispatchView(String name, int intOfs, int strOfs, int objOfs) {
		try {
			if (StringUtil.isEqual("view.prepare", name)) {
				this.host.prepare();
			} else if (StringUtil.isEqual("view.enablePrepare", name)) {
				// enablePrepare, enableAutoRepaint and disableAutoRepaint all end in
				// host.setEnabled with different values.
				this.host.setEnabled(this.state.intRegs[intOfs] != 0);
			} else if (StringUtil.isEqual("view.enableAutoRepaint", name)) {
				this.host.setEnabled(true);
			} else if (StringUtil.isEqual("view.disableAutoRepaint", name)) {
				this.host.setEnabled(false);
			} else if (StringUtil.isEqual("view.showMsgBox", name)) {
				// Arguments: callback pc, message, button count, then one label per button in the
				// string registers after the message, e.g. two buttons use strOfs+1 and strOfs+2;
				// a new handler VM replaces any earlier one.
				this.msgBoxHandlerPc = this.state.intRegs[intOfs];
				this.msgBoxHandler = new ScriptVm(this);
				String message = StringUtil.normalize(this.state.strRegs[strOfs]);
				int buttonCount = this.state.intRegs[intOfs + 1];
				Vector commands = new Vector();

				for (int i = 0; i < buttonCount; ++i) {
					String label = StringUtil.normalize(this.state.strRegs[strOfs + 1 + i]);
					commands.addElement(new MenuCommand(0, label, Command.SCREEN, i, this).withLabel(label));
				}

				this.host.beginMessageBox();
				this.host.showMessageBox(message, this, commands, 0);
				// String register 0 is cleared right away; the button choice arrives later through
				// commandAction on the handler VM.
				this.state.strRegs[0] = "";
			} else if (StringUtil.isEqual("view.showMsgBoxEx", name)) {
				this.msgBoxHandlerPc = this.state.intRegs[intOfs];
				this.msgBoxHandler = new ScriptVm(this);
				String message = StringUtil.normalize(this.state.strRegs[strOfs]);
				// Buttons come as a JSON object whose entry keys become command payloads and whose
				// values become labels.
				JsonObject buttons = new JsonObject(this.state.strRegs[strOfs + 1]);
				Vector commands = new Vector();

				for (int i = 0; i < buttons.size(); ++i) {
					Object[] entry;
					String key = StringUtil.normalize(JsonObject.keyOf(entry = buttons.getEntry(i)));
					String label = StringUtil.normalize(JsonObject.stringValue(entry));
					commands.addElement(new MenuCommand(0, label, Command.SCREEN, i, key).withLabel(label));
				}

				this.host.beginMessageBox();
				this.host.showMessageBox(message, this, commands, 0);
				this.state.strRegs[0] = "";
			} else if (StringUtil.isEqual("view.showProgressMsgBox", name)) {
				this.progressHandlerPc = this.state.intRegs[intOfs];
				this.progressHandler = new ScriptVm(this);
				String message = StringUtil.normalize(this.state.strRegs[strOfs]);
				// A non-zero second int argument shows the progress as a dialog; when the host has
				// a dialog it is pointed at this VM so its commands reach commandAction.
				boolean asDialog = this.state.intRegs[intOfs + 1] != 0;
				if (asDialog) {
					this.host.showProgressDialog(message);
				} else {
					this.host.showProgress(message);
				}

				FormDialog dialog;
				if ((dialog = this.host.dialog) != null) {
					dialog.listener = this;
				}

				this.state.strRegs[0] = "";
			} else if (StringUtil.isEqual("view.updateProgressMsgBox", name)) {
				// accepted but has no effect
			} else if (StringUtil.isEqual("view.hideMsgBox", name)) {
				this.host.hideMessageBox();
			} else if (StringUtil.isEqual("view.onKey", name)) {
				// A non-negative pc creates a fresh handler VM and registers this VM with the
				// host; a negative pc removes both.
				this.keyHandlerPc = this.state.intRegs[intOfs];
				if (this.keyHandlerPc >= 0) {
					this.keyHandler = new ScriptVm(this);
					this.host.setHandler((byte) 1, this);
				} else {
					this.keyHandler = null;
					this.host.setHandler((byte) 1, null);
				}
			} else if (StringUtil.isEqual("view.onTouch", name)) {
				this.touchHandlerPc = this.state.intRegs[intOfs];
				if (this.touchHandlerPc >= 0) {
					this.touchHandler = new ScriptVm(this);
					this.host.setHandler((byte) 13, this);
				} else {
					this.touchHandler = null;
					this.host.setHandler((byte) 13, null);
				}
			} else if (StringUtil.isEqual("view.onItem", name)) {
				if (this.itemClickTable == null) {
					this.itemClickTable = new ItemHandlers();
				}

				this.registerItemHandler(intOfs, strOfs, this.itemClickTable, (byte) 2);
			} else if (StringUtil.isEqual("view.onItemStateChanged", name)) {
				if (this.stateTable == null) {
					this.stateTable = new ItemHandlers();
				}

				this.registerItemHandler(intOfs, strOfs, this.stateTable, (byte) 5);
			} else if (StringUtil.isEqual("view.onItemInputFinished", name)) {
				if (this.inputTable == null) {
					this.inputTable = new ItemHandlers();
				}

				this.registerItemHandler(intOfs, strOfs, this.inputTable, (byte) 10);
			} else if (StringUtil.isEqual("view.onItemFocused", name)) {
				if (this.focusTable == null) {
					this.focusTable = new ItemHandlers();
				}

				this.registerItemHandler(intOfs, strOfs, this.focusTable, (byte) 3);
			} else if (StringUtil.isEqual("view.onItemUnfocused", name)) {
				if (this.unfocusTable == null) {
					this.unfocusTable = new ItemHandlers();
				}

				this.registerItemHandler(intOfs, strOfs, this.unfocusTable, (byte) 4);
			} else if (StringUtil.isEqual("view.onPaint", name)) {
				this.paintHandlerPc = this.state.intRegs[intOfs];
				if (this.paintHandlerPc >= 0) {
					this.paintHandler = new ScriptVm(this);
					this.host.setHandler((byte) 6, this);
				} else {
					this.paintHandler = null;
					this.host.setHandler((byte) 6, null);
				}
			} else if (StringUtil.isEqual("view.repaint", name)) {
				BaseScreen.repaintAll();
				// A negative intOfs means no argument; a non-zero argument also repaints the
				// canvas.
				if (intOfs >= 0 && this.state.intRegs[intOfs] != 0) {
					BaseScreen.canvas.repaint();
				}
			} else if (StringUtil.isEqual("view.reload", name)) {
				if (this.host instanceof DocumentScreen) {
					((DocumentScreen) this.host).requestLoad(intOfs >= 0 && this.state.intRegs[intOfs] != 0, false);
				}
			} else if (StringUtil.isEqual("view.openUrl", name)) {
				if (this.host instanceof DocumentScreen) {
					String url = this.state.strRegs[strOfs];
					byte kind = (byte) this.state.intRegs[intOfs];
					TransferInfo info;
					(info = new TransferInfo()).title = url;
					info.kind = kind;
					((DocumentScreen) this.host).controller.openUrl((DocumentScreen) this.host, info, true);
				}
			} else if (StringUtil.isEqual("view.setVisible", name)) {
				Widget widget;
				if ((widget = this.host.findItem(this.state.strRegs[strOfs])) != null) {
					widget.setVisible(this.state.intRegs[intOfs] != 0);
				}
			} else if (StringUtil.isEqual("view.reloadFrame", name)) {
				Widget widget;
				if ((widget = this.host.findItem(this.state.strRegs[strOfs])) != null
						&& widget instanceof ImageButtonWidget) {
					((ImageButtonWidget) widget).reload(intOfs >= 0 && this.state.intRegs[intOfs] != 0);
				}
			} else if (StringUtil.isEqual("view.onFrameLoaded", name)) {
				Widget widget;
				if ((widget = this.host.findItem(this.state.strRegs[strOfs])) != null
						&& widget instanceof ImageButtonWidget) {
					int callbackPc = this.state.intRegs[intOfs];
					((ImageButtonWidget) widget)
							.setFrameCallback(callbackPc < 0 ? null : new ScriptVm(this), callbackPc);
				}
			} else if (StringUtil.isEqual("view.setFocus", name)) {
				Widget widget = this.host.findItem(this.state.strRegs[strOfs]);
				// A name that matches no item sets the focus index to -1.
				this.host.setFocusIndex(widget == null ? -1 : this.host.items.indexOf(widget));
				BaseScreen.repaintAll();
			} else if (StringUtil.isEqual("view.getFocusedItemId", name)) {
				Widget widget = this.host.getFocusedItem();
				// Written directly, so no item focused gives a null register.
				this.state.strRegs[0] = widget == null ? null : widget.name;
			} else if (StringUtil.isEqual("view.swapItems", name)) {
				Widget first = this.host.findItem(this.state.strRegs[strOfs]);
				Widget second = this.host.findItem(this.state.strRegs[strOfs + 1]);
				if (first == null || second == null) {
					return;
				}

				Vector items = this.host.items;
				// Both indices are read inside the lock on the items vector, e.g. A at 2 and B at
				// 5 end with B at 2 and A at 5.
				synchronized (items) {
					int firstIndex = items.indexOf(first);
					items.setElementAt(first, items.indexOf(second));
					items.setElementAt(second, firstIndex);
				}
			} else if (StringUtil.isEqual("view.addMenuItem", name)) {
				Widget widget;
				// Only ActionList items accept menu items; anything else, including a missing
				// item, is ignored.
				if (!((widget = this.host.findItem(this.state.strRegs[strOfs])) instanceof ActionList)) {
					return;
				}

				this.host.addMenuItem((ActionList) widget, this.state.intRegs[intOfs]);
			} else if (StringUtil.isEqual("view.delMenuItem", name)) {
				this.host.removeMenuItem(this.state.strRegs[strOfs]);
			} else if (StringUtil.isEqual("view.onShowMenu", name)) {
				this.menuHandlerPc = this.state.intRegs[intOfs];
				if (this.menuHandlerPc >= 0) {
					this.menuHandler = new ScriptVm(this);
					this.host.setHandler((byte) 7, this);
				} else {
					this.menuHandler = null;
					this.host.setHandler((byte) 7, null);
				}
			} else if (StringUtil.isEqual("view.sendRequest", name)) {
				// Callback pc of 0 or more: asynchronous, with a new VM called later; -1: this VM
				// blocks until replyRequest; any other negative value: no callback at all.
				int callbackPc = intOfs >= 0 ? this.state.intRegs[intOfs] : -1;
				ScriptVm callback = null;
				if (callbackPc >= 0) {
					callback = new ScriptVm(this);
				} else if (callbackPc == -1) {
					callback = this;
				}

				// The first and third string arguments go to Reply as given; only the second is
				// resolved against the host's URL.
				Reply reply = new Reply(this.state.strRegs[strOfs],
						this.host.resolveUrl(this.state.strRegs[strOfs + 1]),
						this.state.strRegs[strOfs + 2], callback, callbackPc);
				// The reply is enqueued while its monitor is held, and replyRequest must take the
				// same monitor to notify, so the notify cannot arrive before wait has started.
				if (callbackPc == -1) {
					// block until replyRequest notifies the reply
					synchronized (reply) {
						((DocumentScreen) this.host).controller.enqueue(reply);

						try {
							reply.wait();
						} catch (Exception e) {
							;
						}
					}
				} else {
					((DocumentScreen) this.host).controller.enqueue(reply);
				}
			} else if (StringUtil.isEqual("view.onLeave", name)) {
				this.leaveHandlerPc = this.state.intRegs[intOfs];
				if (this.leaveHandlerPc >= 0) {
					this.leaveHandler = new ScriptVm(this);
					this.host.setHandler((byte) 8, this);
				} else {
					this.leaveHandler = null;
					this.host.setHandler((byte) 8, null);
				}
			} else if (StringUtil.isEqual("view.copyItem", name)) {
				String newId;
				// An empty new id does nothing; an id already in use is logged and ends the run; a
				// missing source does nothing.
				if (!StringUtil.isEmpty(newId = this.state.strRegs[strOfs + 1])) {
					String srcId = this.state.strRegs[strOfs];
					if (this.host.findItem(newId) != null) {
						String message;
						MainMidlet.log(message = "copyItem.NewIdExists: srcId=" + srcId + " newId=" + newId);
						throw new Exception(message);
					}

					Widget source;
					Widget copy;
					if ((source = this.host.findItem(srcId)) != null && (copy = source.copyAs(newId)) != null) {
						this.host.addItem(copy);
					}
				}
			} else if (StringUtil.isEqual("view.moveItem", name)) {
				Widget moved = this.host.findItem(this.state.strRegs[strOfs]);
				Widget anchor = this.host.findItem(this.state.strRegs[strOfs + 1]);
				// The anchor's index is read after the moved item is removed, so [A,B,C] moving A
				// after C becomes [B,C] then inserts at 1+1, giving [B,C,A].
				boolean before = this.state.intRegs[intOfs] == 0;
				if (moved != null && anchor != null) {
					this.host.removeItem(moved);
					this.host.insertItem(moved, this.host.items.indexOf(anchor) + (before ? 0 : 1));
				}
			} else if (StringUtil.isEqual("view.delItem", name)) {
				Widget widget;
				if ((widget = this.host.findItem(this.state.strRegs[strOfs])) != null) {
					this.host.removeItem(widget);
				}
			} else if (StringUtil.isEqual("view.touchItemState", name)) {
				Widget widget;
				if ((widget = this.host.findItem(this.state.strRegs[strOfs])) != null) {
					this.host.touchItem(widget);
				}
			} else if (StringUtil.isEqual("view.loadImages", name)) {
				BaseScreen screen;
				HttpRequest controller;
				if ((screen = this.host) instanceof DocumentScreen
						&& (controller = ((DocumentScreen) screen).controller) != null) {
					controller.loadImages((DocumentScreen) screen);
				}
			} else if (StringUtil.isEqual("view.onImagesLoaded", name)) {
				this.imagesLoadedPc = this.state.intRegs[intOfs];
				if (this.imagesLoadedPc >= 0) {
					this.imagesLoadedHandler = new ScriptVm(this);
					this.host.setHandler((byte) 9, this);
				} else {
					this.imagesLoadedHandler = null;
					this.host.setHandler((byte) 9, null);
				}
			} else if (StringUtil.isEqual("view.onPush", name)) {
				this.pushHandlerPc = this.state.intRegs[intOfs];
				if (this.pushHandlerPc >= 0) {
					this.pushHandler = new ScriptVm(this);
					this.host.setHandler((byte) 11, this);
				} else {
					this.pushHandler = null;
					this.host.setHandler((byte) 11, null);
				}
			} else if (StringUtil.isEqual("view.startAnimation", name)) {
				int callbackPc = this.state.intRegs[intOfs];
				int from = this.state.intRegs[intOfs + 1];
				int to = this.state.intRegs[intOfs + 2];
				int duration = this.state.intRegs[intOfs + 3];
				byte mode = (byte) this.state.intRegs[intOfs + 4];
				// Without a callback pc no animation is started.
				if (callbackPc >= 0) {
					new ValueAnimator(new ScreenRunner(new ScriptVm(this), callbackPc), mode,
							duration).start(from, to);
				}
			} else if (StringUtil.isEqual("view.openItem", name)) {
				Widget widget;
				if ((widget = this.host.findItem(this.state.strRegs[strOfs])) != null) {
					widget.notifyChanged();
				}
			} else if (StringUtil.isEqual("view.itemExists", name)) {
				Widget widget = this.host.findItem(this.state.strRegs[strOfs]);
				this.state.intRegs[0] = widget == null ? 0 : 1;
			} else if (StringUtil.isEqual("view.setPageStr", name)) {
				String key = this.state.strRegs[strOfs];
				String value = this.state.strRegs[strOfs + 1];
				this.host.setPageStr(key, value);
			} else if (StringUtil.isEqual("view.getPageStr", name)) {
				String key = this.state.strRegs[strOfs];
				this.state.strRegs[0] = this.host.getPageStr(key);
			} else if (StringUtil.isEqual("view.setPageInt", name)) {
				String key = this.state.strRegs[strOfs];
				int value = this.state.intRegs[intOfs];
				this.host.setPageInt(key, value);
			} else if (StringUtil.isEqual("view.getPageInt", name)) {
				String key = this.state.strRegs[strOfs];
				this.state.intRegs[0] = this.host.getPageInt(key);
			} else if (StringUtil.isEqual("view.fetchPage", name)
					|| StringUtil.isEqual("view.fetchPageWithImages", name)) {
				// A new HttpRequest supplies its own document, and only view.fetchPage sets
				// isPageOnly; the callback VM runs through PageFetchCallback with the page id.
				String pageId = this.state.strRegs[strOfs];
				String url = this.host.resolveUrl(this.state.strRegs[strOfs + 1]);
				int callbackPc = this.state.intRegs[intOfs];
				ScriptVm callback = new ScriptVm(this);
				PageFetchCallback listener = new PageFetchCallback(this, callback, callbackPc, pageId);
				HttpRequest request;
				(request = new HttpRequest()).isPageOnly = StringUtil.isEqual("view.fetchPage", name);
				request.setCallback(listener);
				DocumentScreen document = request.document;
				request.setDocument(document);
				document.setPageInt("flags", 2);
				request.load(url, null, document, null, false, false);
			} else if (StringUtil.isEqual("view.fetchImages", name)
					|| StringUtil.isEqual("view.fetchImagesEx", name)) {
				// Each entry of the object argument becomes an ImageItem sized from its width and
				// height keys and loaded from its url key; the Ex variant takes the URL base from
				// the second string argument, the other from the host default.
				String pageId = this.state.strRegs[strOfs];
				JsonObject images = this.state.objRegs[objOfs];
				int callbackPc = this.state.intRegs[intOfs];
				ScriptVm callback = new ScriptVm(this);
				ImageFetchCallback listener = new ImageFetchCallback(this, this, callback, callbackPc, pageId);
				HttpRequest request;
				(request = new HttpRequest()).isPageOnly = true;
				DocumentScreen document = request.document;
				request.setDocument(document);
				document.setBase(this.host.getBaseUrl());
				String imageBase;
				if (StringUtil.isEqual("view.fetchImagesEx", name)) {
					imageBase = this.state.strRegs[strOfs + 1];
				} else {
					imageBase = this.host.defaultUrl;
				}

				document.setUrl(imageBase);
				document.setHandler((byte) 9, listener);
				document.setPageInt("flags", 2);

				for (int i = 0; i < images.size(); ++i) {
					JsonObject imageInfo = JsonObject.objectValue(images.getEntry(i));
					ImageItem image;
					(image = new ImageItem(document,
							JsonObject.intValue(imageInfo.getEntryByKey("width")),
							JsonObject.intValue(imageInfo.getEntryByKey("height"))))
							.setSrc(JsonObject.stringValue(imageInfo.getEntryByKey("url")));
					document.addItem(image);
				}

				request.loadImages(document);
			} else if (StringUtil.isEqual("view.isPageCached", name)) {
				String url = this.host.resolveUrl(this.state.strRegs[strOfs]);
				this.state.intRegs[0] = RecordCache.contains(url) ? 1 : 0;
			} else if (StringUtil.isEqual("view.isImageCached", name)
					|| StringUtil.isEqual("view.isImageCachedEx", name)) {
				String imageId = this.state.strRegs[strOfs];
				int width = this.state.intRegs[intOfs];
				int height = this.state.intRegs[intOfs + 1];
				String cacheBase = this.host.defaultUrl;
				if (StringUtil.isEqual("view.isImageCachedEx", name)) {
					cacheBase = this.state.strRegs[strOfs + 1];
				}

				// The key joins the host base URL with the image id and a size suffix, e.g. 64 by
				// 48 gives "64x48".
				String key = BaseScreen.joinPath(this.host.getBaseUrl(),
						StringUtil.buildKey(imageId, width + "x" + height));
				boolean cached;
				if (!MainMidlet.useMemoryCache) {
					ByteCache cache;
					cached = (cache = ByteCache.open(StringUtil.combine(cacheBase, this.host.getBaseUrl()))) != null
							&& cache.hasEntry(key);
				} else {
					// With the memory cache the answer comes from CacheSession's loaded state and
					// does not depend on the key.
					cached = CacheSession.current().isLoaded();
				}

				this.state.intRegs[0] = cached ? 1 : 0;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private void dispatchContact(String name, int intOfs, int strOfs, int objOfs) {
		if (!StringUtil.isEqual("contact.selectOne", name) && !StringUtil.isEqual("contact.selectOneByArray", name)) {
			if (!StringUtil.isEqual("contact.selectMany", name)
					&& !StringUtil.isEqual("contact.selectManyByArray", name)) {
				if (!StringUtil.isEqual("contact.addOne", name) && !StringUtil.isEqual("contact.addOneByArray", name)) {
					if (StringUtil.isEqual("contact.getAll", name)
							|| StringUtil.isEqual("contact.getAllByArray", name)) {
						if (StringUtil.isEqual("contact.getAllByArray", name)) {
							// The empty list is stored first, so a missing PIM provider or a null
							// result set still returns "[]".
							this.state.objRegs[0] = new JsonObject("[]");
						} else {
							this.state.strRegs[0] = "[]";
						}

						ContactQuery query = new ContactQuery();
						ContactProvider provider;
						if ((provider = PimSupport.getPimProvider()) != null) {
							provider.query(query, query);
							// An asynchronous provider is started while the query's monitor is
							// held, and the thread blocks until something notifies the query
							// object.
							if (provider.isAsync()) {
								synchronized (query) {
									provider.start();

									try {
										query.wait();
									} catch (Exception e) {
										;
									}
								}
							}
						}

						if (query.results != null) {
							JsonObject contacts = new JsonObject();

							for (int i = 0; i < query.results.size(); ++i) {
								contacts.add(ContactPicker.toJson((OutMessage) query.results.elementAt(i)));
							}

							if (StringUtil.isEqual("contact.getAllByArray", name)) {
								this.state.objRegs[0] = contacts;
							} else {
								this.state.strRegs[0] = contacts.toString();
							}
						}
					} else if (StringUtil.isEqual("contact.upload", name)) {
						ContactUploader.upload((DocumentScreen) this.host, this.state.strRegs[strOfs],
								this.state.intRegs[intOfs], this.state.intRegs[intOfs + 1]);
					}

				} else {
					JsonObject data;
					// The ByArray variant takes the contact from an object register, the other
					// parses the JSON text; name, email, mobile, home and office keys are read.
					if (StringUtil.isEqual("contact.addOneByArray", name)) {
						data = this.state.objRegs[objOfs];
					} else {
						data = new JsonObject(StringUtil.normalize(this.state.strRegs[strOfs]));
					}

					SmsSender2.getInstance();
					SmsSender2.addContact(JsonObject.stringValue(data.getEntryByKey("name")),
							JsonObject.stringValue(data.getEntryByKey("email")),
							JsonObject.stringValue(data.getEntryByKey("mobile")),
							JsonObject.stringValue(data.getEntryByKey("home")),
							JsonObject.stringValue(data.getEntryByKey("office")));
				}
			} else {
				// Multi-select hands the callback pc and a new child VM to ContactPicker; the
				// ByArray flag picks the result form.
				int callbackPc = this.state.intRegs[intOfs];
				boolean byArray = StringUtil.isEqual("contact.selectManyByArray", name);
				ContactPicker.selectMany(callbackPc, new ScriptVm(this), byArray);
			}
		} else {
			int callbackPc = this.state.intRegs[intOfs];
			int needPhone = this.state.intRegs[intOfs + 1];
			boolean byArray = StringUtil.isEqual("contact.selectOneByArray", name);
			ContactPicker.selectOne(callbackPc, needPhone, new ScriptVm(this), byArray);
		}
	}

	private void dispatchFriend(String name, int intOfs, int strOfs, int objOfs) {
		if (!StringUtil.isEqual("friend.select", name) && !StringUtil.isEqual("friend.selectByArray", name)) {
			if (!StringUtil.isEqual("friend.getAll", name) && !StringUtil.isEqual("friend.getAllByArray", name)) {
				if (!StringUtil.isEqual("friend.getMyself", name)
						&& !StringUtil.isEqual("friend.getMyselfByArray", name)) {
					if (StringUtil.isEqual("friend.startChat", name)) {
						int friendId = this.state.intRegs[intOfs];
						// The chat opens only for a known friend id.
						if (FriendList.getInstance().getSession(friendId) != null) {
							FriendList.getInstance().openChat(friendId, true, false);
						}
					} else if (StringUtil.isEqual("friend.selectIncluding", name)) {
						boolean multiple = this.state.intRegs[intOfs] != 0;
						JsonObject included = this.state.objRegs[objOfs];
						int callbackPc = this.state.intRegs[intOfs + 1];
						ScriptVm callback = new ScriptVm(this);
						FriendList.getInstance().selectListedFriends(this.host, multiple, included, callback,
								callbackPc);
					} else if (StringUtil.isEqual("friend.selectExcluding", name)) {
						boolean multiple = this.state.intRegs[intOfs] != 0;
						JsonObject excludedIds = this.state.objRegs[objOfs];
						JsonObject rowInfo = this.state.objRegs[objOfs + 1];
						int callbackPc = this.state.intRegs[intOfs + 1];
						ScriptVm callback = new ScriptVm(this);
						FriendList.getInstance().selectUnlistedFriends(this.host, multiple, excludedIds, rowInfo, callback,
								callbackPc);
					} else if (StringUtil.isEqual("friend.getImage", name)) {
						Widget widget = this.host.findItem(this.state.strRegs[strOfs]);
						ChatSession friend;
						if ((friend = FriendList.getInstance().getSession(this.state.intRegs[intOfs])) != null
								&& widget instanceof ImageItem) {
							((ImageItem) widget).setImage(friend.getAvatar());
						}
					} else if (StringUtil.isEqual("friend.getDetails", name)) {
						ChatSession friend = FriendList.getInstance().getSession(this.state.intRegs[intOfs]);
						// An unknown friend gives an empty list object rather than null.
						this.state.objRegs[0] = friend == null ? new JsonObject("[]") : friend.getDetails();
					} else if (StringUtil.isEqual("friend.getAllIds", name)) {
						this.state.objRegs[0] = FriendList.getInstance().getSessionIds();
					} else if (StringUtil.isEqual("friend.updateRequest", name)) {
						FriendList.getInstance().fetchRequests();
					} else if (StringUtil.isEqual("friend.updateRequestCount", name)) {
						FriendList.getInstance().updateCount(this.state.intRegs[intOfs]);
					} else if (StringUtil.isEqual("friend.updateAddressFriend", name)) {
						FriendList.getInstance().fetchFriends();
					}
				} else {
					JsonObject myself = UserSession.getInstance().self.toJson();
					if (StringUtil.isEqual("friend.getMyselfByArray", name)) {
						this.state.objRegs[0] = myself;
					} else {
						this.state.strRegs[0] = myself.toString();
					}
				}
			} else {
				JsonObject friends = FriendList.getInstance().getSessionsJson();
				if (StringUtil.isEqual("friend.getAllByArray", name)) {
					this.state.objRegs[0] = friends;
				} else {
					this.state.strRegs[0] = friends.toString();
				}
			}
		} else {
			// Arguments: multiple flag, limit and callback pc from int registers, plus the preset
			// selection parsed from JSON text.
			boolean multiple = this.state.intRegs[intOfs] != 0;
			int limit = this.state.intRegs[intOfs + 1];
			JsonObject preset = new JsonObject(this.state.strRegs[strOfs]);
			int callbackPc = this.state.intRegs[intOfs + 2];
			ScriptVm callback = new ScriptVm(this);
			FriendList.getInstance().selectFriendsForScript(multiple, limit, preset, callback, callbackPc,
					StringUtil.isEqual("friend.selectByArray", name));
		}
	}

	private void dispatchBrowser(String name, int intOfs, int strOfs) {
		if (StringUtil.isEqual("browser.open", name)) {
			String url = this.state.strRegs[strOfs];
			// Without device info the URL is opened through MainMidlet.openBrowser.
			if (MainMidlet.deviceInfo == null) {
				MainMidlet.openBrowser(url);
				return;
			}
			new ScriptVm(this);
		} else if (StringUtil.isEqual("browser.close", name)) {
			if (MainMidlet.deviceInfo != null) {
				;
			}

			MainMidlet.instance.closeBrowser();
		}

	}

	private void dispatchUtil(String name, int intOfs, int strOfs, int objOfs) {
		if (StringUtil.isEqual("util.randomInt", name)) {
			int bound = this.state.intRegs[intOfs];
			this.state.intRegs[0] = IoUtil.randomInt(bound);
		} else if (StringUtil.isEqual("util.getUrlPath", name)) {
			this.state.strRegs[0] = BaseScreen.getUrlPath(this.state.strRegs[strOfs]);
		} else if (StringUtil.isEqual("util.getUrlRoot", name)) {
			this.state.strRegs[0] = BaseScreen.getUrlRoot(this.state.strRegs[strOfs]);
		} else if (StringUtil.isEqual("util.getUrlHash", name)) {
			this.state.strRegs[0] = BaseScreen.getUrlHash(this.state.strRegs[strOfs]);
		} else if (StringUtil.isEqual("util.strSplitByArray", name)) {
			// Split result goes into a new list object in object register 0.
			String[] parts = StringUtil.split(this.state.strRegs[strOfs],
					this.state.strRegs[strOfs + 1]);
			JsonObject list = new JsonObject();

			for (int i = 0; i < parts.length; ++i) {
				list.add(parts[i]);
			}

			this.state.objRegs[0] = list;
		} else if (StringUtil.isEqual("util.strJoin", name)) {
			Vector parts = new Vector();
			JsonObject list = this.state.objRegs[objOfs];

			for (int i = 0; i < list.size(); ++i) {
				Object[] entry;
				// String entries are joined as they are, int and object entries through toString,
				// other values are skipped; the separator is the second string argument.
				if ((entry = list.getEntry(i))[1] instanceof String) {
					parts.addElement(entry[1]);
				} else if (entry[1] instanceof Integer || entry[1] instanceof JsonObject) {
					parts.addElement(entry[1].toString());
				}
			}

			this.state.strRegs[0] = StringUtil.join(parts, this.state.strRegs[strOfs + 1]);
		} else if (StringUtil.isEqual("util.alert", name)) {
			Dialogs.alert(this.state.strRegs[strOfs], this.state.strRegs[strOfs + 1]);
		} else if (StringUtil.isEqual("util.copy", name)) {
			String text = this.state.strRegs[strOfs];
			// Stored in the static clipboard used by TextInputScreen.
			TextInputScreen.clipboard = text;
		}
	}

	private void dispatchHistory(String name, int intOfs) {
		if (StringUtil.isEqual("history.back", name)) {
			// Each history task is built from this VM and started with start(); back and close act
			// only on a DocumentScreen host.
			int steps = this.state.intRegs[intOfs];
			boolean reload = this.state.intRegs[intOfs + 1] != 0;
			BaseScreen screen;
			if ((screen = this.host) instanceof DocumentScreen) {
				(new HistoryBackTask(this, steps, screen, reload)).start();
			}
		} else if (StringUtil.isEqual("history.close", name)) {
			boolean reload = this.state.intRegs[intOfs] != 0;
			BaseScreen screen;
			if ((screen = this.host) instanceof DocumentScreen) {
				(new HistoryCloseTask(this, screen, reload)).start();
			}
		} else if (StringUtil.isEqual("history.closeAll", name)) {
			boolean reload = this.state.intRegs[intOfs] != 0;
			(new HistoryCloseAllTask(this, reload)).start();
		}

	}

	private void dispatchPhoto(String name, int intOfs, int strOfs) {
		if (StringUtil.isEqual("photo.uploadPhoto", name)) {
			// Upload tasks go to the TaskRegistry with a child VM and the callback pc;
			// getUploadingPhotos returns the registry snapshot as text or as an object.
			String albumId = this.state.strRegs[strOfs];
			int callbackPc = this.state.intRegs[intOfs];
			ScriptVm callback = new ScriptVm(this);
			TaskRegistry.getInstance();
			TaskRegistry.submitTask(albumId, callback, callbackPc);
		} else if (StringUtil.isEqual("photo.getUploadingPhotos", name)) {
			this.state.strRegs[0] = TaskRegistry.getInstance().snapshotTasks().toString();
		} else if (StringUtil.isEqual("photo.getUploadingPhotosByArray", name)) {
			this.state.objRegs[0] = TaskRegistry.getInstance().snapshotTasks();
		} else if (StringUtil.isEqual("photo.onPhotoUploaded", name)) {
			int callbackPc = this.state.intRegs[intOfs];
			ScriptVm callback = new ScriptVm(this);
			TaskRegistry.getInstance().setCallback(callback, callbackPc);
		} else if (StringUtil.isEqual("photo.view", name)) {
			String url = this.state.strRegs[strOfs];
			int callbackPc = this.state.intRegs[intOfs];
			HttpRequest request = new HttpRequest();
			PhotoViewer viewer;
			(viewer = new PhotoViewer()).show(Strings.localize("View Image"), Theme.defaultTheme);
			request.send(this.host.getBaseUrl(), url, callbackPc, viewer);
		} else if (StringUtil.isEqual("photo.save", name)) {
			String url = this.state.strRegs[strOfs];
			int callbackPc = this.state.intRegs[intOfs];
			HttpRequest request = new HttpRequest();
			request.send(this.host.getBaseUrl(), url, callbackPc, new ScriptVm(this));
		}

	}

	private void dispatchUser(String name, int intOfs, int strOfs) {
		if (StringUtil.isEqual("user.login", name)) {
			// The user name is normalized and lower-cased; bit 0 of the flags chooses whether
			// credentials are saved.
			String user = StringUtil.normalize(this.state.strRegs[strOfs]).toLowerCase();
			String password = this.state.strRegs[strOfs + 1];
			int flags = this.state.intRegs[intOfs];
			boolean remember = (flags & 1) != 0;
			MainMidlet.instance.saveCredentials = remember;
			// An empty user or password, or mode 1, sets int register 0 to 1 and returns without
			// starting a login.
			if (StringUtil.isEmpty(user) || StringUtil.isEmpty(password) || MainMidlet.mode == 1) {
				this.state.intRegs[0] = 1;
				return;
			}

			new LoginTask(this, remember, user, flags, password).start();
		}

	}

	/**
	 * Renders an instruction as "[opcode operand ...]", e.g. "[15 3 200]"; for opcode 16 the
	 * second operand is shown as the constant string it indexes.
	 */
	public static String describeCode(int[] ops, int numOps, String[] strings) {
		if (ops == null) {
			return "";
		} else {
			StringBuffer buffer;
			(buffer = new StringBuffer()).append("[").append(ops[0]);

			for (int i = 1; i <= numOps; ++i) {
				buffer.append(" ");
				if (ops[0] == 16 && i == 2) {
					buffer.append(strings[ops[i]]);
				} else {
					buffer.append(ops[i]);
				}
			}

			buffer.append("]");
			return buffer.toString();
		}
	}

	public final void loadData(String contentType, byte[] content) {
		// Hands the received bytes to IoUtil.loadInto for the host screen.
		IoUtil.loadInto(content, this.host);
	}

	public final boolean isBusy() {
		return false;
	}

	/**
	 * Errors are thrown directly, unchecked exceptions are returned unchanged, and checked ones
	 * are wrapped with only their toString text; callers write "throw rethrow(e)" so the compiler
	 * sees the method end in a throw.
	 */
	private static RuntimeException rethrow(Throwable thrown) {
		if (thrown instanceof Error) {
			throw (Error) thrown;
		}
		return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
	}
}
