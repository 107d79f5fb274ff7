/*
 * Loads a saved audio cache map in the background. The bytes of the named private file are read,
 * unmarshalled into a Parcel and rebuilt into an AudioCacheMap by its CREATOR. The outcome is
 * broadcast as LOADED carrying the map, or as ERROR. The work runs on the single worker thread
 * inherited from BackgroundService. reply() then posts the broadcast to the main thread and stops
 * the service for this startId.
 */
package com.renvovik.gururandhawanewsongs;

import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads FILENAME, as written by {@link AudioCacheSaver}, into a new map off the main thread, then
 * broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME when the file is missing
 * or unreadable
 */
public class AudioCacheLoader extends BackgroundService
{
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
        worker.execute(() -> {
            Intent broadcast = new Intent();
            try {
                File file = getFileStreamPath(fileName);
                // For a file that does not exist, length() is 0, and opening the stream below
                // throws FileNotFoundException, an IOException, so the reply is ERROR.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it is reset to 0
                // before the CREATOR reads the entry count.
                parcel.setDataPosition(0);
                // Entries are read in the order writeToParcel wrote them. Unreadable bytes surface
                // as a RuntimeException and fall into ERROR, for example a status name that
                // valueOf rejects.
                AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.AUDIO_CACHE", cache);
            }
            catch (IOException | RuntimeException e) {
                // The same action covers both an I/O failure and a parse failure, so a receiver
                // cannot tell them apart.
                broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCacheLoader.broadcast.ERROR");
            }
            // FILENAME is added on both paths, so a receiver can match either reply to the file it
            // asked for.
            broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME", fileName);
            reply(broadcast, startId);
        });
        // START_NOT_STICKY: if the process is killed, Android does not restart the service to redo
        // this load.
        return START_NOT_STICKY;
    }
}
