package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.utils.Bitmaps;
import app.utils.Networks;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.temp_file_provider.TempFileProvider;
import bratania.android.temp_file_provider.TempFilesCleanerService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Service to download images. The images will be stored in temporary folder (using
 * {@link TempFileProvider}). The resulting file path will be assigned to the specified column.
 * <p>
 * If the content at the url has last-modified time greater than the current file, the service still
 * downloads it.
 * </p>
 * <p>
 * If any images are not downloaded successfully, their accompanied file will be set to {@code null}.
 * </p>
 */
public class ImageDownloaderService extends BaseService {

    /** Minimum interval between 2 requests to update database. */
    private static final long DB_MIN_UPDATE_INTERVAL = 5000L;

    private static final String CLASSNAME = ImageDownloaderService.class.getName();

    /**
     * Download images. Pending intents will be sent when the task completes.
     *
     * @see IntentBuilder
     */
    public static final String ACTION_DOWNLOAD_IMAGES = CLASSNAME + ".DOWNLOAD_IMAGES";

    public static final String EXTRA_SIMPLE_PROVIDER_CLASS = CLASSNAME + ".SIMPLE_PROVIDER_CLASS";
    public static final String EXTRA_TABLE_CLASS = CLASSNAME + ".TABLE_CLASS";
    public static final String EXTRA_COLUMN_IMAGE_URI = CLASSNAME + ".COLUMN_IMAGE_URI";
    public static final String EXTRA_COLUMN_IMAGE_FILE = CLASSNAME + ".COLUMN_IMAGE_FILE";

    public static final String EXTRA_COLUMN_LAST_UPDATE = CLASSNAME + ".COLUMN_LAST_UPDATE";

    public static final String EXTRA_TEMP_FILE_PROVIDER_CLASS = CLASSNAME + ".TEMP_FILE_PROVIDER_CLASS";

    /**
     * The selection guide users which rows to download images. This selection will be used with
     * {@link ContentResolver#query(Uri, String[], String, String[], String)}.
     * This argument will be ignored if {@link #EXTRA_RAW_QUERY} is defined.
     */
    public static final String EXTRA_QUERY_SELECTION = CLASSNAME + ".QUERY_SELECTION";

    /**
     * The raw query to get images from database. If this argument is supplied, the query will be run as
     * raw SQL, otherwise {@link #EXTRA_QUERY_SELECTION} will be used as selection.
     *
     * @see #EXTRA_QUERY_SELECTION
     */
    public static final String EXTRA_RAW_QUERY = CLASSNAME + ".RAW_QUERY";

    /**
     * Scale down size (width and height are the same). If not specified, the image will not be scaled down.
     */
    public static final String EXTRA_SCALE_DOWN_SIZE = CLASSNAME + ".SCALE_DOWN_SIZE";

    /** JPEG quality. Default is {@code 100}. */
    public static final String EXTRA_JPEG_QUALITY = CLASSNAME + ".JPEG_QUALITY";

    /**
     * The temp file tag.
     *
     * @see TempFileProvider
     */
    public static final String EXTRA_TEMP_FILE_TAG = CLASSNAME + ".TEMP_FILE_TAG";

    /**
     * The URI to send notification when the image downloader has done partial.
     */
    public static final String EXTRA_NOTIFICATION_URI = CLASSNAME + ".NOTIFICATION_URI";

    @Override
    public int onStartCommand(Intent intent,
                              @SuppressWarnings("unused") int flags,
                              @SuppressWarnings("unused") int startId) {
        // A null intent carries no action, so handling is left to the base service.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();
        if (ACTION_DOWNLOAD_IMAGES.equals(action)) {
            executeCommand(new ImageDownloader(intent));
            // Not restarted by the system with a null intent after the process is killed.
            return START_NOT_STICKY;
        } // ACTION_DOWNLOAD_IMAGES
        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /** {@inheritDoc} Do not use wake lock. */
    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    private class ImageDownloader extends BaseTask {

        private final Intent intent;
        private final Class<? extends SimpleProvider> simpleProviderClass;
        private final Class<? extends BaseEmptyTable> tableClass;
        private final String columnImageFile, columnImageUri;
        private final Class<? extends TempFileProvider> tempFileProviderClass;
        private final CharSequence tempFileTag;
        private final String columnLastUpdate;
        private final CharSequence rawQuery;
        private final CharSequence querySelection;
        private final int scaleDownSize;
        private final int jpegQuality;
        private final Uri notificationUri;
        private final Uri contentUri;
        private volatile Thread worker;

        public ImageDownloader(Intent intent) {
            super();
            this.intent = intent;
            simpleProviderClass = (Class<? extends SimpleProvider>) intent
                    .getSerializableExtra(EXTRA_SIMPLE_PROVIDER_CLASS);
            tableClass = (Class<? extends BaseEmptyTable>) intent.getSerializableExtra(EXTRA_TABLE_CLASS);
            columnImageUri = intent.getStringExtra(EXTRA_COLUMN_IMAGE_URI);
            columnImageFile = intent.getStringExtra(EXTRA_COLUMN_IMAGE_FILE);
            // Falls back to TempFileProvider itself when no subclass is given.
            tempFileProviderClass = intent.hasExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS)
                    ? (Class<? extends TempFileProvider>) intent
                    .getSerializableExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS)
                    : TempFileProvider.class;
            tempFileTag = intent.getCharSequenceExtra(EXTRA_TEMP_FILE_TAG);
            columnLastUpdate = intent.getStringExtra(EXTRA_COLUMN_LAST_UPDATE);
            rawQuery = intent.getCharSequenceExtra(EXTRA_RAW_QUERY);
            querySelection = intent.getCharSequenceExtra(EXTRA_QUERY_SELECTION);
            // 0 means no scaling. Quality defaults to 100.
            scaleDownSize = intent.getIntExtra(EXTRA_SCALE_DOWN_SIZE, 0);
            jpegQuality = intent.getIntExtra(EXTRA_JPEG_QUALITY, 100);
            notificationUri = intent.getParcelableExtra(EXTRA_NOTIFICATION_URI);
            // Resolved once here. Row updates and batch application both use this URI's authority.
            contentUri = SimpleContract.getContentUri(getContext(), simpleProviderClass, tableClass);
        }// ImageDownloader()

        @Override
        public void run() {
            boolean success = false;
            try {
                worker = Thread.currentThread();
                registerMessenger();
                // One task at a time, or two would download the same rows.
                synchronized (ImageDownloader.class) {
                    runMainJob();
                }
                success = true;
                // This final notification comes on top of the ones sent after each applied batch.
                sendNotification();
            } catch (Throwable t) {
                Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
            } finally {
                unregisterMessenger();
                // runMainJob returns normally when interrupted, so the interrupt flag is checked
                // too. Post pending intents go out only for a run that finished uninterrupted and
                // without throwing.
                if (success && !Thread.currentThread().isInterrupted()) {
                    sendPostPendingIntents(intent);
                }
            }
        }// run()

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 carries a String[] of categories. The task stops only if its intent has
            // every one of them, so an empty array always stops it.
            switch (msg.what) {
                case MSG_STOP_TASK_WITH_CATEGORIES: {
                    // Stop this task if it has all of the requested categories
                    final String[] categories = (String[]) msg.obj;
                    boolean interrupt = true;
                    for (String category : categories) {
                        if (!intent.hasCategory(category)) {
                            interrupt = false;
                            break;
                        }
                    }
                    if (interrupt) {
                        // This runs on the main thread; the download runs on the task's worker.
                        worker.interrupt();
                    }//
                    break;
                }
            }
        }// handleMessage()

        private void sendNotification() {
            if (notificationUri != null) {
                getContentResolver().notifyChange(notificationUri, null);
            }//
        }// sendNotification

        private void runMainJob() {
            // Raw SQL mode is passed to the provider as a query parameter. In that mode the
            // projection is null and rawQuery travels as the selection. The column indices below
            // are looked up by name, so a raw query must return _id and the three configured
            // columns.
            final boolean useRawSql = !TextUtils.isEmpty(rawQuery);
            final ContentResolver cr = getContentResolver();
            final Uri uri = contentUri.buildUpon()
                    .appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL, useRawSql
                            ? SimpleContract.TRUE_AS_STRING
                            : SimpleContract.FALSE_AS_STRING)
                    .build();
            final Cursor c = cr.query(
                    uri,
                    useRawSql
                            ? null
                            : new String[]{
                            "_id",
                            columnImageUri,
                            columnImageFile,
                            columnLastUpdate
                    },
                    useRawSql
                            ? rawQuery.toString()
                            : (querySelection == null
                            ? null
                            : querySelection.toString()),
                    null, null);
            if (c == null)
                return;
            try {
                if (!c.moveToFirst())
                    return;

                final int idColIndex = c.getColumnIndex("_id");
                final int imageUriColIndex = c.getColumnIndex(columnImageUri);
                final int imageFileColIndex = c.getColumnIndex(columnImageFile);
                final int lastUpdateColIndex = c.getColumnIndex(columnLastUpdate);
                long dbUpdateTime = 0;

                File imgFile;
                String imgPath;
                String dlUri;
                long lastUpdate;
                String tag = null;
                ArrayList<ContentProviderOperation> cpo = null;
                TempFilesCleanerService.IntentBuilder tempFilesCleaner = null;

                do {
                    row: {
                    // Rows with no URL are skipped and their file column is left unchanged.
                    dlUri = c.getString(imageUriColIndex);
                    if (TextUtils.isEmpty(dlUri))
                        break row; // no image to download

                    lastUpdate = c.getLong(lastUpdateColIndex);
                    imgPath = c.getString(imageFileColIndex);
                    // An empty stored path is treated the same as no file.
                    imgFile = TextUtils.isEmpty(imgPath) ? null : new File(imgPath);

                    // A download is needed when no path is stored, the file is older than the
                    // row's last-update time, the file is empty, or it does not decode as a
                    // bitmap. A missing file reports lastModified() and length() as 0, so it also
                    // qualifies.
                    if (imgFile == null || imgFile.lastModified() < lastUpdate ||
                            imgFile.length() <= 0 || !Bitmaps.isValidBitmapFile(imgFile)) {
                        // One tag per batch. Every file downloaded before the next apply shares
                        // it, so the files can be retagged or deleted as a group. It is reset to
                        // null after each apply, so each batch gets a fresh UUID-based tag.
                        if (tag == null) {
                            tag = ImageDownloader.class.getSimpleName() + "." + UUID.randomUUID().toString();
                        }
                        // The image file is missing, outdated or invalid. Download it!
                        final File imgFileTmp = downloadImageAndScaleDown(dlUri, imgFile, tag);

                        final long id = c.getLong(idColIndex);
                        if (cpo == null) cpo = CPOBuilder.newOperations();
                        cpo.add(CPOBuilder.newUpdate(ContentUris.withAppendedId(contentUri, id))
                                .withValue(columnImageFile, imgFileTmp == null ? null : imgFileTmp.getAbsolutePath())
                                .build());

                        // The old file is queued for deletion whenever the result differs from it,
                        // including when the download failed and returned null. It is kept only
                        // when downloadImageAndScaleDown returned it unchanged.
                        if (imgFile != null && !imgFile.equals(imgFileTmp)) {
                            // delete outdated file
                            if (tempFilesCleaner == null) {
                                tempFilesCleaner = TempFilesCleanerService.IntentBuilder
                                        .newCleaner(getContext())
                                        .setTempFileProviderClass(tempFileProviderClass);
                            }// if
                            tempFilesCleaner.addTempFilePaths(imgPath);
                        }//
                        // On interrupt, every temp file created under this batch's tag is removed
                        // and this batch's pending updates are dropped, so no row is left pointing
                        // at a deleted file. Batches applied earlier stay in the database.
                        if (Thread.currentThread().isInterrupted()) {
                            TempFilesCleanerService.IntentBuilder.newCleaner(getContext())
                                    .setTempFileProviderClass(tempFileProviderClass)
                                    .setTempFileTag(tag)
                                    .start();
                            return;
                        }// if
                    } else {
                        break row;
                    }// if
                    }// row

                    // Skipped rows reach this check too, so pending updates are never left out.
                    // They are applied when the cursor is on its last row or when at least
                    // DB_MIN_UPDATE_INTERVAL (5000 ms) has passed since the previous apply.
                    // dbUpdateTime starts at 0, so the first downloaded row is applied at once.
                    // Rows downloaded 1000, 3000 and 6500 ms after that go out together at 6500.
                    if (cpo != null && (c.isLast() || System.currentTimeMillis() - dbUpdateTime >= DB_MIN_UPDATE_INTERVAL)) {
                        try {
                            cr.applyBatch(contentUri.getAuthority(), cpo);
                            sendNotification();
                            if (tempFilesCleaner != null) {
                                tempFilesCleaner.start();
                            }// if
                            // After the batch is applied, the files downloaded for it get the
                            // caller's tag and an expiration of Long.MAX_VALUE. Until then they
                            // carry the 24-hour expiry set in downloadImageAndScaleDown.
                            if (tag != null) {
                                // Keep the downloaded files from expiring, and give them the requested tag
                                Uri tempFileUri = SimpleContract.getContentUri(
                                        getContext(),
                                        tempFileProviderClass,
                                        TempFileProvider.TempFiles.class);
                                ContentProviderOperation cpo1 = CPOBuilder.newUpdate(tempFileUri)
                                        .withSelection(Strings.join(
                                                TempFileProvider.TempFiles.COLUMN_TAG, '=',
                                                DatabaseUtils.sqlEscapeString(tag)), null)
                                        .withValue(TempFileProvider.TempFiles.COLUMN_TAG, tempFileTag)
                                        .withValue(TempFileProvider.TempFiles.COLUMN_EXPIRATION_DATE, Long.MAX_VALUE)
                                        .build();
                                CPOExecutor.IntentBuilder.newBatchOperations(
                                        getContext(),
                                        null,
                                        tempFileUri.getAuthority()
                                )
                                        .addOperations(cpo1)
                                        .start();
                            }// if
                        } catch (Throwable t) {
                            Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
                            // If applying the batch throws, the files downloaded under its tag are
                            // removed.
                            TempFilesCleanerService.IntentBuilder.newCleaner(getContext())
                                    .setTempFileProviderClass(tempFileProviderClass)
                                    .setTempFileTag(tag)
                                    .start();
                        }//

                        // State is reset whether or not the apply succeeded, so a failed batch is
                        // not retried.
                        dbUpdateTime = System.currentTimeMillis();
                        tag = null;
                        cpo = null;
                        tempFilesCleaner = null;
                    }
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }// runMainJob()

        /**
         * Downloads the image at specified url and scales it down. This method blocks the calling thread until
         * download completes or is canceled.
         *
         * @param url         the url of image to download.
         * @param oldFile     the old version of this file. If it's latest, no download while be done.
         * @param downloadTag tag to create new temp file
         * @return the downloaded {@link File}, {@code oldFile} if it is up to date, or {@code null} if the
         * download failed or was interrupted.
         */
        private File downloadImageAndScaleDown(String url, File oldFile, String downloadTag) {
            // Without a network no connection is tried. The caller then stores null for the row
            // and queues any old file for deletion.
            if (!Networks.isNetworkAvailable(getContext()))
                return null;
            try {
                final HttpURLConnection conn = Networks.openHttpConnection(url);
                try {
                    conn.connect();

                    final int responseCode = conn.getResponseCode();
                    // Both 200 and 206 count as success. Any other code yields null.
                    if (responseCode != HttpURLConnection.HTTP_OK &&
                            responseCode != HttpURLConnection.HTTP_PARTIAL)
                        return null;

                    if (oldFile != null && oldFile.isFile() && Bitmaps.isValidBitmapFile(oldFile)) {
                        // A missing Last-Modified header yields 0, so a valid old file is then
                        // always kept; an empty or broken one is downloaded again. This check runs
                        // only after the request succeeded, so an unreachable URL returns null even
                        // when a usable old file exists.
                        final long lastUpdate = conn.getHeaderFieldDate("Last-Modified", 0);
                        if (oldFile.lastModified() >= lastUpdate) {
                            return oldFile;
                        }
                    }
                    // The file expires 24 hours (86400000 ms) from now unless runMainJob retags it
                    // after its batch is applied.
                    File result = TempFileProvider.newTempFile(
                            getContext(),
                            tempFileProviderClass,
                            System.currentTimeMillis() + 86400000l, // expires in 24 hours
                            downloadTag);
                    if (result == null) return null;

                    final byte[] buffer = new byte[Networks.IO_BUFFER_SIZE];

                    OutputStream out;
                    InputStream in;
                    boolean interrupted = false;
                    try {
                        out = new BufferedOutputStream(new FileOutputStream(result));
                        try {
                            in = conn.getInputStream();

                            int count;
                            while ((count = in.read(buffer)) >= 0) {
                                // The interrupt flag is checked after each read and before
                                // writing. The partly written file stays under the batch tag,
                                // where runMainJob's tag cleanup removes it.
                                if (Thread.currentThread().isInterrupted()) {
                                    interrupted = true;
                                    break;
                                }
                                out.write(buffer, 0, count);
                            }// while
                        } finally {
                            out.close();
                        }//
                    } catch (Throwable t) {
                        Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
                        return null;
                    }//
                    if (interrupted)
                        return null;

                    // Scaling re-reads the downloaded file and overwrites it as JPEG whatever the
                    // source format. The file's rotation is passed along. Without a positive size
                    // the bytes are kept as downloaded.
                    if (scaleDownSize > 0) {
                        // Start scale down
                        Bitmap bitmap = Bitmaps.scaleDown(getContext(), Uri.fromFile(result),
                                scaleDownSize, scaleDownSize,
                                Bitmaps.getRotation(result));
                        out = new BufferedOutputStream(new FileOutputStream(result));
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                        } finally {
                            out.close();
                        }//
                    }// if

                    return result;
                } finally {
                    conn.disconnect();
                }//
            } catch (Throwable e) {
                Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
                return null;
            }
        }// downloadImageAndScaleDown()
    }// ImageDownloader

    /** Intent builder to work with {@link ImageDownloaderService}. */
    public static class IntentBuilder extends BaseService.IntentBuilder {

        /**
         * categories must not be null. A stopper built with the same categories, or any subset of
         * them, interrupts this task.
         */
        public static IntentBuilder newImageDownloader(Context context, String[] categories) {
            IntentBuilder result = new IntentBuilder(context, ACTION_DOWNLOAD_IMAGES, null);
            for (String category : categories) {
                result.getIntent().addCategory(category);
            }
            return result;
        }// newImageDownloader()

        public static IntentBuilder newTaskStopper(Context context, String[] categories) {
            return (IntentBuilder) new IntentBuilder(context, ACTION_STOP_TASKS_WITH_CATEGORIES, null)
                    .setCategories(categories);
        }// newTaskStopper()

        private IntentBuilder(Context context, String action, Uri data) {
            super(context, ImageDownloaderService.class, action, data);
            setAutoBuildUriForPendingIntent(true);
        }// IntentBuilder()

        public <T extends IntentBuilder> T setSimpleProviderClass(Class<? extends SimpleProvider> simpleProviderClass) {
            getIntent().putExtra(EXTRA_SIMPLE_PROVIDER_CLASS, simpleProviderClass);
            return (T) this;
        }

        public <T extends IntentBuilder> T setTableClass(Class<? extends BaseEmptyTable> tableClass) {
            getIntent().putExtra(EXTRA_TABLE_CLASS, tableClass);
            return (T) this;
        }

        public <T extends IntentBuilder> T setColumnImageUri(String column) {
            getIntent().putExtra(EXTRA_COLUMN_IMAGE_URI, column);
            return (T) this;
        }

        public <T extends IntentBuilder> T setColumnImageFile(String column) {
            getIntent().putExtra(EXTRA_COLUMN_IMAGE_FILE, column);
            return (T) this;
        }

        public <T extends IntentBuilder> T setColumnLastUpdate(String column) {
            getIntent().putExtra(EXTRA_COLUMN_LAST_UPDATE, column);
            return (T) this;
        }

        public <T extends IntentBuilder> T setTempFileProviderClass(Class<? extends TempFileProvider> tempFileProviderClass) {
            getIntent().putExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS, tempFileProviderClass);
            return (T) this;
        }

        public <T extends IntentBuilder> T setTempFileTag(CharSequence tempFileTag) {
            getIntent().putExtra(EXTRA_TEMP_FILE_TAG, tempFileTag);
            return (T) this;
        }

        public <T extends IntentBuilder> T setQuerySelection(CharSequence querySelection) {
            getIntent().putExtra(EXTRA_QUERY_SELECTION, querySelection);
            return (T) this;
        }

        public <T extends IntentBuilder> T setRawQuery(CharSequence rawQuery) {
            getIntent().putExtra(EXTRA_RAW_QUERY, rawQuery);
            return (T) this;
        }

        public <T extends IntentBuilder> T setScaleDownSize(int scaleDownSize) {
            getIntent().putExtra(EXTRA_SCALE_DOWN_SIZE, scaleDownSize);
            return (T) this;
        }

        public <T extends IntentBuilder> T setJpegQuality(int jpegQuality) {
            getIntent().putExtra(EXTRA_JPEG_QUALITY, jpegQuality);
            return (T) this;
        }

        public <T extends IntentBuilder> T setNotificationUri(Uri notificationUri) {
            getIntent().putExtra(EXTRA_NOTIFICATION_URI, notificationUri);
            return (T) this;
        }
    }// IntentBuilder
}
