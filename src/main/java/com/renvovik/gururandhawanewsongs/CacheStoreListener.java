package com.renvovik.gururandhawanewsongs;

/**
 * Told of every status change of a cache entry
 */
public interface CacheStoreListener
{
    void onStatusChanged(String fileName, CacheItem.Status status);
}
