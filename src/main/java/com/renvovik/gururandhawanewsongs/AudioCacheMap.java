/*
 * Keeps the cache entries in a HashMap keyed by the file name string. Getters on an unknown name
 * answer with a fresh default CacheItem and leave the map unchanged. Setters go through itemFor,
 * which stores an entry on first use. Only status changes reach the listener, including the one
 * made inside setSizeAndStatus. writeToParcel writes the entry count, then for each entry its key,
 * path, size, status name and downloaded flag. CREATOR reads these back in the same order into a
 * new map with no listener.
 */
package com.renvovik.gururandhawanewsongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries, keyed by the remote URI of each file. A setter on an unknown name
 * creates its entry. The parcel form holds the entries, not the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    /**
     * A single instance shared by every user of EMPTY; a setter called on it changes that shared
     * instance.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheStoreListener listener;

    /**
     * Returns the stored item, creating and storing it if absent, so the field writes done by the
     * setters land in the map.
     */
    private CacheItem itemFor(String fileName)
    {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileName)
    {
        CacheItem item = items.get(fileName);
        // The default item is not stored, so writes to it are lost and contains() stays false.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath()
    {
        // Depends on the external storage root, so the folder moves if that root changes.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renvovik.gururandhawanewsongs/cache").getPath();
    }

    @Override
    public void setListener(CacheStoreListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setSize(String fileName, int size)
    {
        itemFor(fileName).size = size;
    }

    @Override
    public void setSizeAndStatus(String fileName, int size, CacheItem.Status status)
    {
        setSize(fileName, size);
        setStatus(fileName, status);
    }

    @Override
    public void setStatus(String fileName, CacheItem.Status status)
    {
        // The status is stored before the listener runs, so a listener that reads getStatus sees
        // the new value.
        itemFor(fileName).status = status;
        // The listener stays null until setListener is called, and again on a map built by
        // CREATOR.
        if (listener != null) {
            listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setPath(String fileName, String path)
    {
        itemFor(fileName).path = path;
    }

    @Override
    public void setDownloaded(String fileName, boolean downloaded)
    {
        itemFor(fileName).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fileName)
    {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName)
    {
        // An unknown name answers false through the default item.
        return getItem(fileName).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fileName)
    {
        return getItem(fileName).status;
    }

    @Override
    public String getPath(String fileName)
    {
        return getItem(fileName).path;
    }

    /**
     * Where the entry's file is written while it downloads
     */
    @Override
    public String getTempPath(String fileName)
    {
        // Unknown names have path "", giving "" rather than ".tmp". For example, "/music/a.mp3"
        // gives "/music/a.mp3.tmp".
        String path = getPath(fileName);
        return (path.length() > 0) ? FileDownloader.tempPath(path) : "";
    }

    /**
     * A new path in the cache folder, named after the URI's last segment and unique at each call
     */
    @Override
    public String generatePath(String fileName)
    {
        String name = Uri.parse(fileName).getLastPathSegment();
        // A URI with no path segment gives null, and an empty segment gives ""; both fall back to
        // "audio".
        if (name == null || name.length() <= 0) {
            name = "audio";
        }
        // getLastPathSegment decodes escapes, so an encoded slash could appear in the name;
        // replacing '/' keeps the file directly in the cache folder.
        return new File(getCacheDirPath(), UUID.randomUUID() + "_" + name.replace('/', '_')).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The count comes first, so CREATOR knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.size);
            // The status is stored by enum name and read back with valueOf, so renaming a constant
            // makes previously saved data unreadable.
            out.writeString(item.status.name());
            // The boolean is written as 1 or 0, and read back as true for any nonzero value.
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            // Reads exactly count entries; a count of zero or less yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // itemFor is reachable here because CREATOR is nested in the class. A key that
                // repeats in the data refills the same entry.
                CacheItem item = map.itemFor(in.readString());
                item.path = in.readString();
                item.size = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
