/*
 * Drives AudioCacheService and the three background services against a local HttpServer.
 * Robolectric only records startService calls, so runStarted takes the next recorded intent,
 * builds that service from it and polls until a condition holds. While polling it idles the main
 * looper, which delivers the broadcasts that reply() posts. Broadcasts are read back from the
 * shadow application by action through sent and last. The server chooses its reply from the
 * request path's ending.
 */
package com.renvovik.gururandhawanewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by every action and extra name used in these tests.
     */
    private static final String P = "com.renvovik.gururandhawanewsongs.";
    /**
     * The file name the tests expect SAVE_CACHE and LOAD_CACHE to use when no FILENAME extra is
     * given.
     */
    private static final String DEFAULT_FILE = "com.renvovik.gururandhawanewsongs_cache.dat";
    /**
     * Body served for ordinary paths; downloads are compared with it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts server hits, so the tests can tell whether a download used the cache or the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the slow.mp3 reply halfway until counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // page.mp3 gets an HTML body typed text/html; every other path gets AUDIO typed
            // audio/mpeg.
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith("slow.mp3")) {
                // half the body, then the rest once the test releases it
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                // One 8192-byte chunk, flushed so the client gets the headers and starts reading
                // while the rest is held back.
                out.write(new byte[8192]);
                out.flush();
                try {
                    // Waits up to 10 seconds, so a test that never releases still lets the handler
                    // finish.
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(new byte[8192]);
                out.close();
                return;
            }
            // missing.mp3 gets 404, which FileDownloader rejects by status code.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer()
    {
        // Counted down before stop, so a handler still waiting on slow.mp3 can return.
        release.countDown();
        server.stop(0);
    }

    /**
     * Extras come as name/value pairs. For example, ("DOWNLOAD", "FROM_URI", uri) builds action P
     * + "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI" set to uri.
     */
    private static Intent command(String action, String... extras)
    {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static ServiceController<AudioCacheService> start(Intent intent)
    {
        // Creates the service and delivers one start command with flags 0 and startId 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs the service that was started last, as Android would, and waits until done holds
     */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type, BooleanSupplier done)
    {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails early if a different service was started than the one the test expects.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Building the service from the recorded intent plays the part Android would play in
        // starting it.
        ServiceController<T> controller = Robolectric.buildService(type, started).create().startCommand(0, 1);
        waitFor(done);
        return controller;
    }

    private static void waitFor(BooleanSupplier done)
    {
        // Gives each wait a 10-second deadline, checked every 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        // Idling runs the main-looper tasks posted by reply(), so broadcasts from worker threads
        // are sent and received.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> sent(String action)
    {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches the full action exactly, so "AudioCache.broadcast.ERROR" and
            // "FileDownloader.broadcast.ERROR" stay apart.
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action)
    {
        List<Intent> found = sent(action);
        // Fails with the action's name when no such broadcast was sent.
        assertFalse("no " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private AudioCacheService downloaded(String uri)
    {
        // The service's DOWNLOAD command starts FileDownloader, which runStarted then runs until
        // the entry reaches DOWNLOADED.
        AudioCacheService service = start(command("DOWNLOAD", "FROM_URI", uri)).get();
        runStarted(FileDownloader.class, () -> service.getStatus(uri) == CacheItem.Status.DOWNLOADED);
        return service;
    }

    private AudioCacheService loadedDefault()
    {
        // The first service fills one entry and saves it to the default file.
        AudioCacheService saved = start(command("START")).get();
        saved.setPath("a", "/music/a.mp3");
        saved.setDownloaded("a", true);
        saved.setStatus("a", CacheItem.Status.DOWNLOADED);
        // Called on the same instance, so the map holding entry "a" is the one saved.
        saved.onStartCommand(command("SAVE_CACHE"), 0, 2);
        runStarted(AudioCacheSaver.class, () -> !sent("AudioCache.broadcast.SAVED").isEmpty());
        // A second service instance loads the file, so its entry can only have come from the saved
        // data.
        AudioCacheService service = start(command("LOAD_CACHE")).get();
        runStarted(AudioCacheLoader.class, () -> !sent("AudioCache.broadcast.LOADED").isEmpty());
        return service;
    }

    @Test
    public void startRegistersReceiversAndForwardsStatusChanges()
    {
        AudioCacheService service = start(command("START")).get();
        // START is expected to register three receivers; the destroy test checks that the same
        // three are removed.
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
        List<String> heard = new ArrayList<>();
        service.setListener((fileName, status) -> heard.add(fileName + " " + status));
        service.setStatus("a", CacheItem.Status.READY);
        assertEquals(Arrays.asList("a READY"), heard);
        Intent change = last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("a", change.getStringExtra(P + "extra.FILE"));
        assertEquals("READY", change.getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void downloadFetchesOnceAndReusesTheCachedFile() throws Exception
    {
        String uri = base + "song.mp3";
        Intent download = command("DOWNLOAD", "FROM_URI", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        ServiceController<AudioCacheService> controller = start(download);
        AudioCacheService service = controller.get();
        // Waits until the downloader's broadcasts have moved the entry to DOWNLOADED.
        runStarted(FileDownloader.class, () -> service.getStatus(uri) == CacheItem.Status.DOWNLOADED);
        List<String> statuses = new ArrayList<>();
        for (Intent change : sent("AudioCache.broadcast.STATUS_CHANGE")) {
            statuses.add(change.getStringExtra(P + "extra.STATUS"));
        }
        // Status changes are expected in the order QUEUED, DOWNLOADING, DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertTrue(service.isCached(uri));
        assertTrue(last("AudioCache.broadcast.DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));

        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with status READY, starts no
        // downloader and makes no second request.
        controller.withIntent(command("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        assertEquals(service.getPath(uri), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, requests.get());

        Intent overwrite = command("DOWNLOAD", "FROM_URI", uri);
        overwrite.putExtra(P + "extra.OVERWRITE", true);
        // OVERWRITE forces a new fetch even though the file is cached, so the request count
        // reaches 2.
        controller.withIntent(overwrite).startCommand(0, 3);
        runStarted(FileDownloader.class, () -> service.getStatus(uri) == CacheItem.Status.DOWNLOADED);
        assertEquals(2, requests.get());
    }

    @Test
    public void downloadOfMissingOrHtmlReplyEndsInError()
    {
        // missing.mp3 fails on its 404; page.mp3 is expected to fail on its text/html type.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String uri = base + name;
            AudioCacheService service = start(command("DOWNLOAD", "FROM_URI", uri)).get();
            runStarted(FileDownloader.class, () -> service.getStatus(uri) == CacheItem.Status.ERROR);
            String message = last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            // Both FileDownloader messages end with the URI, as in "HTTP 404 for
            // <base>missing.mp3", so each contains the file name.
            assertTrue(message, message.contains(name));
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            // The service is expected to pass the downloader's message through unchanged.
            assertEquals(message, error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            // Neither the target file nor the temp file may remain after a failed fetch.
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(new File(service.getTempPath(uri)).exists());
        }
    }

    @Test
    public void downloaderCancelledByDestroyLeavesNoFile()
    {
        String uri = base + "slow.mp3";
        start(command("DOWNLOAD", "FROM_URI", uri));
        ServiceController<FileDownloader> downloader =
                runStarted(FileDownloader.class, () -> !sent("FileDownloader.broadcast.DOWNLOADING").isEmpty());
        String path = last("FileDownloader.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
        // destroy sets the flag first; the release then lets the blocked read return. The loop
        // sees the flag and gives up, so CANCELLED is sent.
        downloader.destroy();
        release.countDown();
        waitFor(() -> !sent("FileDownloader.broadcast.CANCELLED").isEmpty());
        assertFalse(new File(path).exists());
        // The temp file is removed by fetch's finally block.
        assertFalse(new File(FileDownloader.tempPath(path)).exists());
    }

    @Test
    public void downloaderKeepsAnExistingFileWithoutOverwrite() throws Exception
    {
        File existing = new File(app.getFilesDir(), "kept.mp3");
        Files.write(existing.toPath(), new byte[] {1, 2});
        // FileDownloader is started directly with a TO_PATH that already exists and no OVERWRITE
        // extra.
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", base + "song.mp3");
        intent.putExtra(P + "extra.TO_PATH", existing.getPath());
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        waitFor(() -> !sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        // Zero requests shows the existing file was kept without contacting the server.
        assertEquals(0, requests.get());
        // The file still holds its original two bytes.
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() throws Exception
    {
        String uri = base + "song.mp3";
        AudioCacheService service = downloaded(uri);
        String path = service.getPath(uri);
        // DELETE is expected to remove the file but keep the entry, now not cached and READY.
        service.onStartCommand(command("DELETE", "FROM_URI", uri), 0, 2);
        waitFor(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(new File(path).exists());
        assertTrue(service.contains(uri));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));

        // The path points at a non-empty folder, which File.delete cannot remove, so the delete
        // ends in ERROR.
        File folder = new File(app.getFilesDir(), "full");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setPath("b", folder.getPath());
        service.setDownloaded("b", true);
        // delete returns true here although the removal fails later, because the failure arrives
        // by broadcast.
        assertTrue(service.delete("b"));
        waitFor(() -> !sent("AudioCache.broadcast.ERROR").isEmpty());
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals("b", error.getStringExtra(P + "extra.FILE"));
        // The expected message is the app's unable_to_delete_file text filled with the folder
        // path.
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A name with no cached file is expected to answer false.
        assertFalse(service.delete("not cached"));
    }

    @Test
    public void saveCacheWithoutFileNameWritesTheDefaultFile()
    {
        AudioCacheService service = start(command("START")).get();
        service.setStatus("a", CacheItem.Status.READY);
        // SAVE_CACHE without FILENAME should write DEFAULT_FILE, and the file must not be empty.
        service.onStartCommand(command("SAVE_CACHE"), 0, 2);
        runStarted(AudioCacheSaver.class, () -> !sent("AudioCache.broadcast.SAVED").isEmpty());
        assertEquals(DEFAULT_FILE, last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath(DEFAULT_FILE).length() > 0);
    }

    @Test
    public void loadCacheRestoresEntriesInANewService()
    {
        AudioCacheService service = loadedDefault();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus("a"));
        assertEquals("/music/a.mp3", service.getPath("a"));
        assertTrue(service.isCached("a"));
        List<String> heard = new ArrayList<>();
        service.setListener((fileName, status) -> heard.add(fileName + " " + status));
        // After loading, status changes still reach the new listener and still produce
        // STATUS_CHANGE broadcasts.
        service.setStatus("a", CacheItem.Status.READY);
        assertEquals(Arrays.asList("a READY"), heard);
        assertEquals("READY", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void pendingLoadStartsWhenTheSaveEnds()
    {
        AudioCacheService service = start(command("SAVE_CACHE", "FILENAME", "other.dat")).get();
        // Set directly while the save is queued, so the load has to wait for SAVED.
        service.pendingLoadFile = "other.dat";
        runStarted(AudioCacheSaver.class, () -> !sent("AudioCache.broadcast.SAVED").isEmpty());
        // SAVED clears the pending name and starts the loader for that file.
        assertEquals("", service.pendingLoadFile);
        runStarted(AudioCacheLoader.class, () -> !sent("AudioCache.broadcast.LOADED").isEmpty());
        // loadedFileName records which file the map came from.
        assertEquals("other.dat", service.loadedFileName);
    }

    @Test
    public void loadOfAMissingFileKeepsTheMap()
    {
        ServiceController<AudioCacheService> controller = start(command("START"));
        AudioCacheService service = controller.get();
        service.setStatus("a", CacheItem.Status.READY);
        // none.dat does not exist, so the loader replies ERROR.
        controller.withIntent(command("LOAD_CACHE", "FILENAME", "none.dat")).startCommand(0, 2);
        runStarted(AudioCacheLoader.class, () -> !sent("AudioCache.broadcast.ERROR").isEmpty());
        // The failed load leaves the current map and its entries in place.
        assertEquals(CacheItem.Status.READY, service.getStatus("a"));
        // loadedFileName stays "" after a failed load.
        assertEquals("", service.loadedFileName);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindGivesTheServiceAndItsStore()
    {
        AudioCacheService service = start(command("START")).get();
        // The cast is unchecked because onBind returns a plain IBinder, hence the suppressed
        // warning.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        assertSame(service, binder.getService());
        binder.getService().setSizeAndStatus("a", 12, CacheItem.Status.QUEUED);
        CacheItem item = binder.getService().getItem("a");
        assertEquals(12, item.getSize());
        assertEquals(CacheItem.Status.QUEUED, item.getStatus());
        // An unknown name answers the default NONE status through the binder as well.
        assertEquals(CacheItem.Status.NONE, binder.getService().getItem("b").getStatus());
    }

    @Test
    public void destroyAfterLoadSavesToTheLoadedFile()
    {
        AudioCacheService service = loadedDefault();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // Destroy is expected to unregister the three receivers and start a saver for the loaded
        // file.
        service.onDestroy();
        assertEquals(receivers - 3, shadowOf(app).getRegisteredReceivers().size());
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals(DEFAULT_FILE, save.getStringExtra(P + "extra.FILENAME"));
        // Afterwards the service no longer reports entry "a", which answers the default NONE.
        assertEquals(CacheItem.Status.NONE, service.getStatus("a"));
    }
}
