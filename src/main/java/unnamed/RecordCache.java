/*
 * Maps item names to RecordStore names and tracks how names are used, all in static tables shared
 * by every caller. With MainMidlet.useBus false, store() gives each normalized name a fresh "C_"
 * store and lists it as pending. register and markUsed then move names to the recent list and mark
 * their stores active. trimAll evicts the oldest names beyond 150 in each list, and
 * deleteRecordStores removes "P_" stores and "C_" stores that are not active.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import dzebb.MainMidlet;
import javax.microedition.rms.RecordStore;

public final class RecordCache
{
  /**
   * Afterwards, deleteRecordStores treats every "C_" store as unused.
   */
  public static void clearActiveKeys()
  {
    activeKeys.clear();
  }

  /**
   * Not synchronized, unlike most methods here. A failed delete is logged and the store still
   * counts as left.
   */
  public static void deleteRecordStores(String[] storeNames)
  {
    if (storeNames == null)
    {
      return;
    }
    int left = storeNames.length;
    MainMidlet.log("BC: " + left);
    for (int i = 0; i < storeNames.length; i++)
    {
      if (StringUtil.isEmpty(storeNames[i])) continue; 
      // Only "P_" names are always deleted, and "C_" names only when absent from activeKeys. For
      // example "C_5" in activeKeys is kept, "P_x" is deleted and "X" is skipped.
      if ((!storeNames[i].startsWith("P_")) && ((!storeNames[i].startsWith("C_")) || (activeKeys.containsKey(storeNames[i])))) continue; 
      try
      {
        RecordStore.deleteRecordStore(storeNames[i]);
        // left counts the stores left, so the two log lines give the counts before and after.
        left--;
      }
      catch (Exception e)
      {
        MainMidlet.log("ClearCache: " + e); 
      }
    }
    MainMidlet.log("AC: " + left);
  }

  private static void addUnique(Vector names, String name)
  {
    if (!names.contains(name))
    {
      names.addElement(name);
    }
  }

  private static void removeName(Vector names, String name)
  {
    names.removeElement(name);
  }

  /**
   * Empty names are ignored. The name leaves the pending list and is appended to the recent list
   * only if absent, so an existing entry keeps its place.
   */
  public static synchronized void register(String name, String storeName)
  {
    if (StringUtil.isEmpty(name)) return; 
    if (StringUtil.isEmpty(storeName)) return; 
    removeName(pendingNames, name);
    addUnique(recentNames, name);
    // The name is used as given, without the normalization that store() applies.
    recordNames.put(name, storeName);
    activeKeys.put(storeName, storeName);
  }

  /**
   * Like register, but adds no name-to-store mapping and does not skip an empty name.
   */
  public static synchronized void markUsed(String name, String storeName)
  {
    if (StringUtil.isEmpty(storeName)) return; 
    activeKeys.put(storeName, storeName);
    removeName(pendingNames, name);
    addUnique(recentNames, name);
  }

  // Evicts the oldest entries until at most 150 remain in the list.
  private static synchronized void trimCache(Vector names)
  {
    if (names == null)
    {
      return;
    }
    while (names.size() > 150)
    {
      String storeName;
      // Each pass drops the oldest name's mapping, deletes its store and clears it from activeKeys
      // and PersistentCache. With 152 names, the two oldest are evicted.
      PersistentStore.deleteStoreGuarded(storeName = (String)recordNames.remove(names.firstElement()), true);
      activeKeys.remove(storeName);
      names.removeElementAt(0);
      PersistentCache.getInstance().removeByName(storeName);
    }
  }

  public static synchronized void trimAll()
  {
    // The pending list is trimmed before the recent one.
    trimCache(pendingNames);
    trimCache(recentNames);
  }

  /**
   * Returns null for an empty name, null data or empty data. A name that already has a store keeps
   * that store name and its data is overwritten.
   */
  public static synchronized String store(String name, byte[] data)
  {
    if (StringUtil.isEmpty(name)) return null; 
    if (data == null) return null; 
    if (data.length == 0) return null; 
    name = StringUtil.normalize(name);
    if (!MainMidlet.useBus)
    {
      String storeName;
      if ((storeName = (String)recordNames.get(name)) == null)
      {
        // Ids restart each run, so names still mapped from an earlier run are skipped.
        do { storeName = "C_" + BufferPool.nextId(); } while (activeKeys.containsKey(storeName) || recordNames.contains(storeName));
        addUnique(pendingNames, name);
        recordNames.put(name, storeName);
      }
      PersistentStore.writeStoreGuarded(storeName, data, true);
      MainMidlet.log("S: " + pendingNames.size() + " " + recordNames.size() + " " + name + " " + storeName);
      return storeName;
    }
    BusRegistry.getBus();
    String storeName = name + MainMidlet.midlet.storeSuffix;
    return null;
  }

  /**
   * Checks only the mapping and not whether the record store still exists.
   */
  public static synchronized boolean contains(String name)
  {
    if (StringUtil.isEmpty(name)) return false; 
    name = StringUtil.normalize(name);
    if (!MainMidlet.useBus)
    {
      if (!StringUtil.isEmpty((String) recordNames.get(name)))
      {
        return true;
      }
      return false;
    }
    NetworkCallback2 bus = BusRegistry.getBus();
    String storeName = name + MainMidlet.midlet.storeSuffix;
    return bus.isEnabled();
  }

  public static synchronized byte[] load(String name)
  {
    if (StringUtil.isEmpty(name)) return null; 
    name = StringUtil.normalize(name);
    byte[] data;
    if (!MainMidlet.useBus)
    {
      String storeName;
      if ((storeName = (String)recordNames.get(name)) == null)
      {
        return null;
      }
      // If the mapped store cannot be read, the mapping and the lists are removed through remove()
      // and null is returned.
      if ((data = PersistentStore.readStoreGuarded(storeName, true)) == null)
      {
        MainMidlet.log("Invalid Cache. Deleted: " + name + " " + storeName);
        remove(name);
      }
      return data;
    }
    NetworkCallback2 bus = BusRegistry.getBus();
    String storeName = name + MainMidlet.midlet.storeSuffix;
    return bus.getSnapshot();
  }

  /**
   * Drops the name from both lists even when it has no mapping.
   */
  public static synchronized void remove(String name)
  {
    if (StringUtil.isEmpty(name)) return; 
    name = StringUtil.normalize(name);
    if (!MainMidlet.useBus)
    {
      String storeName;
      if ((storeName = (String)recordNames.remove(name)) != null)
      {
        PersistentStore.deleteStoreGuarded(storeName, true);
        activeKeys.remove(storeName);
        PersistentCache.getInstance().removeByName(storeName);
      }
      removeName(pendingNames, name);
      removeName(recentNames, name);
      return;
    }
    BusRegistry.getBus();
    String storeName = name + MainMidlet.midlet.storeSuffix;
  }

  /**
   * A set of store names, each mapped to itself, marking the stores in use. deleteRecordStores
   * spares the ones listed here.
   */
  public static final Hashtable activeKeys = new Hashtable();
  /**
   * Maps each normalized name to its store name.
   */
  public static final Hashtable recordNames = new Hashtable();
  /**
   * Names that have been registered or used, oldest first, and trimmed from the front.
   */
  private static final Vector recentNames = new Vector();
  /**
   * Names stored but not yet registered or used, oldest first.
   */
  private static final Vector pendingNames = new Vector();

}
