/*
 * Drives AudioCacheService under Robolectric through its bound API and through started intents. It
 * runs against a local HTTP server that hands out audio bytes or an HTML page. Each test sends
 * commands and lets the host settle. It then checks the broadcasts the host received, the
 * service's cache map, the files on disk and the cache files saved in the app's file directory.
 * The service's map and the static registry of named cache maps are shared state that several
 * tests read and clear.
 */
package com.obterio.app;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.obterio.app.extra.";
    /**
     * Payload served for every path not ending in .html; downloaded files are compared with it
     * byte for byte.
     */
    private final byte[] audio = new byte[150000];
    private AppHost host;
    private AudioCacheService service;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Each byte is i*7 truncated to a byte, so the content varies along the file; for example,
        // index 37 gives 259, stored as 3.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free loopback port, which is read back when the URL is
        // built below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get a short page typed text/html, which the download test
            // expects to be refused. Any other path gets the audio bytes typed audio/mpeg.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The nanoTime segment gives each test its own URL, so no cache key matches one set by
        // another test.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + ".mp3";
        host = new AppHost();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.destroy();
    }

    /**
     * Builds an explicit intent to the service whose action is the service's action prefix
     * followed by a command name such as DOWNLOAD or DELETE.
     */
    private Intent command(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction("com.obterio.app.AudioCache.action." + action);
    }

    /**
     * Points a key at a real temporary file and sets its cached flag, so a test can check that the
     * service deletes that file.
     */
    private File cachedFile(String key) throws Exception {
        File file = File.createTempFile("cached", ".mp3");
        service.cacheMap.setPath(key, file.getPath());
        service.cacheMap.setFlag(key, true);
        return file;
    }

    @Test
    public void boundApiAnswersForAnItemAndBroadcastsEachStatusChange() {
        // onBind returns a ServiceBinder whose getService gives the API used below; the cast is
        // unchecked because of its generic type.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertFalse(api.isTracked(url));
        api.setStatusWithProgress(url, 40, CacheItem.CacheItemStatus.DOWNLOADING);
        api.setFlag(url, true);
        assertTrue(api.isTracked(url));
        assertTrue(api.isCached(url));
        assertEquals(40, api.getCacheItem(url).progress);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, api.getCacheItem(url).status);
        api.setStatus(url, CacheItem.CacheItemStatus.READY);
        host.settle();
        List<Intent> changes = host.received("AudioCache.broadcast.STATUS_CHANGE");
        // Three calls were made, but exactly two STATUS_CHANGE broadcasts are expected. The first
        // names the URL, and the second carries READY from the last call.
        assertEquals(2, changes.size());
        assertEquals(url, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("READY", changes.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void downloadStoresTheFileSendsAutoplayAndSavesTheCurrentCacheFile() throws Exception {
        // Making download-cache the current cache file, with false as the second argument, lets
        // the test read that file back later to find the finished download saved in it.
        service.switchCacheFile("download-cache", false);
        // A request that starts no download must not keep the service counting one
        host.start(command("DOWNLOAD"));
        // Immutable broadcast PendingIntent with action play. Passed as the autoplay intent, it is
        // expected to be sent once the download finishes, and it shows up as the app's first
        // broadcast.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.settle();

        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADING").size());
        Intent downloaded = host.received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(service.getFilePath(url), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The stored file must hold exactly the bytes the server sent.
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.isCached(url));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("download-cache"), 10).isCached(url));

        // Asking again for the same URL must answer ALREADY_IN_CACHE. The downloader's own
        // DOWNLOADED count staying at one shows that no second transfer ran.
        host.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        host.settle();
        assertEquals(1, host.received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(1, host.received("FileDownloader.broadcast.DOWNLOADED").size());
    }

    @Test
    public void downloadOfAnHtmlAnswerEndsInErrorAndNoFile() {
        // Swapping the extension makes the server answer with the HTML page instead of audio.
        String page = url.replace(".mp3", ".html");
        host.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", page));
        host.settle();
        Intent error = host.received("AudioCache.broadcast.ERROR").get(0);
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        // The error message names the text/html type. No file may remain at the item's path, and
        // the status becomes ERROR with no DOWNLOADED broadcast.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(page).status);
        assertTrue(host.received("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        File file = cachedFile(url);
        host.start(command("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.settle();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Deleting clears the cached flag but leaves the item tracked as READY. DELETED carries
        // the URL as FROM_URI.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(url).status);
        assertEquals(url, host.received("AudioCache.broadcast.DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));

        // A folder that holds a file cannot be deleted
        File folder = Files.createTempDirectory("cached").toFile();
        new File(folder, "inside").createNewFile();
        service.cacheMap.setPath(url, folder.getPath());
        service.cacheMap.setFlag(url, true);
        host.start(command("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.settle();
        // The expected ERROR names the key as FILE and has the exact message 'Unable to delete'
        // followed by the folder path; the flag stays set.
        Intent error = host.received("AudioCache.broadcast.ERROR").get(0);
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void aFullCacheDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        File oldest = cachedFile("oldest");
        // One entry plus the default cache size of new keys overfills the cache by one. The first
        // entry, oldest, is evicted while key1 survives. If the default were ten, eleven keys
        // would be set and only oldest would go. Its file is deleted, and DELETED reports both its
        // key and its path.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("key" + i, CacheItem.CacheItemStatus.READY);
        }
        host.settle();
        assertFalse(service.isTracked("oldest"));
        assertTrue(service.isTracked("key1"));
        assertFalse(oldest.exists());
        Intent deleted = host.received("AudioCache.broadcast.DELETED").get(0);
        assertEquals("oldest", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(oldest.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackAndAMissingOneIsAnError() {
        service.setStatus(url, CacheItem.CacheItemStatus.READY);
        // SAVE_CACHE writes the current map under FILENAME, and SAVED echoes that name.
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved-cache"));
        host.settle();
        assertEquals("saved-cache", host.received("AudioCache.broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Clearing the registered map for that name means the map checked after LOAD_CACHE has to
        // come from the load.
        AudioCacheService.registerCacheMap("saved-cache", null);
        host.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved-cache"));
        host.settle();
        assertTrue(AudioCacheService.getCacheMap("saved-cache").isTracked(url));

        // Loading a name with no saved file is expected to give exactly one ERROR broadcast.
        host.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing-cache"));
        host.settle();
        assertEquals(1, host.received("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void switchingLoadsTheFileAndMergesTheActiveEntries() throws Exception {
        service.setStatus("from-file", CacheItem.CacheItemStatus.READY);
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "switch-cache"));
        host.settle();
        AudioCacheService.registerCacheMap("switch-cache", null);

        // With true as the second argument, the switch loads switch-cache. An entry set right
        // after the switch, before the host settles, is still kept. So both the entry from the
        // file and the one set during loading end up tracked.
        service.switchCacheFile("switch-cache", true);
        service.setStatus("while-loading", CacheItem.CacheItemStatus.READY);
        host.settle();
        assertEquals("switch-cache", host.received("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isTracked("from-file"));
        assertTrue(service.isTracked("while-loading"));

        // A merge-and-delete load folds that file into the active map and deletes it
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("other-file", CacheItem.CacheItemStatus.READY);
        old.write(host.app.getFileStreamPath("old-cache"));
        // The loader is started directly with MERGE_AND_DELETE. Its entries join the active map,
        // its file is removed and no map stays registered under its name.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();
        assertTrue(service.isTracked("other-file"));
        assertFalse(host.app.getFileStreamPath("old-cache").exists());
        assertEquals(null, AudioCacheService.getCacheMap("old-cache"));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        // The download starts under first-cache, and the switch to second-cache happens before the
        // host settles. The finished download must therefore land in first-cache, saved there by
        // the updater once, and not in the now active map.
        service.switchCacheFile("first-cache", false);
        host.settle();
        host.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        service.switchCacheFile("second-cache", false);
        host.settle();
        assertFalse(service.isTracked(url));
        assertEquals(1, host.received("AudioCacheUpdater.broadcast.SAVED").size());
        assertEquals(url, host.received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheMap.read(host.app.getFileStreamPath("first-cache"), 10);
        assertTrue(first.isCached(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
    }
}
