package bratania.android.temp_file_provider;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

import java.io.File;
import java.util.UUID;

/**
 * Provider which keeps track of temp files and their expiration dates.
 */
public class TempFileProvider extends SimpleProvider {
    /**
     * This value is both the database file name and the name of the private directory from getDir.
     * Changing it points the provider at a different database and directory.
     */
    public static final String DIR_TEMP_FILES = Strings.joinWith('.', "temp-file-provider", "12a35856-47d4-4822-a439-7b20b82ecdf9", "temp-files");

    @Override
    protected String getDatabaseFileName() {
        return DIR_TEMP_FILES;
    }

    @Override
    protected Class<?>[] getTableClassesContainers() {
        // TempFiles is declared nested in this class. Subclasses that don't override this method
        // get the same table.
        return new Class<?>[] { TempFileProvider.class };
    }

    /**
     * Table to manage temp files.
     * <p>
     * When the column {@link #COLUMN_EXPIRATION_DATE} date reaches, the service
     * must delete the temp file.
     * </p>
     */
    @Table("temp_files")
    public interface TempFiles extends BaseTimingTable {
        /**
         * Absolute path to temp file. This value is a file name with full path.
         * <p>
         * The classes that use this provider should classify this file to
         * categories, so that it could be easy to delete unwanted files.
         * </p>
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_FILE_PATH = "file_path";
        /**
         * Expiration date.
         * <p>
         * The service checks this column to delete temp files.
         * </p>
         */
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
        /**
         * Some additional information.
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_TAG = "tag";
    }

    /**
     * Creates a temp file.
     * <p>
     * The file will be deleted by {@link TempFilesCleanerService} when the
     * expiration date reaches.
     * </p>
     * 
     * @param context
     *            the context to access on provider. It can be an
     *            {@code Activity} or not, depends on your purpose.
     * @param tempFileProviderClass
     *            the class of {@link TempFileProvider} you want.
     * @param parentDir
     *            The parent directory.
     * @param expirationDate
     *            expiration date, which is a date-time in milliseconds.
     * @param prefix
     *            a prefix for the temporary file: if you specify {@code null},
     *            it won't be applied.
     * @param suffix
     *            a suffix for the temporary file: if you specify {@code null},
     *            it won't be applied.
     * @param tag
     *            additional information you want to store. Use whatever form you
     *            want.
     * @return a file which does not exist yet, and whose entry is added
     *         asynchronously. {@code null} if the calling thread is
     *         interrupted before a file name is chosen; no entry is added in
     *         that case.
     */
    public static File newTempFile(final Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            final File parentDir, long expirationDate, CharSequence prefix,
            CharSequence suffix, CharSequence tag) {
        // A name is drawn until it names no existing file. The file itself is not created here;
        // the caller creates it.
        File myFile = null;
        while (myFile == null || myFile.exists()) {
            // isInterrupted leaves the interrupt flag set, so the caller still sees it after
            // getting null.
            if (Thread.currentThread().isInterrupted())
                return null;

            // Example with prefix "img" and suffix "jpg": "img__" + random UUID + "__" + current
            // millis + "__jpg". A null prefix or suffix drops that part together with its
            // separator.
            String filename = String.format("%s__%s", UUID.randomUUID(),
                    System.currentTimeMillis());
            if (prefix != null)
                filename = prefix + "__" + filename;
            if (suffix != null)
                filename = filename + "__" + suffix;

            myFile = new File(parentDir, filename);
        }

        // The provider class decides the authority, so the entry goes to that class's own table.
        final Uri contentUri = SimpleContract.getContentUri(context,
                tempFileProviderClass, TempFiles.class);
        // Add entry to database.
        // Note: Do asynchronously, just like ASyncQueryHandler.
        ContentProviderOperation.Builder builder = CPOBuilder
                .newInsert(contentUri)
                .withValue(TempFiles.COLUMN_FILE_PATH,
                        myFile.getAbsolutePath())
                .withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // Without a tag, the column is left out of the insert rather than set to null.
        if (tag != null)
            builder.withValue(TempFiles.COLUMN_TAG, tag.toString());
        // The insert is queued rather than run here, so the row may not exist yet when this method
        // returns. The file is returned either way.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                contentUri.getAuthority()).addOperations(builder.build())
                .start();

        return myFile;
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}
     * , but using the private directory {@link #DIR_TEMP_FILES} as parent
     * directory.
     */
    public static File newTempFile(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            long expirationDate, CharSequence prefix, CharSequence suffix,
            CharSequence tag) {
        // getDir creates the directory if it doesn't exist yet, and the directory is private to
        // the app.
        return newTempFile(context,
                tempFileProviderClass,
                context.getDir(DIR_TEMP_FILES, Context.MODE_PRIVATE),
                expirationDate,
                prefix,
                suffix,
                tag);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}
     * , but no {@code prefix} and {@code suffix} are required.
     */
    public static File newTempFile(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            final File parentDir, long expirationDate, CharSequence tag) {
        return newTempFile(context,
                tempFileProviderClass,
                parentDir,
                expirationDate,
                null,
                null,
                tag);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)}
     * , but no {@code prefix} and {@code suffix} are required.
     */
    public static File newTempFile(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            long expirationDate, CharSequence tag) {
        return newTempFile(context,
                tempFileProviderClass,
                expirationDate,
                null,
                null,
                tag);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, Class, File, long, CharSequence)}, but no
     * {@code tag} is required.
     */
    public static File newTempFile(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            final File parentDir, long expirationDate) {
        return newTempFile(context,
                tempFileProviderClass,
                parentDir,
                expirationDate,
                null);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, Class, long, CharSequence)}, but no
     * {@code tag} is required.
     */
    public static File newTempFile(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            long expirationDate) {
        return newTempFile(context, tempFileProviderClass, expirationDate, null);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}
     * , but using default {@code TempFileProvider} (which is
     * {@link TempFileProvider}).
     */
    public static File newTempFile(Context context,
            final File parentDir, long expirationDate, CharSequence prefix,
            CharSequence suffix, CharSequence tag) {
        return newTempFile(context,
                TempFileProvider.class,
                parentDir,
                expirationDate,
                prefix,
                suffix,
                tag);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)}
     * , but using default {@code TempFileProvider} (which is
     * {@link TempFileProvider}).
     */
    public static File newTempFile(Context context, long expirationDate,
            CharSequence prefix, CharSequence suffix, CharSequence tag) {
        return newTempFile(context,
                TempFileProvider.class,
                expirationDate,
                prefix,
                suffix,
                tag);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)}
     * , but no {@code prefix} and {@code suffix} are required.
     */
    public static File newTempFile(Context context, final File parentDir,
            long expirationDate, CharSequence tag) {
        return newTempFile(context,
                parentDir,
                expirationDate,
                null,
                null,
                tag);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)}
     * , but no {@code prefix} and {@code suffix} are required.
     */
    public static File newTempFile(Context context, long expirationDate,
            CharSequence tag) {
        return newTempFile(context, expirationDate, null, null, tag);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, File, long, CharSequence)}, but no
     * {@code tag} is required.
     */
    public static File newTempFile(Context context, final File parentDir,
            long expirationDate) {
        return newTempFile(context,
                parentDir,
                expirationDate,
                null);
    }

    /**
     * Similar to
     * {@link #newTempFile(Context, long, CharSequence)}, but no {@code tag} is
     * required.
     */
    public static File newTempFile(Context context, long expirationDate) {
        return newTempFile(context, expirationDate, null);
    }

    /**
     * Updates {@link TempFiles#COLUMN_EXPIRATION_DATE} and
     * {@link TempFiles#COLUMN_TAG} by id.
     * 
     * @param context
     *            the context to access on provider. It can be an
     *            {@code Activity} or not, depends on your purpose.
     * @param tempFileProviderClass
     *            the class of {@link TempFileProvider} you want.
     * @param id
     *            the id.
     * @param expirationDate
     *            new expiration date. If {@code null} is given,
     *            {@code TempFiles.COLUMN_EXPIRATION_DATE} won't be updated.
     * @param tag
     *            new tag.
     */
    public static void update(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass, long id,
            Long expirationDate, CharSequence tag) {
        // Targets a single row by its id through the item URI.
        Uri contentUri = SimpleContract
                .getContentItemUri(context, tempFileProviderClass,
                        TempFiles.class, id);
        // The tag is always written, so passing null clears it. For expirationDate, by contrast,
        // null leaves the column unchanged.
        ContentProviderOperation.Builder builder = CPOBuilder
                .newUpdate(contentUri)
                .withValue(TempFiles.COLUMN_TAG,
                        tag != null ? tag.toString() : null);
        if (expirationDate != null)
            builder.withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // Queued like the insert in newTempFile, so the change may not be visible when this method
        // returns.
        CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, contentUri.getAuthority())
                .addOperations(builder.build()).start();
    }

    /**
     * Similar to
     * {@link #update(Context, Class, long, Long, CharSequence)}, but the tag
     * is cleared.
     */
    public static void update(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass, long id,
            long expirationDate) {
        // The long is boxed to Long, so this overload always updates the expiration date.
        update(context, tempFileProviderClass, id, expirationDate, null);
    }

    /**
     * Similar to
     * {@link #update(Context, Class, long, Long, CharSequence)}, but the
     * expiration date is not updated.
     */
    public static void update(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass, long id,
            CharSequence tag) {
        update(context, tempFileProviderClass, id, null, tag);
    }

    /**
     * Similar to
     * {@link #update(Context, Class, long, Long, CharSequence)} , but using
     * default {@code TempFileProvider} (which is {@link TempFileProvider}).
     */
    public static void update(Context context, long id,
            Long expirationDate, CharSequence tag) {
        update(context, TempFileProvider.class, id, expirationDate, tag);
    }

    /**
     * Similar to
     * {@link #update(Context, long, Long, CharSequence)}, but the tag is
     * cleared.
     */
    public static void update(Context context, long id, long expirationDate) {
        update(context, id, expirationDate, null);
    }

    /**
     * Similar to
     * {@link #update(Context, long, Long, CharSequence)}, but the expiration
     * date is not updated.
     */
    public static void update(Context context, long id, CharSequence tag) {
        update(context, id, null, tag);
    }

    /**
     * Updates {@link TempFiles#COLUMN_EXPIRATION_DATE} and
     * {@link TempFiles#COLUMN_TAG} by file.
     * 
     * @param context
     *            the context to access on provider. It can be an
     *            {@code Activity} or not, depends on your purpose.
     * @param tempFileProviderClass
     *            the class of {@link TempFileProvider} you want.
     * @param file
     *            the file you want to update.
     * @param expirationDate
     *            new expiration date. If {@code null} is given,
     *            {@code TempFiles.COLUMN_EXPIRATION_DATE} won't be updated.
     * @param tag
     *            new tag.
     */
    public static void update(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            File file, Long expirationDate, CharSequence tag) {
        // Uses the table URI rather than an item URI, because rows are matched by path instead of
        // id.
        Uri contentUri = SimpleContract.getContentUri(context,
                tempFileProviderClass, TempFiles.class);
        // The selection compares file_path with the absolute path passed through sqlEscapeString,
        // which wraps it in single quotes and doubles any quotes inside. Example: /d/it's becomes
        // '/d/it''s'. Every row with that exact path is updated.
        ContentProviderOperation.Builder builder = CPOBuilder
                .newUpdate(
                        contentUri,
                        Strings.join(
                                TempFiles.COLUMN_FILE_PATH,
                                '=',
                                DatabaseUtils.sqlEscapeString(file
                                        .getAbsolutePath())))
                .withValue(TempFiles.COLUMN_TAG,
                        tag != null ? tag.toString() : null);
        if (expirationDate != null)
            builder.withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, contentUri.getAuthority())
                .addOperations(builder.build()).start();
    }

    /**
     * Similar to
     * {@link #update(Context, Class, File, Long, CharSequence)}, but the tag is
     * cleared.
     */
    public static void update(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            File file, long expirationDate) {
        update(context, tempFileProviderClass, file, expirationDate, null);
    }

    /**
     * Similar to
     * {@link #update(Context, Class, File, Long, CharSequence)}, but the
     * expiration date is not updated.
     */
    public static void update(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            File file, CharSequence tag) {
        update(context, tempFileProviderClass, file, null, tag);
    }

    /**
     * Similar to
     * {@link #update(Context, Class, File, Long, CharSequence)}, but using
     * default {@code TempFileProvider} (which is {@link TempFileProvider}).
     */
    public static void update(Context context, File file,
            Long expirationDate, CharSequence tag) {
        update(context, TempFileProvider.class, file, expirationDate, tag);
    }

    /**
     * Similar to
     * {@link #update(Context, File, Long, CharSequence)}, but the tag is
     * cleared.
     */
    public static void update(Context context, File file, long expirationDate) {
        update(context, file, expirationDate, null);
    }

    /**
     * Similar to
     * {@link #update(Context, File, Long, CharSequence)}, but the expiration
     * date is not updated.
     */
    public static void update(Context context, File file, CharSequence tag) {
        update(context, file, null, tag);
    }

    /**
     * Deletes a temp file, and removes its entry from table
     * {@link TempFiles}.
     * 
     * @param context
     *            the {@link Context} to perform content provider operations.
     * @param tempFileProviderClass
     *            class for {@code TempFileProvider}: a subclass of
     *            {@code TempFileProvider}.
     * @param file
     *            the file you want to delete.
     * @see #newTempFile(Context, Class, long, CharSequence)
     */
    public static void deleteTempFile(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass, File file) {
        // The file is removed first and the result is not checked. The row delete is queued either
        // way, even if the file was already gone or could not be deleted.
        file.delete();
        Uri contentUri = SimpleContract.getContentUri(context,
                tempFileProviderClass, TempFiles.class);
        // Uses the same quoting as the update by file, so every row whose path equals the absolute
        // path is removed.
        ContentProviderOperation cpo = CPOBuilder
                .newDelete(
                        contentUri,
                        TempFiles.COLUMN_FILE_PATH + "="
                                + DatabaseUtils.sqlEscapeString(file
                                        .getAbsolutePath())).build();
        CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, contentUri.getAuthority())
                .addOperations(cpo).start();
    }

    /**
     * Similar to
     * {@link #deleteTempFile(Context, Class, File)}, but using default
     * {@code TempFileProvider} (which is {@link TempFileProvider}).
     */
    public static void deleteTempFile(Context context, File file) {
        deleteTempFile(context, TempFileProvider.class, file);
    }

    /**
     * Deletes temp files via {@link TempFilesCleanerService}.
     * 
     * @param context
     *            the context to access on provider. It can be an
     *            {@code Activity} or not, depends on your purpose.
     * @param tempFileProviderClass
     *            class for {@code TempFileProvider}.
     * @param ids
     *            ids of entries, which are values of column
     *            {@link TempFiles#_ID}.
     */
    public static void deleteTempFiles(Context context,
            Class<? extends TempFileProvider> tempFileProviderClass,
            Long... ids) {
        // Both the file deletion and the row removal are left to TempFilesCleanerService. This
        // call only hands over the provider class and the ids.
        TempFilesCleanerService.IntentBuilder.newCleaner(context)
                .setTempFileProviderClass(tempFileProviderClass)
                .setTempFileIds(ids).start();
    }

    /**
     * Similar to
     * {@link #deleteTempFiles(Context, Class, Long...)}, but using default
     * {@code TempFileProvider} (which is {@link TempFileProvider}).
     */
    public static void deleteTempFiles(Context context, Long... ids) {
        deleteTempFiles(context, TempFileProvider.class, ids);
    }
}
