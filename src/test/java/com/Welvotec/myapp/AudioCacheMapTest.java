/*
 * Unit tests for AudioCacheMap run under Robolectric. The first checks that going over capacity
 * evicts the oldest entry, deletes its file and reports that to the listener. The second checks
 * that merging another map keeps a recorded download, and that two URLs with the same file name
 * get different paths.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void theOldestItemBeyondCapacityIsDroppedWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With capacity 2, the third URL pushes out the first. The listener records each removed
        // key together with its boolean third argument, so the assertion below can see which key
        // went and the flag it came with.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File file = new File(map.createFilePath("http://a/1.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilePath("http://a/1.mp3", file.getPath());
        map.setState("http://a/2.mp3", CacheItem.State.QUEUED);
        map.setState("http://a/3.mp3", CacheItem.State.QUEUED);
        assertFalse(map.hasItem("http://a/1.mp3"));
        // The first URL was the oldest of three entries, so it is evicted and its file is removed
        // with it.
        assertFalse(file.exists());
        assertEquals("[http://a/1.mp3 true]", deleted.toString());
    }

    @Test
    public void mergeKeepsARecordedDownloadAndNamesStayUnique() {
        AudioCacheMap map = new AudioCacheMap(16, null);
        AudioCacheMap other = new AudioCacheMap(16, null);
        map.setDownloaded("http://a/x.mp3", true);
        other.setState("http://a/x.mp3", CacheItem.State.STOPPED);
        other.setState("http://a/y.mp3", CacheItem.State.PAUSED);
        map.mergeFrom(other);
        assertTrue(map.isCached("http://a/x.mp3"));
        assertEquals(CacheItem.State.PAUSED, map.getState("http://a/y.mp3"));

        // Both URLs end in x.mp3, so the path created for the second must not collide with the one
        // now recorded for the first.
        map.setFilePath("http://a/x.mp3", map.createFilePath("http://a/x.mp3"));
        assertNotEquals(map.getFilePath("http://a/x.mp3"), map.createFilePath("http://b/x.mp3"));
    }
}
