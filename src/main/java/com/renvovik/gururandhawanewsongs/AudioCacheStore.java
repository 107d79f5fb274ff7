package com.renvovik.gururandhawanewsongs;

/**
 * The cache entries, keyed by the remote URI of each file
 */
public interface AudioCacheStore
{
    CacheItem getItem(String fileName);

    /**
     * The folder of the audio files. Named apart from Context.getCacheDir, which the service
     * inherits and which returns a File.
     */
    String getCacheDirPath();

    void setListener(CacheStoreListener listener);

    void setSize(String fileName, int size);

    void setSizeAndStatus(String fileName, int size, CacheItem.Status status);

    void setStatus(String fileName, CacheItem.Status status);

    void setPath(String fileName, String path);

    void setDownloaded(String fileName, boolean downloaded);

    boolean contains(String fileName);

    boolean isCached(String fileName);

    CacheItem.Status getStatus(String fileName);

    String getPath(String fileName);

    String getTempPath(String fileName);

    String generatePath(String fileName);
}
