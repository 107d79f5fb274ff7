package com.renvovik.gururandhawanewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What FileDownloader, AudioCacheSaver and AudioCacheLoader share: one worker thread that runs
 * their start commands in turn, and replies sent on the main thread
 */
abstract class BackgroundService extends Service
{
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Sends the broadcast on the main thread, then stops the service if startId was its last
     * command (a negative startId stops nothing)
     */
    final void reply(final Intent broadcast, final int startId)
    {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        handler.post(() -> {
            sendBroadcast(broadcast);
            if (startId >= 0) {
                stopSelf(startId);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        worker.shutdown();
    }
}
