/*
 * Exposes the last-update table to other components through content URIs under CONTENT_AUTHORITY.
 * buildUriMatcher maps the table path to LOCATION and the table path plus a numeric id to
 * LOCATION_ID; the write methods accept only LOCATION, while query also serves LOCATION_ID. Every
 * method uses the RastreamentoDbHelper made in onCreate, so that must run first, which Android
 * does when it starts the provider. Writes call notifyChange on the URI they received, and query
 * registers each returned cursor on its URI, so cursors loaded from the table URI learn of changes
 * made through that same URI.
 */
package br.com.lorveto.rastreamento.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The content provider for {@link RastreamentoContract.LastUpdateColumns} data.
 */
public class RastreamentoProvider extends ContentProvider {
    /**
     * Codes returned by the matcher. Any other URI yields NO_MATCH and reaches the default
     * branches.
     */
    private static final int LOCATION = 100;
    private static final int LOCATION_ID = 101;

    static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = RastreamentoContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, RastreamentoContract.PATH_LAST_UPDATE, LOCATION);
        // # matches only a run of digits, so the id segment that query reads for LOCATION_ID is
        // numeric.
        matcher.addURI(authority, RastreamentoContract.PATH_LAST_UPDATE + "/#", LOCATION_ID);

        return matcher;
    }

    /**
     * Built once when the class loads and shared by all calls.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    private RastreamentoDbHelper dbHelper;

    @Override
    public int bulkInsert(Uri uri, @NonNull ContentValues[] values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case LOCATION: {
                // One transaction covers the whole array, so the rows are committed together
                // instead of one commit per row.
                db.beginTransaction();
                int rowsInserted;
                try {
                    rowsInserted = 0;
                    for (ContentValues value : values) {
                        // insert returns -1 instead of throwing when a row is rejected, for
                        // example a duplicate id or a missing NOT NULL column. That row is skipped
                        // and not counted, and the rest still commit.
                        if (db.insert(RastreamentoContract.LastUpdateColumns.TABLE_NAME, null, value) != -1) {
                            rowsInserted++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    // endTransaction commits only if setTransactionSuccessful was reached; an
                    // exception inside the loop rolls back every row.
                    db.endTransaction();
                }

                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                return rowsInserted;
            }
            default: {
                // The base implementation calls insert once per value, and for an unmatched URI
                // insert throws UnsupportedOperationException.
                return super.bulkInsert(uri, values);
            }
        }
    }

    @Override
    public int delete(Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted;

        // Only the whole-table URI is accepted, so to delete a single row the caller must pass a
        // selection.
        switch (uriMatcher.match(uri)) {
            case LOCATION: {
                // A null selection deletes every row, and the full count is returned.
                rowsDeleted = db.delete(RastreamentoContract.LastUpdateColumns.TABLE_NAME, selection, selectionArgs);
                break;
            }
            default:
                throw new UnsupportedOperationException("unknown uri: " + uri);
        }

        // Observers are notified even when no row matched the selection.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for either URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, @Nullable ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        Uri returnUri;

        switch (uriMatcher.match(uri)) {
            case LOCATION: {
                id = db.insert(RastreamentoContract.LastUpdateColumns.TABLE_NAME, null, values);
                // insert reports failure as -1 and row ids start at 1, so any id above 0 is a real
                // row. It is returned as the table URI with that id appended.
                if (id > 0) {
                    returnUri = RastreamentoContract.LastUpdateColumns.uriForId(id);
                } else {
                    throw new SQLException("failed to insert row into " + uri);
                }
                break;
            }
            default: {
                throw new UnsupportedOperationException("unknown uri: " + uri);
            }
        }

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return returnUri;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getWritableDatabase or
        // getReadableDatabase call.
        dbHelper = new RastreamentoDbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c;

        switch (uriMatcher.match(uri)) {
            case LOCATION: {
                c = db.query(RastreamentoContract.LastUpdateColumns.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case LOCATION_ID: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(RastreamentoContract.LastUpdateColumns.TABLE_NAME);

                String id = uri.getLastPathSegment();
                // Example: last_update/7 adds _ID=7 to the WHERE clause, which is joined with AND
                // to any selection the caller passes.
                qb.appendWhere(RastreamentoContract.LastUpdateColumns._ID + "=" + id);

                c = qb.query(db,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            default:
                throw new UnsupportedOperationException("unknown uri: " + uri);
        }

        if (getContext() != null) {
            // Ties the cursor to the requested URI, so a notifyChange on that URI from the write
            // methods tells its observers to reload.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public void shutdown() {
        // Closes the database the helper opened before the base shutdown runs.
        dbHelper.close();
        super.shutdown();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);

        switch (match) {
            case LOCATION: {
                final int rows = db.update(RastreamentoContract.LastUpdateColumns.TABLE_NAME, values, selection, selectionArgs);
                // Unlike delete, observers are told only when at least one row changed.
                if (0 != rows && getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                return rows;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
}
