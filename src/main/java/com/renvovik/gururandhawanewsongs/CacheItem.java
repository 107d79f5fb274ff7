package com.renvovik.gururandhawanewsongs;

/**
 * One entry of the audio cache: where its file is, how large it is, its status and whether it is
 * downloaded.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    int size;
    Status status = Status.NONE;
    boolean downloaded;

    /**
     * The item an unknown file name answers with
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public String getPath()
    {
        return path;
    }

    public int getSize()
    {
        return size;
    }

    public Status getStatus()
    {
        return status;
    }

    public boolean isDownloaded()
    {
        return downloaded;
    }
}
