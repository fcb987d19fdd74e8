/*
 * Deletes temporary files and their rows in a TempFileProvider table, run as a WakeLockService
 * command. IntentBuilder packs the provider class, ids, tag and file paths as Intent extras.
 * onStartCommand hands the Intent to cleanTempFiles, which turns each extra that is present into
 * one SQL condition joined with AND, and falls back to expired rows when none is present. It then
 * deletes each matched file from disk and removes the matched rows by id, after which the post
 * pending intents are sent.
 */
package bratania.android.temp_file_provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.temp_file_provider.TempFileProvider.TempFiles;
import bratania.android.wake_lock_service.WakeLockService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Deletes temp files of a {@link TempFileProvider} and their rows: the ones chosen by ids, tag or
 * paths, or, with none of these, the expired ones. Use {@link IntentBuilder}.
 */
public class TempFilesCleanerService extends WakeLockService {
    private static final String CLASSNAME = TempFilesCleanerService.class.getName();

    public static final String ACTION_CLEAN_TEMP_FILES = CLASSNAME + ".CLEAN_TEMP_FILES";

    /**
     * An extra to differ this Intent from others, see {@link IntentBuilder#newCleaner(Context, Object)}.
     */
    private static final String EXTRA_SIGNATURE = CLASSNAME + ".SIGNATURE";
    private static final String EXTRA_TEMP_FILE_PROVIDER_CLASS = CLASSNAME + ".TEMP_FILE_PROVIDER_CLASS";
    private static final String EXTRA_TEMP_FILE_IDS = CLASSNAME + ".TEMP_FILE_IDS";
    private static final String EXTRA_TEMP_FILE_TAG = CLASSNAME + ".TEMP_FILE_TAG";
    private static final String EXTRA_TEMP_FILE_PATHS = CLASSNAME + ".TEMP_FILE_PATHS";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Only this action is handled here; any other Intent, or a null one, goes to the parent
        // service.
        if (intent != null && ACTION_CLEAN_TEMP_FILES.equals(intent.getAction())) {
            executeCommand(new Runnable() {
                @Override
                public void run() {
                    cleanTempFiles(intent);
                    sendPostPendingIntents(intent);
                }
            });
            // Not sticky, so the system does not recreate the service just to replay this cleanup
            // after the process dies.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an SQL IN list of bind markers: a count of 3 gives "(?,?,?)", and a count of 0 gives
     * "()".
     */
    private static String placeholders(int count) {
        return "(" + Strings.joinWith(',', Collections.nCopies(count, "?").toArray()) + ")";
    }

    @SuppressWarnings("unchecked")
    private void cleanTempFiles(Intent intent) {
        Class<? extends TempFileProvider> providerClass =
                (Class<? extends TempFileProvider>) intent.getSerializableExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS);
        // Without a provider class extra, the content URI of the default TempFileProvider is used.
        Uri uri = SimpleContract.getContentUri(this, providerClass != null ? providerClass : TempFileProvider.class,
                TempFiles.class);

        // conditions and args grow in step, with each ? followed by its value in the same order.
        // For example, ids {4, 7} and tag "a" give "_id IN (?,?) AND COLUMN_TAG=?" with args ["4",
        // "7", "a"].
        ArrayList<String> conditions = new ArrayList<String>();
        ArrayList<String> args = new ArrayList<String>();
        long[] ids = intent.getLongArrayExtra(EXTRA_TEMP_FILE_IDS);
        if (ids != null) {
            conditions.add(BaseColumns._ID + " IN " + placeholders(ids.length));
            for (long id : ids)
                args.add(Long.toString(id));
        }
        String tag = intent.getStringExtra(EXTRA_TEMP_FILE_TAG);
        if (tag != null) {
            conditions.add(TempFiles.COLUMN_TAG + "=?");
            args.add(tag);
        }
        String[] paths = intent.getStringArrayExtra(EXTRA_TEMP_FILE_PATHS);
        if (paths != null) {
            // Each given file is deleted from disk right here, even if no row matches it later;
            // the normalized path is then bound as a query argument.
            conditions.add(TempFiles.COLUMN_FILE_PATH + " IN " + placeholders(paths.length));
            for (String path : paths) {
                // A path may also come as a file URI.
                Uri pathUri = Uri.parse(path);
                if (ContentResolver.SCHEME_FILE.equals(pathUri.getScheme()))
                    path = pathUri.getPath();
                new File(path).delete();
                args.add(path);
            }
        }
        // With no ids, tag or paths, the query selects rows whose expiration time is at or before
        // now, in milliseconds.
        if (conditions.isEmpty()) {
            conditions.add(TempFiles.COLUMN_EXPIRATION_DATE + "<=?");
            args.add(Long.toString(System.currentTimeMillis()));
        }

        ContentResolver resolver = getContentResolver();
        ArrayList<String> rowIds = new ArrayList<String>();
        // The rows are queried first, and each row's file is deleted while its id is collected. A
        // row with no stored path is still collected and removed.
        Cursor cursor = resolver.query(uri, new String[] { BaseColumns._ID, TempFiles.COLUMN_FILE_PATH },
                TextUtils.join(" AND ", conditions), args.toArray(new String[args.size()]), null);
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(1) != null)
                    new File(cursor.getString(1)).delete();
                rowIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // When no row matched, delete is not called at all. Otherwise rows are removed only by the
        // collected ids, so rows added after the query are untouched.
        if (!rowIds.isEmpty())
            resolver.delete(uri, BaseColumns._ID + " IN " + placeholders(rowIds.size()),
                    rowIds.toArray(new String[rowIds.size()]));
    }

    /**
     * An {@link Intent} builder for {@link TempFilesCleanerService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        private IntentBuilder(Context context) {
            super(context, TempFilesCleanerService.class, ACTION_CLEAN_TEMP_FILES, null);
            setAutoBuildUriForPendingIntent(true);
        }

        public static IntentBuilder newCleaner(Context context) {
            return new IntentBuilder(context);
        }

        /**
         * @param signature not {@code null}: to differ this Intent, and PendingIntents built from
         *                  it, from others.
         */
        public static IntentBuilder newCleaner(Context context, Object signature) {
            // signature.toString() throws NullPointerException on null, so a signature must be
            // given.
            IntentBuilder builder = new IntentBuilder(context);
            builder.getIntent().putExtra(EXTRA_SIGNATURE, signature.toString());
            return builder;
        }

        /**
         * @param tempFileProviderClass the provider of the temp files; {@link TempFileProvider} if
         *                              not set.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFileProviderClass(Class<? extends TempFileProvider> tempFileProviderClass) {
            getIntent().putExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS, tempFileProviderClass);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFileIds(Long... ids) {
            // Unboxes the ids into a primitive array for the extra; a null element throws
            // NullPointerException.
            long[] values = new long[ids.length];
            for (int i = 0; i < ids.length; i++)
                values[i] = ids[i];
            getIntent().putExtra(EXTRA_TEMP_FILE_IDS, values);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFileTag(CharSequence tag) {
            // Stored as a plain String, which cleanTempFiles reads back with getStringExtra.
            getIntent().putExtra(EXTRA_TEMP_FILE_TAG, tag.toString());
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFilePaths(String... paths) {
            // Replaces any paths set before; addTempFilePaths appends instead.
            getIntent().putExtra(EXTRA_TEMP_FILE_PATHS, paths);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addTempFilePaths(String... paths) {
            // Keeps the paths already in the Intent, in their order, appends the new ones, and
            // stores the merged array.
            ArrayList<String> all = new ArrayList<String>();
            String[] old = getIntent().getStringArrayExtra(EXTRA_TEMP_FILE_PATHS);
            if (old != null)
                all.addAll(Arrays.asList(old));
            all.addAll(Arrays.asList(paths));
            return setTempFilePaths(all.toArray(new String[all.size()]));
        }
    }
}
