/*
 * Downloads remote audio into a local cache directory, keeps a per-URI cache entry up to date and
 * saves or loads the whole cache map, all through other services that report back by broadcast.
 * Every AudioCacheStore call is delegated to the inner cache map. Downloads, saves and loads each
 * start a separate service (FileDownloader, AudioCacheSaver, AudioCacheLoader). Their result
 * broadcasts reach three inner receivers registered in onCreate, which update entries and
 * re-announce results under AudioCache broadcast actions. The receivers must be registered before
 * any request is made, or the results are missed; onDestroy unregisters them, saves the map under
 * the last loaded file name and drops it.
 */
package com.renvovik.gururandhawanewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that downloads remote audio into a local cache, keeps track of the cache entries
 * and saves, loads or deletes them on request.
*/
public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Set when a loader service is started and cleared when its LOADED, CANCELLED or ERROR
     * broadcast is handled or the receivers are set up or torn down.
     */
    private boolean loading;
    /**
     * Set when a saver service is started and cleared when its result broadcast is handled or the
     * receivers are set up or torn down.
     */
    private boolean saving;
    /**
     * Name of the load in flight; a repeat loadCache for it returns early, and loader broadcasts
     * naming any other file are ignored. Empty when no load is running.
     */
    private String loadFileName;
    /**
     * Name of the save in flight; a repeat saveCache for it returns early, and saver broadcasts
     * naming any other file are ignored. Empty when no save is running.
     */
    private String saveFileName;
    /**
     * Name of the last successfully loaded cache file; onDestroy saves the map back under it, and
     * while it is empty that save does nothing.
     */
    String loadedFileName = "";
    /**
     * A load waiting for the current save to end: every save outcome starts it and then clears it,
     * and starting or finishing a load of the same name also clears it.
     */
    String pendingLoadFile = "";
    /**
     * Outer observer; it hears each status change only after the STATUS_CHANGE broadcast for it
     * has been sent.
     */
    private CacheStoreListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();


    /**
     * Backing store for all AudioCacheStore calls; it is replaced by the map from a LOADED
     * broadcast and set to null in onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();


    @Override
    public final CacheItem getItem(String fileName)
    {
        // After onDestroy the cache is null, so the delegates fall back to neutral values: an
        // empty item here, empty strings for paths, false for checks, NONE for status, and the
        // setters do nothing.
        return (cache != null) ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath()
    {
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(final CacheStoreListener listener)
    {
        // The inner map keeps its own forwarding listener, set in onCreate and after each load,
        // and that listener calls the one stored here.
        this.listener = listener;
    }

    @Override
    public final void setSize(String fileName, int size)
    {
        if (cache != null) {
            cache.setSize(fileName, size);
        }
    }

    @Override
    public final void setSizeAndStatus(String fileName, int size, CacheItem.Status status)
    {
        if (cache != null) {
            cache.setSizeAndStatus(fileName, size, status);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItem.Status status)
    {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setPath(String fileName, String path)
    {
        if (cache != null) {
            cache.setPath(fileName, path);
        }
    }

    @Override
    public final void setDownloaded(String fileName, boolean downloaded)
    {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }


    /**
     * @param fileName The remote URI to download
     * @param overwrite Whether to download again even if the file is already cached
     * @param playOnCompletion Whether or not to automatically play the file once downloaded
     */
    public final boolean download(final String fileName, boolean overwrite, boolean playOnCompletion)
    {
        // A null or empty URI, or a destroyed service, starts nothing and returns false.
        if (cache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        // Shortcut: if overwrite is false and the entry is cached with its file still on disk,
        // nothing is downloaded. The entry is set READY, and ALREADY_IN_CACHE carries the URI, the
        // path and the autoplay flag so a listener can play it at once. If the file has gone, the
        // code falls through and downloads it again.
        if (!overwrite && cache.isCached(fileName)) {
            String path = cache.getPath(fileName);
            if ((new File(path)).exists()) {
                cache.setStatus(fileName, CacheItem.Status.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI", fileName);
                broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH", path);
                broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.AUTOPLAY", playOnCompletion);
                sendBroadcast(broadcast);
                return true;
            }
        }
        // Without a network, nothing is queued and false is returned.
        if (NetworkUtil.isNetworkAvailable()) {
            // QUEUED is set first, so status listeners hear of the request before FileDownloader
            // reports DOWNLOADING.
            cache.setStatus(fileName, CacheItem.Status.QUEUED);
            File file = new File(cache.getCacheDirPath());
            // Makes sure the cache directory exists before the downloader writes into it; a
            // directory that already exists is left as it is.
            file.mkdirs();
            // A path is generated for every new download and stored on the entry. It is then read
            // back for TO_PATH, so the downloader writes exactly where the entry points.
            String path = cache.generatePath(fileName);
            cache.setPath(fileName, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI", fileName);
            intent.putExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH", cache.getPath(fileName));
            // The downloader is asked to accept audio types, and the list of unacceptable MIME
            // types holds only text/html.
            intent.putExtra("com.renvovik.gururandhawanewsongs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.renvovik.gururandhawanewsongs.extra.AUTOPLAY", playOnCompletion);
            intent.putExtra("com.renvovik.gururandhawanewsongs.extra.OVERWRITE", false);
            ArrayList<String> list = new ArrayList<>();
            list.add("text/html");
            intent.putStringArrayListExtra("com.renvovik.gururandhawanewsongs.extra.UNACCEPTABLE_MIME_TYPES", list);
            // The download runs in FileDownloader, so true means it was started, not that it
            // finished; the outcome arrives through FileDownloaderReceiver.
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Error broadcast sender
     */
    final void broadcastError()
    {
        // Generic ERROR with an empty FILE extra and no message; it is sent for saver and loader
        // failures and for downloader errors that carry no message.
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Broadcasts a status change of a cache entry
     */
    final void broadcastStatusChange(final String fileName, CacheItem.Status status)
    {
        // The status travels as its enum name, so a receiver can turn it back with
        // CacheItem.Status.valueOf.
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.STATUS", status.name());
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FILE", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * To check if the cache has an entry for the specified file
     */
    @Override
    public final boolean contains(String fileName)
    {
        // The cache may hold an entry whose file is not yet cached, so contains can be true while
        // isCached is false.
        return (cache != null) ? cache.contains(fileName) : false;
    }

    /**
     * To check if the specified file is currently cached
     */
    @Override
    public final boolean isCached(String fileName)
    {
        return (cache != null) ? cache.isCached(fileName) : false;
    }

    /**
     * To check the status of the supplied filename
     */
    @Override
    public final CacheItem.Status getStatus(String fileName)
    {
        return (cache != null) ? cache.getStatus(fileName) : CacheItem.Status.NONE;
    }

    /**
     * To get the local path of a file within the filesystem
     */
    @Override
    public final String getPath(String fileName)
    {
        return (cache != null) ? cache.getPath(fileName) : "";
    }

    @Override
    public final String getTempPath(String fileName)
    {
        return (cache != null) ? cache.getTempPath(fileName) : "";
    }

    @Override
    public final String generatePath(String fileName)
    {
        return (cache != null) ? cache.generatePath(fileName) : "";
    }

    /**
     * Starts the {@link AudioCacheSaver} service to write the cache to the given file
     */
    final void saveCache(String fileName)
    {
        // Empty names are ignored; this also covers onDestroy when no cache file was ever loaded,
        // since loadedFileName is then empty.
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        // A second request for the file already being saved is dropped until SAVED, CANCELLED or
        // ERROR clears saveFileName. A different name starts a further saver.
        if (fileName.equals(saveFileName)) {
            //** unnecessary to do this twice
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map itself goes to the saver as an extra, which needs the concrete AudioCacheMap
        // type; every assignment to cache in this class uses that type.
        intent.putExtra("com.renvovik.gururandhawanewsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME", fileName);
        // The name is recorded before the service starts, so the saver receiver can match the
        // result broadcast against it.
        saving = true;
        saveFileName = fileName;
        startService(intent);
    }

    /**
     * Starts the {@link AudioCacheLoader} service to read the cache from the given file
     */
    final void loadCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(loadFileName)) {
            //** unnecessary to do this twice
            return;
        }
        // The loader gets only the file name; the loaded map comes back inside its LOADED
        // broadcast.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME", fileName);
        loading = true;
        loadFileName = fileName;
        startService(intent);
        // Starting a load of the pending file clears it, so a later save outcome does not start
        // the same load again.
        if (fileName.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    /**
     * @param fileName The file to delete from local cache
     */
    public final boolean delete(final String fileName)
    {
        // Null or empty names and a destroyed service return false.
        if (cache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        // Deletion is tried only while NetworkUtil reports a network; otherwise false is returned
        // and the entry is unchanged.
        if (NetworkUtil.isNetworkAvailable()) {
            // An entry that is not cached returns false. A cached entry with an empty path falls
            // through and returns true without any change.
            if (cache.isCached(fileName)) {
                final String path = cache.getPath(fileName);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // FileDeleteTask deletes in the background. On success the entry is marked
                        // not downloaded and READY, and DELETED is sent with the URI and path; on
                        // failure an ERROR goes out with a localized message naming the path.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success) {
                                    cache.setDownloaded(fileName, false);
                                    cache.setStatus(fileName, CacheItem.Status.READY);
                                    broadcastDeleted(fileName, path);
                                }
                                else {
                                    String msg = getString(R.string.unable_to_delete_file, path);
                                    broadcastError(fileName, msg);
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    }
                    else {
                        // The file is already gone from disk: the entry is reset at once and no
                        // DELETED broadcast is sent.
                        cache.setDownloaded(fileName, false);
                        cache.setStatus(fileName, CacheItem.Status.READY);
                    }
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
        // True means a delete was started or nothing was left to delete, not that the file is
        // already removed.
        return true;
    }


    final void broadcastCancelled(String fileName)
    {
        // Sent only for saver and loader cancellations, keyed by file name; a cancelled download
        // only sets the CANCELLED status.
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    private void broadcastDeleted(String fileName, String path)
    {
        // Tells listeners the local copy for the URI at the given path was removed.
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI", fileName);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH", path);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String fileName, String message)
    {
        // ERROR with a readable message; sent by delete failures and by downloader errors that
        // supply a message.
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FILE", fileName);
        sendBroadcast(broadcast);
    }

    private void broadcastSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    private void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fileName, String path)
    {
        Intent broadcast = new Intent();
        // Re-announces the downloader's progress under the AudioCache action, with the remote URI
        // and the target path.
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI", fileName);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH", path);
        sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fileName, String path, boolean autoplay)
    {
        Intent broadcast = new Intent();
        // Carries the autoplay flag given to download, so a listener knows whether to start
        // playback.
        broadcast.setAction("com.renvovik.gururandhawanewsongs.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI", fileName);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH", path);
        broadcast.putExtra("com.renvovik.gururandhawanewsongs.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is returned on each bind, so clients can reach its
        // methods.
        return new ServiceBinder<>(this);
    }


    /**
     * Creates the cache if needed and registers the broadcast receivers
     */
    @Override
    public void onCreate()
    {
        //** create the cache if it is null or EMPTY
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // EMPTY is compared by identity and swapped for a fresh map, so the setters never
            // write into the shared sentinel.
            cache = new AudioCacheMap();
        }
        // Forwarding listener: each status change is first broadcast as STATUS_CHANGE, then passed
        // to the outer listener if one is set. The loader receiver sets it again, because a loaded
        // map replaces this one.
        cache.setListener(new CacheStoreListener() {
            @Override
            public void onStatusChanged(final String fileName, CacheItem.Status status)
            {
                broadcastStatusChange(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });
        //** setup the downloader receiver
        if (downloaderReceiver == null) {
            // The downloader receiver covers the four FileDownloader outcomes, all in the default
            // category.
            IntentFilter intentFilter = new IntentFilter("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvovik.gururandhawanewsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.renvovik.gururandhawanewsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renvovik.gururandhawanewsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Save and load state is reset together with registration, so a freshly created
                // service starts with nothing in flight.
                saving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvovik.gururandhawanewsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.renvovik.gururandhawanewsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvovik.gururandhawanewsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent from within this application only
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        // From API 33 the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out. Older
        // versions use the overload without flags, which has no such option.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Returns true so that later binds are delivered to onRebind
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so result broadcasts arriving during teardown no
        // longer touch the cache being dropped.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // saveFileName was just reset to empty, so the duplicate check in saveCache cannot block
        // this save. For example, loadedFileName "a.dat" starts a saver for "a.dat", whose result
        // broadcast then finds no receiver here.
        saveCache(loadedFileName);
        if (cache != null) {
            // The forwarding listener is detached before the map is dropped; later delegate calls
            // get the null fallbacks.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action is compared to the incoming action string; an action matching none of them
        // does nothing.
        String action = intent.getAction();
        if (action.equals("com.renvovik.gururandhawanewsongs.AudioCache.action.START")) {
            //** nothing to do, starting the service is enough
        }
        else if (action.equals("com.renvovik.gururandhawanewsongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Save and load share this default file name when the FILENAME extra is missing or
                // empty.
                fileName = "com.renvovik.gururandhawanewsongs_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.renvovik.gururandhawanewsongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.renvovik.gururandhawanewsongs_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.renvovik.gururandhawanewsongs.AudioCache.action.SET_ITEM")) {
            //** not handled
        }
        else if (action.equals("com.renvovik.gururandhawanewsongs.AudioCache.action.DOWNLOAD")) {
            String downloadFrom = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI");
            // The OVERWRITE extra becomes download's overwrite argument, so true downloads again
            // even when the file is cached.
            boolean ignoreExisting = intent.getBooleanExtra("com.renvovik.gururandhawanewsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renvovik.gururandhawanewsongs.extra.AUTOPLAY", false);
            download(downloadFrom, ignoreExisting, autoplay);
        }
        else if (action.equals("com.renvovik.gururandhawanewsongs.AudioCache.action.DELETE")) {
            String deleteFileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI");
            // Delete is keyed by the same remote URI that names the cache entry.
            delete(deleteFileName);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted to redeliver
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * Local broadcast receiver to intercept messages from the {@link AudioCacheSaver} service instance
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.renvovik.gururandhawanewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
                // Only the save in flight counts; a broadcast for another name, or one arriving
                // after saveFileName was reset, is ignored.
                if (fileName == null || !fileName.equals(saveFileName)) {
                    return;
                }
                // Each of the three outcomes ends the save the same way: announce it, clear the
                // save state, then start any deferred load, so that load follows the finished
                // save.
                broadcastSaved(fileName);
                saving = false;
                saveFileName = "";
                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    //** there is a pending loadfile so execute it now
                    loadCache(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
            else if ("com.renvovik.gururandhawanewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(saveFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                saving = false;
                saveFileName = "";
                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    //** there is a pending loadfile so execute it now
                    loadCache(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
            else if ("com.renvovik.gururandhawanewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(saveFileName)) {
                    return;
                }
                broadcastError();
                saving = false;
                saveFileName = "";
                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    //** there is a pending loadfile so execute it now
                    loadCache(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
        }
    }


    /**
     * Local broadcast receiver to intercept messages from the {@link AudioCacheLoader} service instance
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.renvovik.gururandhawanewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
                // Only the load in flight counts; broadcasts for other names are ignored.
                if (fileName == null || !fileName.equals(loadFileName)) {
                    return;
                }
                // Recording the name makes onDestroy save the map back to the same file.
                loadedFileName = fileName;
                // The whole in-memory map is replaced by the loaded one, so entries set before the
                // load are gone unless the loaded map holds them.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.renvovik.gururandhawanewsongs.extra.AUDIO_CACHE");
                if (fileName.equals(pendingLoadFile)) {
                    //** the pending load of this file is already done
                    pendingLoadFile = "";
                }
                //** set our listener again
                cache.setListener(new CacheStoreListener() {
                    @Override
                    public void onStatusChanged(String fileName, CacheItem.Status status)
                    {
                        broadcastStatusChange(fileName, status);
                        if (listener != null) {
                            listener.onStatusChanged(fileName, status);
                        }
                    }
                });
                broadcastLoaded(fileName);
                loading = false;
                loadFileName = "";
            }
            else if ("com.renvovik.gururandhawanewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadFileName)) {
                    return;
                }
                // A cancelled or failed load leaves the current map and loadedFileName as they
                // were.
                broadcastCancelled(fileName);
                loading = false;
                loadFileName = "";
            }
            else if ("com.renvovik.gururandhawanewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadFileName)) {
                    return;
                }
                broadcastError();
                loading = false;
                loadFileName = "";
            }
        }
    }


    /**
     * Local broadcast receiver to intercept messages from the {@link FileDownloader} service instance
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI");
                // Broadcasts without a URI, or for a URI with no entry in the current map, are
                // ignored; the same guard opens each of the four branches.
                if (file == null || file.length() <= 0) {
                    return;
                }
                else if (!cache.contains(file)) {
                    return;
                }
                String path = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH");
                // The entry moves to DOWNLOADING, which sends STATUS_CHANGE through the listener,
                // and then a DOWNLOADING broadcast carrying the path.
                cache.setStatus(file, CacheItem.Status.DOWNLOADING);
                broadcastDownloading(file, path);
            }
            if ("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI");
                if (file == null || file.length() <= 0) {
                    return;
                }
                else if (!cache.contains(file)) {
                    return;
                }
                String path = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.TO_PATH");
                // The downloaded flag is set before the DOWNLOADED status, so a listener reacting
                // to that status change finds the flag already set.
                cache.setDownloaded(file, true);
                cache.setStatus(file, CacheItem.Status.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.renvovik.gururandhawanewsongs.extra.AUTOPLAY", false);
                broadcastDownloaded(file, path, autoplay);
            }
            else if ("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI");
                if (file == null || file.length() <= 0) {
                    return;
                }
                else if (!cache.contains(file)) {
                    return;
                }
                // A cancelled download only changes the status, announced through STATUS_CHANGE;
                // no CANCELLED broadcast is sent.
                cache.setStatus(file, CacheItem.Status.CANCELLED);
            }
            else if ("com.renvovik.gururandhawanewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.FROM_URI");
                if (file == null || file.length() <= 0) {
                    return;
                }
                else if (!cache.contains(file)) {
                    return;
                }
                cache.setStatus(file, CacheItem.Status.ERROR);
                final String message = intent.getStringExtra("com.renvovik.gururandhawanewsongs.extra.ERROR_MESSAGE");
                // The downloader's message is passed on when present; otherwise the generic ERROR
                // with an empty file is sent.
                if (message != null && message.length() > 0) {
                    broadcastError(file, message);
                }
                else {
                    broadcastError();
                }
            }
        }
    }

}
