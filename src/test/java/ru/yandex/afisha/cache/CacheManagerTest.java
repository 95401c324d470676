/*
 * Tests of CacheManager, a file cache under ya_cache in the app's external files directory whose
 * entries are keyed by RequestURL objects that carry a lifetime. putDataToCache writes an entry,
 * and getByteData reads it but drops an expired entry together with its file. A size limit evicts
 * the least recently used entries, and cleanUpCache runs on a background thread held in the static
 * cleanUpThread field, which the tests poll by reflection until it is cleared. Thread.sleep calls
 * keep the timestamps apart, so that expiry and recency order do not depend on timing luck.
 */
package ru.yandex.afisha.cache;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.model.cache.RequestURL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        context = RuntimeEnvironment.getApplication();
    }

    private static RequestURL key(String url, long timeLife) {
        // Every key shares the tag "t"; keys differ only in their URL and their lifetime.
        return new RequestURL("t", url, timeLife);
    }

    private File cacheDir() {
        // There is one file per entry here, named by the entry's getId().
        return new File(context.getExternalFilesDir(null), "ya_cache");
    }

    @Test
    public void anExpiredEntryIsDroppedWithItsFile() throws Exception {
        RequestURL shortLived = key("http://a", 1);
        CacheManager.putDataToCache(context, shortLived, new byte[]{1, 2, 3});
        // Sleeping past the lifetime of 1 makes the entry expired at the next read.
        Thread.sleep(5);

        assertNull(CacheManager.getByteData(context, shortLived));
        assertFalse(new File(cacheDir(), shortLived.getId()).exists());
        // The size counts stored bytes, so dropping the only entry brings it back to 0.
        assertEquals(0, CacheManager.getCacheSize(context));
    }

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedEntries() throws Exception {
        // Three 12 MB entries make 36 MB, which is over the 30 MB limit, so the third put has to
        // evict only the oldest entry: 24 MB then fits.
        byte[] twelveMb = new byte[12 * 1024 * 1024];
        RequestURL first = key("http://first", 60000);
        RequestURL second = key("http://second", 60000);
        RequestURL third = key("http://third", 60000);
        CacheManager.putDataToCache(context, first, twelveMb);
        Thread.sleep(5);
        CacheManager.putDataToCache(context, second, twelveMb);
        Thread.sleep(5);
        CacheManager.putDataToCache(context, third, twelveMb);

        assertNull(CacheManager.getByteData(context, first));
        assertNotNull(CacheManager.getByteData(context, second));
        assertNotNull(CacheManager.getByteData(context, third));

        RequestURL tooLarge = key("http://huge", 60000);
        // An entry larger than the whole cache is not stored at all.
        CacheManager.putDataToCache(context, tooLarge, new byte[30 * 1024 * 1024]);
        assertNull(CacheManager.getByteData(context, tooLarge));
    }

    @Test
    public void expiredEntriesCountOnceWhenAFullCacheMakesRoom() throws Exception {
        // A clean-up is recorded as just done, so the expired entry stays on disk until the full
        // cache has to make room.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("cacheCleanUpTime", System.currentTimeMillis()).commit();
        int mb = 1024 * 1024;
        RequestURL expired = key("http://expired", 1);
        RequestURL small = key("http://small", 60000);
        CacheManager.putDataToCache(context, expired, new byte[4 * mb]);
        Thread.sleep(5);
        CacheManager.putDataToCache(context, small, new byte[mb]);
        Thread.sleep(5);
        // After this put and the next one, 4 + 1 + 12 + 12 = 29 MB is in use.
        CacheManager.putDataToCache(context, key("http://b", 60000), new byte[12 * mb]);
        CacheManager.putDataToCache(context, key("http://c", 60000), new byte[12 * mb]);

        // 29 of 30 MB are used, so this entry frees 5 MB: the expired 4 MB and the oldest 1 MB
        CacheManager.putDataToCache(context, key("http://d", 60000), new byte[3 * mb / 2]);
        assertNull(CacheManager.getByteData(context, small));
        // 29 MB minus the 5 MB freed plus the new 1.5 MB gives 25.5 MB. Counting the expired entry
        // twice would evict more and change this total.
        assertEquals(25 * mb + mb / 2, CacheManager.getCacheSize(context));
    }

    @Test
    public void cleanUpDropsEntriesWithoutFilesAndFilesWithoutEntries() throws Exception {
        RequestURL kept = key("http://kept", 60000);
        RequestURL lost = key("http://lost", 60000);
        CacheManager.putDataToCache(context, kept, new byte[]{7});
        // Waiting lets the clean-up started by the first put finish, so it cannot race with the
        // file changes below.
        waitForCleanUp();
        CacheManager.putDataToCache(context, lost, new byte[]{8});
        // Deleting the file leaves an index entry with no data behind it.
        assertTrue(new File(cacheDir(), lost.getId()).delete());
        File orphan = new File(cacheDir(), "orphan");
        // An empty file that no entry refers to; the clean-up has to delete it.
        new FileOutputStream(orphan).close();

        // Removing the stored clean-up time makes cleanUpCache run now instead of skipping.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("cacheCleanUpTime").commit();
        CacheManager.cleanUpCache(context);
        waitForCleanUp();

        assertFalse(orphan.exists());
        // Only the one-byte kept entry survives, so the size is 1.
        assertEquals(1, CacheManager.getCacheSize(context));
        assertArrayEquals(new byte[]{7}, CacheManager.getByteData(context, kept));
    }

    /** Waits until the clean-up that the last call started has finished. */
    private void waitForCleanUp() throws Exception {
        // cleanUpThread is a private static field, hence setAccessible and get(null); it reads
        // null once no clean-up is running.
        java.lang.reflect.Field thread = CacheManager.class.getDeclaredField("cleanUpThread");
        thread.setAccessible(true);
        Backend.waitFor(() -> thread.get(null) == null);
    }
}
