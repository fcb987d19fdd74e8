/*
 * Tests ImageDownloaderService against local HTTP servers. Each test inserts Videos rows and
 * starts the service with an image-downloader intent naming the provider, table, URL column, file
 * column, last-update column and temp-file provider, then polls until the service stops itself.
 * The first test holds the server's reply until a task stopper for one of the downloader's
 * categories has been handled, then checks that no file was stored. The second test checks that
 * every row with a URL ends up with a valid bitmap file, including a row whose stored file was
 * empty.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.providers.ImageCacheProvider;
import app.providers.VideoProvider;
import app.providers.VideoProvider.Videos;
import app.utils.Bitmaps;

import bratania.android.simpleprovider.SimpleContract;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import youtubedataapi.YouTubeDataApiServer;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderServiceTest {

    @Test
    public void aStopperWithARunningDownloadsCategoryEndsItBeforeItsFileIsStored() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // requested opens once the server has received the download; stopped is the signal that
        // releases the server's reply.
        final CountDownLatch requested = new CountDownLatch(1), stopped = new CountDownLatch(1);
        // A thumbnail server that answers only once the stopper has been handled.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                stopped.await();
            } catch (InterruptedException e) {
                // The wait runs on the server's own thread, so an interruption there is turned
                // into an error.
                throw new AssertionError(e);
            }
            // The reply is four zero bytes with a matching Content-Length.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();
        final Uri videos = SimpleContract.getContentUri(app, VideoProvider.class, Videos.class);
        final ContentValues values = new ContentValues();
        values.put(Videos.COLUMN_YOUTUBE_ID, "vid00000001");
        values.put(Videos.COLUMN_THUMBNAIL_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/thumbnail");
        app.getContentResolver().insert(videos, values);

        final ImageDownloaderService service = Robolectric.buildService(ImageDownloaderService.class).create().get();
        // The download runs under categories "a" and "b", with start id 1.
        service.onStartCommand(ImageDownloaderService.IntentBuilder.newImageDownloader(app, new String[]{"a", "b"})
                .setSimpleProviderClass(VideoProvider.class).setTableClass(Videos.class)
                .setColumnImageUri(Videos.COLUMN_THUMBNAIL_URL).setColumnImageFile(Videos.COLUMN_THUMBNAIL_FILE)
                .setColumnLastUpdate("_date_modified").setTempFileProviderClass(ImageCacheProvider.class)
                .getIntent(), 0, 1);
        // Blocks until the download is in flight, so the stopper below finds it running.
        requested.await();
        // The stopper names only "b", one of the two categories of the running download, with
        // start id 2.
        service.onStartCommand(ImageDownloaderService.IntentBuilder.newTaskStopper(app, new String[]{"b"})
                .getIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Handling the stopper on the main looper, which is the test thread here, must not
        // interrupt that thread.
        assertFalse(Thread.currentThread().isInterrupted());
        stopped.countDown();
        // Polls up to 500 times at 10 ms each, about five seconds, and idles the main looper each
        // time so posted work can run.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop(0);
        try (Cursor c = app.getContentResolver().query(videos, new String[]{Videos.COLUMN_THUMBNAIL_FILE}, null, null, null)) {
            c.moveToFirst();
            // The thumbnail file column is still null, so nothing from the stopped download was
            // stored.
            assertNull(c.getString(0));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEmptyStoredThumbnailIsDownloadedAgainAndAllAreStoredBeforeATrailingRowWithNoUrl() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final YouTubeDataApiServer server = YouTubeDataApiServer.start();
        final Uri videos = SimpleContract.getContentUri(app, VideoProvider.class, Videos.class);
        // createTempFile leaves an empty file; its path is stored as the first row's existing
        // thumbnail.
        final File empty = File.createTempFile("thumbnail", ".png");
        final ContentValues values = new ContentValues(); // the newest row comes first
        values.put(Videos.COLUMN_YOUTUBE_ID, "vid00000001");
        values.put(Videos._DATE_MODIFIED, 3);
        values.put(Videos.COLUMN_THUMBNAIL_URL, server.getRootUrl() + "thumbnails/vid00000001.png");
        values.put(Videos.COLUMN_THUMBNAIL_FILE, empty.getAbsolutePath());
        app.getContentResolver().insert(videos, values);
        values.put(Videos.COLUMN_YOUTUBE_ID, "vid00000002");
        values.put(Videos._DATE_MODIFIED, 2);
        values.put(Videos.COLUMN_THUMBNAIL_URL, server.getRootUrl() + "thumbnails/vid00000002.png");
        // The second row keeps a URL but has no file, so it needs a fresh download.
        values.remove(Videos.COLUMN_THUMBNAIL_FILE);
        app.getContentResolver().insert(videos, values);
        // Cleared so the third row, with the oldest date of 1, has no thumbnail URL at all.
        values.clear();
        values.put(Videos.COLUMN_YOUTUBE_ID, "vid00000003");
        values.put(Videos._DATE_MODIFIED, 1);
        app.getContentResolver().insert(videos, values);

        final ImageDownloaderService service = Robolectric.buildService(ImageDownloaderService.class).create().get();
        service.onStartCommand(ImageDownloaderService.IntentBuilder.newImageDownloader(app, new String[]{"a"})
                .setSimpleProviderClass(VideoProvider.class).setTableClass(Videos.class)
                .setColumnImageUri(Videos.COLUMN_THUMBNAIL_URL).setColumnImageFile(Videos.COLUMN_THUMBNAIL_FILE)
                .setColumnLastUpdate("_date_modified").setTempFileProviderClass(ImageCacheProvider.class)
                .getIntent(), 0, 1);
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
        try (Cursor c = app.getContentResolver().query(videos, new String[]{Videos.COLUMN_THUMBNAIL_FILE},
                Videos.COLUMN_THUMBNAIL_URL + " IS NOT NULL", null, null)) {
            assertEquals(2, c.getCount());
            while (c.moveToNext())
                assertTrue(c.getString(0), c.getString(0) != null && Bitmaps.isValidBitmapFile(new File(c.getString(0))));
        }
    }
}
