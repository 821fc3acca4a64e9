/*
 * Stores saved accounts in one SQLite table, one row per account, and maps between that table and
 * Bolt objects. Every write goes through toValues, which encrypts the password and stamps the
 * current local time. Every read goes through toBolt, which returns the stored cipher text
 * unchanged, so callers decrypt it with Encryptor.decryptIt. Each method opens the database
 * through the helper when it is called, and closeDB releases it.
 */
package com.jl.android.mybolt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jl.android.mybolt.model.Bolt;
import com.jl.android.mybolt.utils.Encryptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mybolt.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_BOLT = "bolts";
    private static final String KEY_ID = "id";
    private static final String KEY_MSISDN = "msisdn";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_UPDATED_AT = "updated_at";

    /**
     * SQLite assigns the id on insert, and updated_at is kept as text in the pattern toValues
     * writes. No column is unique, so the table itself does not stop two rows from holding the
     * same msisdn.
     */
    private static final String CREATE_TABLE_BOLT = "CREATE TABLE " + TABLE_BOLT + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_MSISDN + " TEXT, "
            + KEY_PASSWORD + " TEXT, " + KEY_NAME + " TEXT, " + KEY_VALUE + " TEXT, "
            + KEY_UPDATED_AT + " TEXT)";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BOLT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so saved accounts are
        // discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOLT);
        onCreate(db);
    }

    public long createBolt(Bolt bolt) {
        // Returns the new row id, or -1 if the insert fails; the Bolt's own id is ignored because
        // toValues never writes it.
        return getWritableDatabase().insert(TABLE_BOLT, null, toValues(bolt));
    }

    /**
     * Matches on the Bolt's id and overwrites every other column, returning the number of rows
     * changed, which is 0 when no row has that id. The password is encrypted again here, so the
     * Bolt must carry the plain password, not one read back through toBolt.
     */
    public int updateBolt(Bolt bolt) {
        return getWritableDatabase().update(TABLE_BOLT, toValues(bolt), KEY_ID + " = ?",
                new String[]{String.valueOf(bolt.getId())});
    }

    public void deleteBolt(long id) {
        getWritableDatabase().delete(TABLE_BOLT, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public ArrayList<Bolt> getAllBolts() {
        ArrayList<Bolt> bolts = new ArrayList<>();
        // Null columns selects every column, which toBolt needs, and rows come back in id order,
        // oldest insert first.
        Cursor c = getReadableDatabase().query(TABLE_BOLT, null, null, null, null, null, KEY_ID);
        while (c.moveToNext()) {
            bolts.add(toBolt(c));
        }
        c.close();
        return bolts;
    }

    public int getBoltByMsisdnCount(String msisdn) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_BOLT, KEY_MSISDN + " = ?",
                new String[]{msisdn});
    }

    public Bolt getBoltByMsisdn(String msisdn) {
        Cursor c = getReadableDatabase().query(TABLE_BOLT, null, KEY_MSISDN + " = ?", new String[]{msisdn},
                null, null, null);
        // Takes the first matching row, in no particular order, or null when the number is not
        // stored.
        Bolt bolt = c.moveToFirst() ? toBolt(c) : null;
        c.close();
        return bolt;
    }

    public void closeDB() {
        close();
    }

    private ContentValues toValues(Bolt bolt) {
        ContentValues values = new ContentValues();
        values.put(KEY_MSISDN, bolt.getMsisdn());
        values.put(KEY_PASSWORD, Encryptor.encryptIt(bolt.getPassword()));
        values.put(KEY_NAME, bolt.getName());
        values.put(KEY_VALUE, bolt.getValue());
        // Stamped on every create and update, so updated_at records the last write, in the
        // device's local time, to the second.
        values.put(KEY_UPDATED_AT, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return values;
    }

    private Bolt toBolt(Cursor c) {
        // Columns are looked up by name, so the cursor must carry all six of them, as a query with
        // null columns does.
        Bolt bolt = new Bolt(c.getLong(c.getColumnIndex(KEY_ID)), c.getString(c.getColumnIndex(KEY_MSISDN)),
                c.getString(c.getColumnIndex(KEY_PASSWORD)), c.getString(c.getColumnIndex(KEY_NAME)),
                c.getString(c.getColumnIndex(KEY_VALUE)));
        bolt.setUpdatedAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
        return bolt;
    }
}
