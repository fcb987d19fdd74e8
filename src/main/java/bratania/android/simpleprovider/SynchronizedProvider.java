/*
 * Serializes a content provider's write calls on one provider instance. Each public write method
 * takes a spin lock on a shared flag, runs a matching overridable hook, and releases the lock in a
 * finally block. Subclasses change behaviour by overriding the hooks, because the public methods
 * are final. Queries bypass the lock.
 */
package bratania.android.simpleprovider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Use {@link java.util.concurrent.atomic.AtomicBoolean} to support
 * synchronization. Insert, bulk insert, update, delete and batch operations
 * are guarded by the lock; queries are not.
 */
public class SynchronizedProvider extends SimpleProvider {
    /**
     * False means free and true means held. Insert, bulk insert, update, delete and batch calls on
     * this instance all share this one flag, so only one of them runs at a time across threads.
     * The lock is not reentrant: a second lock() from the thread that holds it spins.
     */
    private final AtomicBoolean lock = new AtomicBoolean(false);

    protected final boolean lock() {
        // Only one caller's compareAndSet can move the flag from false to true. Every other caller
        // sleeps 1 ms and retries until the holder calls unlock().
        while (!lock.compareAndSet(false, true)) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt while waiting is logged and abandons the wait. The caller gets
                // false and must not run its operation or call unlock().
                Log.e("SP_EAFFE9CF_25.1.0", e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    protected final boolean unlock() {
        // Returns false if the flag was already false, for example when unlock() runs without a
        // matching successful lock().
        return lock.compareAndSet(true, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // When lock() fails, onInsert is never called and null is returned as the failure result.
        if (!lock())
            return null;
        try {
            return onInsert(uri, values);
        } finally {
            // Runs even if the hook throws, so an exception cannot leave the flag held and block
            // later writers.
            unlock();
        }
    }

    /**
     * See {@link android.content.ContentProvider#insert(Uri, ContentValues)}.
     */
    protected Uri onInsert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        // When locking fails, 0 is returned, the same value as "nothing inserted".
        if (!lock())
            return 0;
        try {
            return onBulkInsert(uri, values);
        } finally {
            unlock();
        }
    }

    /**
     * See
     * {@link android.content.ContentProvider#bulkInsert(Uri, ContentValues[])}.
     */
    protected int onBulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // This call takes no lock, so a query can run while a write holds the flag.
        return onQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * See
     * {@link android.content.ContentProvider#query(Uri, String[], String, String[], String)}
     * .
     */
    protected Cursor onQuery(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // When locking fails, 0 is returned, the same value as "no rows updated".
        if (!lock())
            return 0;
        try {
            return onUpdate(uri, values, selection, selectionArgs);
        } finally {
            unlock();
        }
    }

    /**
     * See
     * {@link android.content.ContentProvider#update(Uri, ContentValues, String, String[])}
     * .
     */
    protected int onUpdate(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // When locking fails, 0 is returned, the same value as "no rows deleted".
        if (!lock())
            return 0;
        try {
            return onDelete(uri, selection, selectionArgs);
        } finally {
            unlock();
        }
    }

    /**
     * See
     * {@link android.content.ContentProvider#delete(Uri, String, String[])}.
     */
    protected int onDelete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // When locking fails, null is returned instead of a results array, so callers must check
        // for null.
        if (!lock())
            return null;
        try {
            return onApplyBatch(operations);
        } finally {
            unlock();
        }
    }

    /**
     * See
     * {@link android.content.ContentProvider#applyBatch(ArrayList)}.
     * */
    protected ContentProviderResult[] onApplyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }
}
