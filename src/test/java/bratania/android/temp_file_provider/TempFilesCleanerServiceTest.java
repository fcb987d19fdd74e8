/*
 * Tests TempFilesCleanerService against the TempFiles table of TempFileProvider, listing the
 * stored paths with the paths helper. A cleaner started with no filter must delete expired files
 * and their rows and keep files that have not expired. A cleaner passed as the PendingIntent
 * result of a CPOExecutor batch must delete the file given to it as a file URI, even though that
 * file has not expired. Each test drains started services after creating files, so the table is in
 * place before the cleaner runs.
 */
package bratania.android.temp_file_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.services.StartedServices;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.temp_file_provider.TempFileProvider.TempFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TempFilesCleanerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The content URI of the TempFiles table, used for the query and as the target of the batch
     * update.
     */
    private final Uri tempFiles = SimpleContract.getContentUri(app, TempFileProvider.class, TempFiles.class);

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(tempFiles, new String[]{TempFiles.COLUMN_FILE_PATH}, null, null, null)) {
            while (cursor.moveToNext())
                paths.add(cursor.getString(0));
        }
        return paths;
    }

    @Test
    public void cleanerWithNoFilterDeletesExpiredFilesAndRowsAndKeepsLiveOnes() throws Exception {
        // The second argument is an expiry time in milliseconds: now minus 1 is already past, and
        // Long.MAX_VALUE never comes.
        File expired = TempFileProvider.newTempFile(app, System.currentTimeMillis() - 1);
        File live = TempFileProvider.newTempFile(app, Long.MAX_VALUE);
        assertTrue(expired.createNewFile() && live.createNewFile());
        // Drains any services queued while the files were created, so the cleaner sees their rows.
        StartedServices.runAll();

        TempFilesCleanerService.IntentBuilder.newCleaner(app).start();
        StartedServices.runAll();

        assertFalse(expired.exists());
        assertTrue(live.exists());
        // Only the row for the file that has not expired remains.
        assertEquals(List.of(live.getAbsolutePath()), paths());
    }

    @Test
    public void cleanerSentAfterABatchDeletesTheFileGivenAsFileUri() throws Exception {
        File file = TempFileProvider.newTempFile(app, Long.MAX_VALUE);
        assertTrue(file.createNewFile());
        StartedServices.runAll();
        String fileUri = Uri.fromFile(file).toString();
        // The file URI is given both to the builder and as the temp file path, and
        // FLAG_UPDATE_CURRENT makes the pending intent carry these extras.
        PendingIntent cleaner = TempFilesCleanerService.IntentBuilder.newCleaner(app, fileUri)
                .setTempFilePaths(fileUri).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // The update has no selection, so it tags every row with "t". The cleaner is sent as the
        // batch's result, and runAll runs the executor and then the cleaner it starts.
        CPOExecutor.IntentBuilder.newBatchOperations(app, null, tempFiles.getAuthority())
                .addOperations(CPOBuilder.newUpdate(tempFiles).withValue(TempFiles.COLUMN_TAG, "t").build())
                .setPendingIntentResult(cleaner).start();
        StartedServices.runAll();

        // The file and its row are gone even though its expiry was Long.MAX_VALUE.
        assertFalse(file.exists());
        assertEquals(List.of(), paths());
    }
}
