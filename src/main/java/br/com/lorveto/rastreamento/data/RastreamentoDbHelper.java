/*
 * Creates and versions the local SQLite database behind RastreamentoProvider, which holds a single
 * table of vehicle last updates. The constructor is package-private, so it can be opened only from
 * this package, for example by the provider. Android calls onCreate the first time the file is
 * opened, and calls onUpgrade or onDowngrade when the stored version differs from
 * DATABASE_VERSION. Both version paths drop the table and rebuild it, so every cached row is lost
 * and must be loaded again.
 */
package br.com.lorveto.rastreamento.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RastreamentoDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "rastreamento.db";
    /**
     * Raising this number makes the next open run onUpgrade, and lowering it runs onDowngrade;
     * either one discards the table.
     */
    private static final int DATABASE_VERSION = 0x4;

    RastreamentoDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Many columns here have no LastUpdateColumns constant but are still NOT NULL, so any
        // ContentValues inserted must carry them or the insert fails. The UNIQUE id column means a
        // second row with an existing id is rejected rather than replacing the first.
        db.execSQL("CREATE TABLE" + " " + RastreamentoContract.LastUpdateColumns.TABLE_NAME + " " + "(" +  // LastUpdate Table
                RastreamentoContract.LastUpdateColumns._ID + " INTEGER PRIMARY KEY," +
                RastreamentoContract.LastUpdateColumns.ID + " TEXT UNIQUE NOT NULL, " +
                "descriptor INTEGER NOT NULL, " +
                "device INTEGER NOT NULL, " +
                "control TEXT, " +
                "operation TEXT, " +
                RastreamentoContract.LastUpdateColumns.UTC + " INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.IGNITION + " INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.SPEED + " INTEGER NOT NULL, " +
                "rpm INTEGER NOT NULL, " +
                "movement INTEGER NOT NULL, " +
                "odometer INTEGER NOT NULL, " +
                "hourmeter INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.IDENTIFIER + " TEXT NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.LICENSE + " TEXT NOT NULL, " +
                "brand TEXT, " +
                "model TEXT, " +
                "gps_state INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.LONGITUDE + " REAL NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.LATITUDE + " REAL NOT NULL, " +
                "altitude INTEGER, " +
                RastreamentoContract.LastUpdateColumns.DIRECTION + " INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.PWR_STATE + " INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.SUPPLY + " INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.PERCENT_TENSAO + " INTEGER, " +
                "gsm_state INTEGER NOT NULL, " +
                "signal INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.REFERENCE + " TEXT, " +
                RastreamentoContract.LastUpdateColumns.REF_COLOR + " TEXT, " +
                RastreamentoContract.LastUpdateColumns.REF_ELAPSED + " INTEGER, " +
                "daily_max_spd INTEGER NOT NULL, " +
                "daily_avg_spd INTEGER NOT NULL, " +
                "daily_odo INTEGER NOT NULL, " +
                "daily_hour INTEGER NOT NULL, " +
                RastreamentoContract.LastUpdateColumns.DRIVER + " TEXT, " +
                "drv_reference TEXT, " +
                "drv_color TEXT, " +
                "drv_elapse INTEGER, " +
                "block INTEGER NOT NULL, " +
                "block_status INTEGER " +
                " );");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The SQLiteOpenHelper default for a downgrade throws. This override instead lets an older
        // build open a newer file, starting with an empty table.
        db.execSQL("DROP TABLE IF EXISTS" + " " + RastreamentoContract.LastUpdateColumns.TABLE_NAME); // LastUpdate Table
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not used, so every version step rebuilds the table from
        // scratch instead of migrating the rows.
        db.execSQL("DROP TABLE IF EXISTS" + " " + RastreamentoContract.LastUpdateColumns.TABLE_NAME); // LastUpdate Table
        onCreate(db);
    }
}
