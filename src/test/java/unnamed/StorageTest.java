package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings and credentials are kept in RMS and read back when the program starts again. */
public class StorageTest {
    @BeforeClass
    public static void start() throws Exception {
        Device.start();
    }

    @Test
    public void settingsAndCredentialsAreReadBackFromTheRecordStore() {
        ConfigStore.putAndSave("DEFAULT_USER", "alice");
        ConfigStore.putAndSave("PASSWORDMD5_alice", "5ebe2294ecd0e0f08eab7690d2a6ee69");
        ConfigStore.putAndSave("FONT_SIZE_IDX", "2");
        ConfigStore.loadConfig(); // what startApp reads after a restart
        assertEquals("alice", ConfigStore.getValue("DEFAULT_USER"));
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", ConfigStore.getValue("PASSWORDMD5_alice"));
        assertEquals("2", ConfigStore.getValue("FONT_SIZE_IDX"));
        assertEquals("x", ConfigStore.getValueOrDefault("MISSING", "x"));
    }

    @Test
    public void cachedRecordsAndTheCacheIndexSurviveAReload() {
        byte[] page = {1, 2, 3, 4};
        RecordCache.store("http://127.0.0.1/home", page);
        assertArrayEquals(page, RecordCache.load("http://127.0.0.1/home"));
        RecordCache.remove("http://127.0.0.1/home");
        assertNull(RecordCache.load("http://127.0.0.1/home"));

        PersistentCache cache = PersistentCache.getInstance();
        cache.open("T");
        cache.addEntry(new KeyValuePair("home", "store1"));
        cache.onComplete(); // saved when the program exits
        cache.open("T");
        cache.load();
        assertEquals(1, cache.entries.size());
        assertEquals("store1", ((KeyValuePair) cache.entries.elementAt(0)).value);
    }

    @Test
    public void overOneHundredFiftyCachedPagesKeepTheNewestWhenTheCacheIndexIsLoaded() {
        PersistentCache cache = PersistentCache.getInstance();
        cache.open("Pages");
        for (int i = 0; i <= 150; i++) {
            String url = "http://127.0.0.1/page" + i;
            cache.addEntry(new KeyValuePair(url, RecordCache.store(url, new byte[] {(byte) i})));
        }
        cache.onComplete();
        try {
            // loading the index registers the 151 pages, then trims the cache to 150
            cache.open("Pages");
            cache.load();
            assertNull(RecordCache.load("http://127.0.0.1/page0"));
            assertArrayEquals(new byte[] {(byte) 150}, RecordCache.load("http://127.0.0.1/page150"));
            assertEquals(150, cache.entries.size());
        } finally {
            for (int i = 0; i <= 150; i++) {
                RecordCache.remove("http://127.0.0.1/page" + i);
            }
        }
    }
}
