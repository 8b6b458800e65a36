/*
 * Wraps a MIDP RecordStore behind a reference count. ensureOpen increments openCount and opens the
 * store on first use; release decrements it and closes the store at zero. Each record operation
 * pairs one ensureOpen with one release and, after a failure, logs, reopens and carries on; when
 * opening fails, ensureOpen deletes the store and tries once more. The static helpers read, write
 * or delete a whole named store that holds one record. Their Guarded forms, when called off the
 * main thread while MainMidlet.delegateStorage is set, go to CacheSession instead of touching RMS.
 */
package unnamed;

import dzebb.MainMidlet;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;


public class PersistentStore
{
    private RecordStore store;
    private String      storeName;
    /**
     * Counts the ensureOpen calls not yet released; the store is closed only when this returns to
     * zero.
     */
    private int         openCount;

    public PersistentStore(String name)
    {
        // RMS record store names are limited to 32 characters.
        this.storeName = StringUtil.truncate(name, 32);
        this.openCount = 0;
    }

    private static PersistentStore create(String name)
    {
        return new PersistentStore(name);
    }

    public static void deleteStore(String name)
    {
        PersistentStore.deleteStoreGuarded(name, true);
    }

    public static void deleteStoreGuarded(String storeName, boolean mainThread)
    {
        if (!mainThread && MainMidlet.delegateStorage)
        {
            // Delegated calls only obtain the CacheSession and leave the local store untouched.
            CacheSession.getInstance();
            return;
        }
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception e) {}
    }

    public static void writeStore(String name, byte[] data)
    {
        PersistentStore.writeStoreGuarded(name, data, true);
    }

    public static void writeStoreGuarded(String storeName, byte[] data, boolean mainThread)
    {
        if (!mainThread && MainMidlet.delegateStorage)
        {
            CacheSession.getInstance();
            return;
        }
        PersistentStore store = PersistentStore.create(storeName);
        // Deleting first leaves the store holding only the new record, and addRecord recreates it.
        // Failures, including a full store, are ignored.
        store.destroy();
        try
        {
            store.addRecord(data);
        }
        catch (Exception e) {}
    }

    public static byte[] readStore(String name)
    {
        return PersistentStore.readStoreGuarded(name, true);
    }

    public static byte[] readStoreGuarded(String storeName, boolean mainThread)
    {
        if (!mainThread && MainMidlet.delegateStorage)
        {
            return CacheSession.getInstance().getStoreData();
        }
        RecordStore store = null;
        RecordEnumeration records = null;
        byte[] output = null;
        try
        {
            // Opened without create, so a missing store yields null.
            store = RecordStore.openRecordStore(StringUtil.truncate(storeName, 32), false);
        }
        catch (Exception e) {}
        if (store == null)
        {
            return null;
        }
        try
        {
            records = store.enumerateRecords(null, null, false);
        }
        catch (Exception e) {}
        if (records == null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e) {}
            return null;
        }
        // Only the first enumerated record is returned; with no comparator, RMS does not define
        // which record comes first.
        if (records.hasNextElement())
        {
            try
            {
                output = records.nextRecord();
            }
            catch (Exception e) {}
        }
        // The store is closed on every path, because this helper does not use the reference count.
        records.destroy();
        try
        {
            store.closeRecordStore();
        }
        catch (Exception e) {}
        return output;
    }

    private boolean acquire() throws RecordStoreException
    {
        // Counted before the check, so every successful call must be matched by a release; a
        // failed open undoes the count and rethrows.
        this.openCount++;
        if (this.isOpen())
        {
            return true;
        }
        try
        {
            this.store = RecordStore.openRecordStore(this.storeName, true);
            return true;
        }
        catch (Exception e)
        {
            this.openCount--;
            PersistentStore.logError(e, "openStore", this.storeName);
            throw e;
        }
    }

    public final synchronized boolean ensureOpen()
    {
        try
        {
            return this.acquire();
        }
        catch (Exception e)
        {
            // Deleting the store discards its records, so the second attempt creates it empty.
            this.destroy();
            try
            {
                return this.acquire();
            }
            catch (Exception e2)
            {
                return false;
            }
        }
    }

    public final synchronized boolean isOpen()
    {
        return this.store != null;
    }

    public final synchronized void release()
    {
        // Nothing to do when the store is already fully released.
        if (this.openCount == 0 && !this.isOpen())
        {
            return;
        }
        this.openCount--;
        if (this.openCount > 0)
        {
            return;
        }
        // Clamped for the case where the count was 0 while the store was still open.
        if (this.openCount < 0)
        {
            this.openCount = 0;
        }
        if (!this.isOpen())
        {
            return;
        }
        try
        {
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Exception e)
        {
            PersistentStore.logError(e, "closeStore", this.storeName);
        }
    }

    private static void logError(Throwable e, String operation, String detail)
    {
        StringBuffer log = new StringBuffer();
        log.append(operation).append(": ").append(e).append(" ").append(detail);
        MainMidlet.log(log.toString());
    }

    /**
     * Tries up to 4 times; each failure deletes and reopens the store, so a retry enumerates an
     * empty store. Returns null if every attempt fails. A returned enumeration keeps the store
     * open: the caller releases it when done with the enumeration.
     */
    public final RecordEnumeration enumerateRecords()
    {
        if (!this.ensureOpen())
        {
            return null;
        }
        RecordEnumeration enumeration = null;
        int attempts = 0;
        while (attempts < 4)
        {
            try
            {
                enumeration = this.store.enumerateRecords(null, null, false);
            }
            catch (Exception e)
            {
                PersistentStore.logError(e, "enumerateRecords", this.storeName);
                this.destroy();
                this.ensureOpen();
                attempts++;
                continue;
            }
            break;
        }
        if (enumeration == null)
        {
            this.release();
        }
        return enumeration;
    }

    public void destroy()
    {
        // Releases until the handle is closed, whatever the count, because RMS refuses to delete
        // an open store.
        while (this.isOpen())
        {
            this.release();
        }
        try
        {
            RecordStore.deleteRecordStore(this.storeName);
        }
        catch (Exception e) { }
    }

    /**
     * Only the name changes; an open handle stays on the old store. A name over 32 characters is
     * cut to 31: a 30-character name plus _ab (33 characters) becomes 31 characters.
     */
    public final void addSuffix(String suffix)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(this.storeName).append("_").append(suffix);
        this.storeName = sb.toString();
        do
        {
            if (this.storeName.length() <= 32)
            {
                break;
            }
            this.storeName = this.storeName.substring(0, 31);
        }
        while (true);
    }

    public final synchronized int[] getAllRecordIds()
    {
        if (!this.ensureOpen())
        {
            return null;
        }
        RecordEnumeration e = this.enumerateRecords();
        if (e == null)
        {
            return null;
        }
        // Sized from numRecords. If iteration throws, the ids read so far are kept and the
        // remaining slots stay 0.
        int[] result = new int[e.numRecords()];
        int i = 0;
        try
        {
            while (e.hasNextElement())
            {
                result[i++] = e.nextRecordId();
            }
            e.destroy();
        }
        catch (Exception ex)
        {
            PersistentStore.logError(ex, "getAllRecordIds", this.storeName);
        }
        this.release();
        return result;
    }

    public final synchronized byte[] getRecord(int recordId)
    {
        if (!this.ensureOpen())
        {
            return null;
        }
        byte[] data = null;
        try
        {
            int size = this.store.getRecordSize(recordId);
            // A zero-length record, or an allocation that returns null, gives null.
            if (size > 0 && (data = IoUtil.allocate(size)) != null)
            {
                this.store.getRecord(recordId, data, 0);
            }
        }
        catch (Throwable e)
        {
            PersistentStore.logError(e, "getRecord", "id=" + recordId + ", " + this.storeName);
            // an error gives null, not the unfilled buffer
            data = null;
            // Releasing and reopening here keeps the count balanced: together with the release in
            // finally, this path ends at the count it started with.
            this.release();
            this.ensureOpen();
        }
        finally
        {
            this.release();
        }
        return data;
    }

    public final synchronized int addRecord(byte[] data) throws RecordStoreFullException
    {
        return this.addRecordSlice(data, 0, data.length);
    }

    public final synchronized int addRecordSlice(byte[] data, int offset, int length) throws RecordStoreFullException
    {
        if (!this.ensureOpen())
        {
            return -1;
        }
        int result = -1;
        try
        {
            result = this.store.addRecord(data, offset, length);
        }
        catch (RecordStoreFullException e)
        {
            // A full store is logged and rethrown so the caller can react; the release in finally
            // still runs.
            StringBuffer sb = new StringBuffer();
            sb.append("addRecord: ").append(e).append(" ").append(this.storeName);
            MainMidlet.log(sb.toString());
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure reopens the store and returns -1.
            PersistentStore.logError(e, "addRecord", this.storeName);
            this.release();
            this.ensureOpen();
            return result;
        }
        finally
        {
            this.release();
        }
        return result;
    }
}
