package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import dzebb.MainMidlet;
import javax.microedition.rms.RecordStore;

/**
 * Maps normalized names to record store names, keeping a pending list and a recent list that are
 * each capped at 150.
 */
public final class RecordCache
{
  public static void clearActiveKeys()
  {
    activeKeys.clear();
  }

  public static void deleteRecordStores(String[] paramArrayOfString)
  {
    if (paramArrayOfString == null)
    {
      return;
    }
    int i = paramArrayOfString.length;
    MainMidlet.log("BC: " + i);
    for (int j = 0; j < paramArrayOfString.length; j++)
    {
      if (StringUtil.isEmpty(paramArrayOfString[j])) continue; 
      // Deletes every "P_" store and every "C_" store not in activeKeys; all other names are
      // skipped.
      if ((!paramArrayOfString[j].startsWith("P_")) && ((!paramArrayOfString[j].startsWith("C_")) || (activeKeys.containsKey(paramArrayOfString[j])))) continue; 
      try
      {
        RecordStore.deleteRecordStore(paramArrayOfString[j]);
        // i counts the stores left, so the two log lines give the counts before and after.
        i--;
      }
      catch (Exception localException)
      {
        MainMidlet.log("ClearCache: " + localException); 
      }
    }
    MainMidlet.log("AC: " + i);
  }

  private static void addUnique(Vector recKeys, String paramString)
  {
    if (!recKeys.contains(paramString))
    {
      recKeys.addElement(paramString);
    }
    return;
  }

  private static void removeName(Vector recKeys, String paramString)
  {
    recKeys.removeElement(paramString);
    return;
  }

  /**
   * Empty names are ignored. The name leaves the pending list and is appended to the recent list
   * only if absent, so an existing entry keeps its place.
   */
  public static synchronized void register(String paramString1, String paramString2)
  {
    if (StringUtil.isEmpty(paramString1)) return; 
    if (StringUtil.isEmpty(paramString2)) return; 
    removeName(pendingNames, paramString1);
    addUnique(recentNames, paramString1);
    recordNames.put(paramString1, paramString2);
    activeKeys.put(paramString2, paramString2);
    return;
  }

  /**
   * Moves the name from the pending list to the recent list and marks its store active.
   */
  public static synchronized void markUsed(String paramString1, String paramString2)
  {
    if (StringUtil.isEmpty(paramString2)) return; 
    activeKeys.put(paramString2, paramString2);
    removeName(pendingNames, paramString1);
    addUnique(recentNames, paramString1);
    return;
  }

  // Evicts the oldest entries until at most 150 remain in the list.
  private static synchronized void trimCache(Vector recKeys)
  {
    if (recKeys == null)
    {
      return;
    }
    while (recKeys.size() > 150)
    {
      String localObject;
      // The head is the oldest name because addUnique appends. Its store is deleted and dropped
      // from activeKeys and the persistent cache before the list entry goes.
      PersistentStore.deleteStoreGuarded((String)(localObject = (String)recordNames.remove((String)recKeys.firstElement())), true);
      activeKeys.remove(localObject);
      recKeys.removeElementAt(0);
      PersistentCache.getInstance().removeByName((String)localObject);
    }
    return;
  }

  public static synchronized void trimAll()
  {
    // Each list is capped separately, so up to 300 names can stay mapped.
    trimCache(pendingNames);
    trimCache(recentNames);
    return;
  }

  /**
   * Returns the store name, or null for an empty name or empty data. A new name gets "C_" plus an
   * id and is not in activeKeys, so deleteRecordStores may delete it until markUsed or register is
   * called.
   */
  public static synchronized String store(String paramString, byte[] paramArrayOfByte)
  {
    if (StringUtil.isEmpty(paramString)) return null; 
    if (paramArrayOfByte == null) return null; 
    if (paramArrayOfByte.length == 0) return null; 
    paramString = StringUtil.normalize(paramString);
    // In bus mode nothing is written and null is returned.
    if (!MainMidlet.useBus)
    {
      Object localObject;
      if ((localObject = (String)recordNames.get(paramString)) == null)
      {
        // Ids restart each run, so names still mapped from an earlier run are skipped.
        do { localObject = "C_" + BufferPool.nextId(); } while (activeKeys.containsKey(localObject) || recordNames.contains(localObject));
        addUnique(pendingNames, paramString);
        recordNames.put(paramString, localObject);
      }
      PersistentStore.writeStoreGuarded((String)localObject, paramArrayOfByte, true);
      MainMidlet.log("S: " + pendingNames.size() + " " + recordNames.size() + " " + paramString + " " + (String)localObject);
      return (String)localObject;
    }
    BusRegistry.getBus();
    String storeName = paramString + MainMidlet.midlet.storeSuffix;
    return null;
  }

  public static synchronized boolean contains(String paramString)
  {
    if (StringUtil.isEmpty(paramString)) return false; 
    paramString = StringUtil.normalize(paramString);
    if (!MainMidlet.useBus)
    {
      if (!StringUtil.isEmpty((String) recordNames.get(paramString)))
      {
        return true;
      }
      return false;
    }
    FileService bus = BusRegistry.getBus();
    String storeName = paramString + MainMidlet.midlet.storeSuffix;
    // In bus mode the answer ignores the name.
    return bus.isEnabled();
  }

  public static synchronized byte[] load(String paramString)
  {
    if (StringUtil.isEmpty(paramString)) return null; 
    paramString = StringUtil.normalize(paramString);
    Object localObject1;
    if (!MainMidlet.useBus)
    {
      Object localObject2;
      if ((localObject2 = (String)recordNames.get(paramString)) == null)
      {
        return null;
      }
      if ((localObject1 = PersistentStore.readStoreGuarded((String) localObject2, true)) == null)
      {
        MainMidlet.log("Invalid Cache. Deleted: " + paramString + " " + (String)localObject2);
        remove(paramString);
      }
      return (byte[])localObject1;
    }
    FileService localSessionSocket = BusRegistry.getBus();
    String str1 = paramString + MainMidlet.midlet.storeSuffix;
    // In bus mode the snapshot is returned whatever the name.
    return localSessionSocket.getSnapshot();
  }

  public static synchronized void remove(String paramString)
  {
    if (StringUtil.isEmpty(paramString)) return; 
    paramString = StringUtil.normalize(paramString);
    if (!MainMidlet.useBus)
    {
      Object localObject;
      if ((localObject = (String)recordNames.remove(paramString)) != null)
      {
        PersistentStore.deleteStoreGuarded((String) localObject, true);
        activeKeys.remove(localObject);
        PersistentCache.getInstance().removeByName((String) localObject);
      }
      // Both lists are cleared even when no mapping existed.
      removeName(pendingNames, paramString);
      removeName(recentNames, paramString);
      return;
    }
    BusRegistry.getBus();
    String storeName = paramString + MainMidlet.midlet.storeSuffix;
    return;
  }

  /**
   * Used as a set: each store name maps to itself.
   */
  public static final Hashtable activeKeys = new Hashtable();
  public static final Hashtable recordNames = new Hashtable();
  private static final Vector recentNames = new Vector();
  private static final Vector pendingNames = new Vector();

}
