/*
 * A singleton that keeps the list of Sample entries, saves and loads it under a per-account store
 * name, and exchanges request types 40 to 48 with the server through SessionRecordCodec packets.
 * Creating the instance registers it with PacketReader under the codec's tag base, so replies
 * reach handle, which dispatches on the packet type. A type 41 reply sets the count and member
 * limits and reconciles the local list with the server's, then marks the list as synced; before
 * that, replies about unknown entries do not trigger a delete. saveEntries clears the list after
 * writing, so loadEntries must run again before the list is used.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MessageSyncManager implements MessageDecoder {
	private Vector entries;
	/**
	 * Both limits stay 0 until a type 41 reply arrives, so hasRoom is false and the member pickers
	 * get negative limits until then.
	 */
	public int maxCount;
	public int maxMembers;
	private static MessageSyncManager instance = null;
	private boolean synced = false;

	private MessageSyncManager() {
		this.entries = new Vector();

		// The constructor sets instance itself, which is why getInstance discards the result of
		// new.
		instance = this;
		PacketReader.register(SessionRecordCodec.tagBase, this);
	}

	public static synchronized MessageSyncManager getInstance() {
		if (instance == null) {
			new MessageSyncManager();
		}

		return instance;
	}

	/**
	 * Duplicates are found with Vector.contains (equals), and onAdded runs only for an entry
	 * actually added.
	 */
	private void addEntry(Sample entry) {
		synchronized (this.entries) {
			if (this.entries.contains(entry)) {
				return;
			}

			this.entries.addElement(entry);
			entry.onAdded();
			return;
		}
	}

	public final void removeEntry(Sample entry) {
		synchronized (this.entries) {
			this.entries.removeElement(entry);
			return;
		}
	}

	/**
	 * The stream holds a count followed by that many Sample records. Records with id 0 or peerId
	 * 0, or an id already present, are skipped. Any exception, including a missing store, is
	 * logged and leaves the entries loaded so far.
	 */
	public final void loadEntries() {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(PersistentStore.readStore("GCSL_" + MainMidlet.instance.accountKey));
			int count = IoUtil.readInt(stream);

			for (int i = 0; i < count; ++i) {
				Sample entry;
				if ((entry = new Sample(stream)).id != 0L && entry.peerId != 0 && this.findEntry(entry.id) == null) {
					this.addEntry(entry);
				}
			}

			return;
		} catch (Exception exception) {
			MainMidlet.log("GCM.BFS: " + exception);
			return;
		}
	}

	/**
	 * Asks for the server list with type 41 (flags 2), then sends type 43 with the id of each
	 * current entry.
	 */
	public final void resendAll() {
		sendRequest((byte) 41, SessionRecordCodec.tagBase, null, null, 2, null);
		synchronized (this.entries) {
			for (int i = 0; i < this.entries.size(); ++i) {
				this.sendRemoveEntry((Sample) this.entries.elementAt(i));
			}

			return;
		}
	}

	/**
	 * Target 0 means no peer, so nothing is encoded or sent.
	 */
	public static void sendRequest(byte type, int target, Vector args, String key, int flags, Object data) {
		if (target == 0) {
			return;
		}
		SessionRecordCodec codec = new SessionRecordCodec();
		Packet payload = codec.encode(type, args);

		MainMidlet.session.sendRequest(key, target, flags, payload, data);
	}

	/**
	 * synced is cleared first, so replies that arrive before the next type 41 reply do not send
	 * deletes for unknown ids.
	 */
	public final void saveEntries() {
		this.synced = false;

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			synchronized (this.entries) {
				// only the entries written below are counted
				int written = 0;
				// The first pass counts only the entries the second pass will write, so the stored
				// count matches the records; for example, 3 entries with one peerId 0 write count
				// 2 and two records.
				for (int i = 0; i < this.entries.size(); ++i) {
					Sample entry = (Sample) this.entries.elementAt(i);
					if (entry.id != 0L && entry.peerId != 0) {
						++written;
					}
				}
				IoUtil.writeInt(stream, written);

				for (int i = 0; i < this.entries.size(); ++i) {
					Sample entry;
					if ((entry = (Sample) this.entries.elementAt(i)).id != 0L && entry.peerId != 0) {
						entry.writeTo(stream);
					}
				}
			}

			PersistentStore.writeStore("GCSL_" + MainMidlet.instance.accountKey, IoUtil.toByteArray(stream));
		} catch (Exception exception) {
			MainMidlet.log("GCM.OE: " + exception);
		}

		// Runs even when the write failed, so the in-memory list is always empty afterwards.
		synchronized (this.entries) {
			this.entries.removeAllElements();
		}
	}

	private Sample findEntry(long id) {
		synchronized (this.entries) {
			for (int i = 0; i < this.entries.size(); ++i) {
				Sample entry;
				if ((entry = (Sample) this.entries.elementAt(i)).id == id) {
					return entry;
				}
			}

			return null;
		}
	}

	public final boolean hasRoom() {
		// A negative or zero maxCount always gives false; for example maxCount 5 with 4 entries
		// gives true, and with 5 gives false.
		if (this.maxCount >= 0 && this.entries.size() < this.maxCount) {
			return true;
		} else {
			return false;
		}
	}

	public final void pickNewGroupMembers() {
		NewEntryPickCallback callback = new NewEntryPickCallback(this);
		FriendList.getInstance().selectFriends(callback, true, 0, null, this.maxMembers - 1, null, 32);
	}

	public final void pickMembersToAdd(final Sample entry) {
		EntryPickCallback callback = new EntryPickCallback(this, entry);
		// The limit is the number of free places, maxMembers minus current members, and current
		// members are passed in so the picker knows them.
		FriendList.getInstance().selectFriends(callback, true, 0, null, this.maxMembers - entry.members.size(), entry.members, 32);
	}

	private void sendAck(Long id, int target, String text, byte flag) {
		Vector vector;
		(vector = new Vector()).addElement(id);
		vector.addElement(text);
		vector.addElement(new Byte(flag));
		// Type 47 carries the id, the text and one flag byte, and is sent with flags 2.
		sendRequest((byte) 47, target, vector, null, 2, null);
	}

	public final void sendDelete(Long id, int target) {
		Vector vector;
		(vector = new Vector()).addElement(id);
		sendRequest((byte) 44, target, vector, null, 0, null);
	}

	/**
	 * Argument order is senderId, id, text, type, fields. An unknown id makes the sender delete it.
	 * Types 0, 2 and 5 are acknowledged to the peer. hasMessage keeps repeated deliveries from
	 * being added twice.
	 */
	private void handleReply(Vector args, int target) {
		if (args.isEmpty()) {
			return;
		}

		int senderId = ((Integer) args.elementAt(0)).intValue();
		Long id = (Long) args.elementAt(1);
		Sample sample;
		// Only an id present in the local list is handled.
		if ((sample = this.findEntry(id.longValue())) == null) {
			this.sendDelete(id, target);
			return;
		}

		ChatSession session;
		// The sender is looked up in the friend list first and then among the entry's members; if
		// neither knows it, the message is dropped.
		if ((session = FriendList.getInstance().getSession(senderId)) == null) {
			session = FriendList.findById(sample.members, senderId);
		}

		if (session == null) {
			return;
		}

		AccountInfo account = Client.getInstance().findAccount(session);
		String text = (String) args.elementAt(2);
		byte type = ((Byte) args.elementAt(3)).byteValue();
		ByteKeyedTable fields = (ByteKeyedTable) args.elementAt(4);
		if (type == 0 || type == 2 || type == 5) {
			this.sendAck(id, sample.peerId, text, (byte) 0);
		}

		// At this point sample is non-null, so any type other than 0, 2 and 5 returns here when
		// the entry has no cell.
		if (type != 2 && type != 5 && type != 0 && (sample == null || sample.getCell() == null)) {
			return;
		}

		if (sample == null) {
			return;
		}

		if (sample.getCell() != null) {
			byte[] data = fields.get(0);
			if (type == 0) {
				String token = StringUtil.fromBytes(data);
				// fields[1] holds seconds and is turned into milliseconds; fields[3] is optional,
				// and without it the flag is 0.
				long timestamp = 1000L * IoUtil.toLong(fields.get(1));
				byte[] flagBytes;
				byte flag = (flagBytes = fields.get(3)) == null ? (byte) 0 : flagBytes[0];
				Cell cell;
				if (!(cell = sample.getCell()).hasMessage(text, token)) {
					cell.setStatus((byte) 2);
					cell.addMessage(session.getUserId(), token, account == null ? session.getName() : account.getDisplayName(), account, timestamp, text, flag, -1, session.getKind());
				}

				return;
			}

			if (type == 2) {
				if (!sample.getCell().hasMessage(text, null)) {
					Image image = ImageLoader.createImage(data, 0, data.length);
					sample.getCell().addImage(image, data, text, session.getUserId(), session.getKind(), account, (byte) 0);
				}

				return;
			}

			Cell cell;
			// A type 5 becomes a notice only when fields[0] starts with byte 1.
			if (type == 5 && !(cell = sample.getCell()).hasMessage(text, null) && data != null && data.length > 0 && data[0] == 1) {
				cell.addNotice(text, session.getUserId(), account, session.getKind());
				return;
			}
		}
	}

	/**
	 * Sends a group message again (AckWaiter): args are the type 46 arguments, args[0] the thread
	 * id. A thread that is no longer known is not sent to.
	 */
	public final void resend(Vector args, String key) {
		Sample entry;
		if ((entry = this.findEntry(((Long) args.elementAt(0)).longValue())) != null) {
			sendRequest((byte) 46, entry.peerId, args, key, 0, null);
		}
	}

	public final int entryCount() {
		return this.entries.size();
	}

	/**
	 * Entries without a server id or peer are not sent, since there is nothing to name on the
	 * server.
	 */
	private void sendRemoveEntry(Sample entry) {
		if (entry.id != 0L && entry.peerId != 0) {
			Vector vector;
			(vector = new Vector()).addElement(new Long(entry.id));
			sendRequest((byte) 43, entry.peerId, vector, null, 0, null);
			return;
		}
	}

	/**
	 * Sends type 42 with the entry id followed by each pending member, and only if the pending
	 * list is non-empty.
	 */
	private void sendEntryList(Sample entry) {
		Vector list;
		if ((list = entry.pendingMembers) != null && !list.isEmpty()) {
			Vector vector;
			(vector = new Vector()).addElement(new Long(entry.id));

			for (int i = 0; i < list.size(); ++i) {
				vector.addElement(list.elementAt(i));
			}

			sendRequest((byte) 42, entry.peerId, vector, null, 0, null);
			return;
		}
	}

	public final Packet decode(int channel, InputStream stream) throws IOException {
		return (new SessionRecordCodec()).decode(stream);
	}

	public final void handle(String key, Packet packet, int target) {
		// Packets for a connection other than the current one are ignored.
		if (!IoUtil.isForConnection(packet, MainMidlet.current.connection)) {
			return;
		}
		try {
			Packet codec = (SessionRecordCodec) packet;
			// The pending object is the data given to sendRequest under the same key; for type 40
			// it is the Sample being created.
			Object obj = MainMidlet.session.takePendingObject(key);
			Vector fields = codec.values;

			switch (codec.type) {
				case 40: {
					Sample sample = (Sample) obj;
					byte status = ((Byte) fields.elementAt(0)).byteValue();
					((Integer) fields.elementAt(1)).intValue();
					long newId = ((Long) fields.elementAt(2)).longValue();
					int newPeerId = ((Integer) fields.elementAt(3)).intValue();
					// Status 0 means success: the entry takes its server id and peer, and its
					// pending members are sent. Any other status marks it failed. Either way the
					// pending list is cleared and the creation is announced.
					if (status == 0) {
						sample.id = newId;
						sample.peerId = newPeerId;
						this.sendEntryList(sample);
					} else {
						sample.failed = true;
					}

					sample.pendingMembers = null;
					sample.notifyCreated();
					break;
				}
				case 41:
					this.maxCount = ((Integer) fields.elementAt(0)).intValue();
					this.maxMembers = ((Integer) fields.elementAt(1)).intValue();
					synchronized (this.entries) {
						// The first two fields are the limits; removing them leaves only the
						// server's entries.
						fields.removeElementAt(0);
						fields.removeElementAt(0);

						for (int i = 0; i < this.entries.size(); ++i) {
							Sample entry = (Sample) this.entries.elementAt(i);
							if (!fields.contains(entry)) {
								if (entry.getCell() != null) {
									entry.getCell().clear();
								}
								entry.dispose();
								// i-- makes the loop check the element that moves into the removed
								// slot.
								this.entries.removeElementAt(i--);
							}
						}

						for (int i = 0; i < fields.size(); ++i) {
							// addEntry ignores entries already present, so entries kept from the
							// local list are not added twice.
							this.addEntry((Sample) fields.elementAt(i));
						}

						for (int i = 0; i < this.entries.size(); ++i) {
							this.sendRemoveEntry((Sample) this.entries.elementAt(i));
						}
					}

					this.synced = true;
					Client.getInstance().refresh();
					break;
				case 43:
				case 45:
				case 48:
					Long id;
					Sample sample;
					// fields[1] holds the id. An unknown id is created only for type 48; for 43
					// and 45 it is deleted on the server if the list is synced, or else ignored.
					if ((sample = this.findEntry((id = (Long) fields.elementAt(1)).longValue())) == null) {
						if (codec.type != 48) {
							if (this.synced) {
								this.sendDelete(id, target);
								return;
							}

							return;
						}

						sample = new Sample(id.longValue(), target);
						this.addEntry(sample);
					}

					// The first two fields are dropped so that update receives only the entry
					// data; if none is left, the chat for the entry is closed.
					fields.removeElementAt(0);
					fields.removeElementAt(0);
					sample.update(fields);
					if (fields.isEmpty()) {
						FriendList.getInstance();
						FriendList.closeChat(sample);
					}
					break;
				case 46:
					this.handleReply(fields, target);
					return;
				case 47:
					// fields[2] holds the key of the waiting resend to cancel.
					AckWaiter.cancelByKey((String) fields.elementAt(2));
					break;
				default:
					break;
			}
		} catch (Exception exception) {
			// A reply with missing or wrongly typed fields is logged and dropped without changing
			// the list.
			MainMidlet.log("PGC: " + exception);
		}
	}

	/**
	 * Static route to the private addEntry for outside callers such as the pick callbacks.
	 */
	public static void addEntryTo(MessageSyncManager manager, Sample entry) {
		manager.addEntry(entry);
	}
}
