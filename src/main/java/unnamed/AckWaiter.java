/*
 * Keeps a timer task for each sent item still waiting for an acknowledgement, held in the shared
 * waiters list under its key. addWaiter schedules the task at once, and cancelByKey stops it when
 * the key comes back. Otherwise run resends the item or, for a single-run waiter, updates the
 * listener's status. Waiters of type 65 are written to the store by saveWaiters and read back by
 * loadWaiters.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import dzebb.MainMidlet;

public final class AckWaiter extends TimerTask
{
	public byte type;
	public Vector data;
	public ProfileEntry listener;
	public String key;
	/**
	 * run treats zero or less as expired: it cancels and updates the status without sending. The
	 * constructor sets 0 for single-run waiters and 1 for repeating ones.
	 */
	public int remaining;

	/**
	 * Every read or change of this list is made while holding the list itself.
	 */
	public static Vector waiters = new Vector();

	private AckWaiter(byte type, Vector data, String key, ProfileEntry listener)
	{
		this.type = type;
		this.data = data;
		this.key = key;
		this.listener = listener;
		
		if(listener != null && listener.hasUserName())
		{
			remaining = 0;
			
			// single run after two minutes
			MainMidlet.timer.schedule(this, 120000);
		}
		else
		{
			remaining = 1;
			
			// first run after 30 seconds, then every 30 seconds
			MainMidlet.timer.schedule(this, 30000, 30000);
		}
	}
	
	/**
	 * A record is one type byte, then the key as a chunk, then the data vector; the reading
	 * constructor takes them back in this same order.
	 */
	private void writeTo(OutputStream os) throws IOException
	{
		os.write(type);
		IoUtil.writeChunk(os, StringUtil.toBytes(key));
		IoUtil.writeVector(os, data);
	}
	
	/**
	 * Rebuilds a waiter from one writeTo record; it is not put on the timer and has no listener.
	 */
	private AckWaiter(InputStream is) throws IOException
	{
		type = (byte)is.read();
		key = StringUtil.fromBytes(IoUtil.readChunk(is));
		data = new Vector();
		IoUtil.readVector(is, data);
	}
	
	public static void loadWaiters()
	{
		byte[] bytes;
		
		if ((bytes = PersistentStore.readStore("ACKWAITERS")) != null)
			synchronized (waiters)
			{
				try
				{
					ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
					// Records lie back to back, so reading goes on until no bytes remain. A bad
					// record logs the error and keeps the waiters read before it.
					while (inStream.available() > 0)
						waiters.addElement(new AckWaiter(inStream));
				}
				catch (Exception e)
				{
					MainMidlet.log("AW.BFS: " + e);
				}
			}
		// the stored copy is cleared once it has been read
		PersistentStore.deleteStore("ACKWAITERS");
	}
	
	public static void saveWaiters()
	{
		try
		{ //store only waiters of type 65
			ByteArrayOutputStream saves = new ByteArrayOutputStream();
			
			synchronized (waiters)
			{
				for (int i = 0; i < waiters.size(); ++i)
				{
					AckWaiter waiter;
					
					if ((waiter = ((AckWaiter) waiters.elementAt(i))).type == 65)
						waiter.writeTo(saves);
				}
			}
			
			PersistentStore.writeStore("ACKWAITERS", IoUtil.toBytes(saves));
		}
		catch (Exception e)
		{
			MainMidlet.log("AW.OE: " + e);
		}
	}

	public static void addWaiter(byte type, Vector data, String key, ProfileEntry listener)
	{
		synchronized(waiters)
		{
			waiters.addElement(new AckWaiter(type, data, key, listener));
		}
	}

	public static void cancelByKey(String key)
	{
		synchronized(waiters)
		{
			for(int i = 0; i < waiters.size(); ++i)
			{
				AckWaiter waiter = (AckWaiter)waiters.elementAt(i);
				
				if(StringUtil.isSame(key, waiter.key))
				{
					// cancel() removes the waiter from waiters, so the loop stops here. Only the first
					// waiter with this key is cancelled.
					waiter.cancel();
					
					if(waiter.listener != null && waiter.listener.isOnline())
						waiter.listener.setStatus((byte) 3);
				
					break;
				}
			}
		}
	}

	/**
	 * Takes the waiter out of the shared list first, then stops the timer task and returns
	 * TimerTask's own result.
	 */
	public final boolean cancel()
	{
		synchronized(waiters)
		{
			waiters.removeElement(this);
		}
		
		return super.cancel();
	}

	public final void run()
	{ 
		boolean doSend = true;
		
		if(remaining <= 0)
		{
			cancel();
			
			if(listener != null && listener.isOnline())
				listener.setStatus((byte) 4);
			
			return;
		}
		
		// A listener alternates: a status of 0 becomes 5 and this round sends nothing, while any
		// other status becomes 0 and the item is sent.
		if(listener != null)
		{
			if(listener.status == 0)
			{
				listener.setStatus((byte) 5);

				doSend = false;
			}
			else
			{
				listener.setStatus((byte) 0);
			}
		}
		
		// Nothing is sent unless MainMidlet.mode is 1.
		if(doSend && MainMidlet.mode == 1)
		{
			// A group message (thread id is a Long) goes back through its thread, not MCSI.
			if(data.elementAt(0) instanceof Long)
			{
				MessageSyncManager.getInstance().resend(data, key);
			}
			else
			{
				AppState.getInstance();
				AppState.send(type, data, key, 0, null);
			}
		}
	}
}
