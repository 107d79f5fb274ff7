/*
 * Unit tests for AudioCacheMap: default answers for unknown names, which setters create entries,
 * which setters notify the listener, how cache paths are generated, and a parcel round trip. The
 * round trip keeps the entries and drops the listener.
 */
package com.renvovik.gururandhawanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the Android classes the map uses, such as Parcel, Uri and Environment, on
 * the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void unknownNamesAnswerDefaultsAndSettersCreateEntries()
    {
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.contains("a"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("a"));
        assertEquals("", map.getPath("a"));
        // An unknown name has path "", so its temp path is "" rather than ".tmp".
        assertEquals("", map.getTempPath("a"));
        map.setPath("a", "/music/a.mp3");
        assertTrue(map.contains("a"));
        // setPath alone creates the entry, but downloaded stays false until setDownloaded.
        assertFalse(map.isCached("a"));
        assertEquals(FileDownloader.tempPath("/music/a.mp3"), map.getTempPath("a"));
        map.setDownloaded("a", true);
        assertTrue(map.isCached("a"));
    }

    @Test
    public void statusSettersTellTheListener()
    {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((fileName, status) -> heard.add(fileName + " " + status));
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setSizeAndStatus("b", 7, CacheItem.Status.ERROR);
        // setSize does not notify, so the listener hears only the two status changes.
        map.setSize("a", 3);
        assertEquals(Arrays.asList("a QUEUED", "b ERROR"), heard);
        assertEquals(7, map.getItem("b").getSize());
    }

    @Test
    public void generatedPathsAreNewFilesInTheCacheFolder()
    {
        AudioCacheMap map = new AudioCacheMap();
        String first = map.generatePath("http://127.0.0.1/songs/a.mp3");
        String second = map.generatePath("http://127.0.0.1/songs/a.mp3");
        // The random UUID prefix makes two calls with the same URI differ.
        assertNotEquals(first, second);
        assertEquals(map.getCacheDirPath(), new File(first).getParent());
        // The URI's last segment "a.mp3" is kept as the file name suffix.
        assertTrue(first.endsWith("a.mp3"));
    }

    @Test
    public void parcelCarriesTheEntriesButNotTheListener()
    {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((fileName, status) -> heard.add(fileName));
        map.setSizeAndStatus("a", 5, CacheItem.Status.DOWNLOADED);
        map.setPath("a", "/music/a.mp3");
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.CANCELLED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The marshal and unmarshal steps mirror what the saver writes and the loader reads.
        byte[] data = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        CacheItem a = copy.getItem("a");
        assertEquals(Arrays.asList("/music/a.mp3", 5, CacheItem.Status.DOWNLOADED, true),
                Arrays.asList(a.getPath(), a.getSize(), a.getStatus(), a.isDownloaded()));
        assertEquals(CacheItem.Status.CANCELLED, copy.getStatus("b"));
        assertFalse(copy.isCached("b"));
        heard.clear();
        copy.setStatus("a", CacheItem.Status.READY);
        // The copy was built by CREATOR and has no listener, so the original listener hears
        // nothing from it.
        assertTrue(heard.isEmpty());
    }
}
