package com.renvovik.gururandhawanewsongs;

import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, in its parcel form, to FILENAME among the app's private files, off
 * the main thread, then broadcasts SAVED or ERROR with FILENAME
 */
public class AudioCacheSaver extends BackgroundService
{
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.renvovik.gururandhawanewsongs.extra.AUDIO_CACHE");
        // The map is copied here, on the main thread that changes it, and written out from the copy
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        final byte[] data = parcel.marshall();
        parcel.recycle();
        worker.execute(() -> {
            String action = "SAVED";
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(data);
            }
            catch (IOException e) {
                action = "ERROR";
            }
            Intent broadcast = new Intent("com.renvovik.gururandhawanewsongs.AudioCacheSaver.broadcast." + action);
            broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME", fileName);
            reply(broadcast, startId);
        });
        return START_NOT_STICKY;
    }
}
