/*
 * Stores check-in/check-out pairs in a per-user SQLite table and reads them back newest first. The
 * constructor fails unless a user is active and registered, then builds a helper for that user's
 * database. open() must run before any query or save, because the database field is only set
 * there. Each read runs a query, moves the cursor to its first row, and passes it to cursorToList,
 * which builds records through readRecord and then closes the cursor. saveAll asks findLatest for
 * the stored newest row, so a record with the same check-in time updates that row instead of
 * adding a copy, all inside one transaction.
 */
package com.garlarex.location.mwmapplib.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.timesheet.model.CheckinCheckoutRecord;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TimeSheetDaoImpl implements TimeSheetDao {
    private static final String LOG_TAG = "TimeSheetDaoImpl ";
    // Database fields
    private SQLiteDatabase database;
    private TimeSheetDatabaseHelper dbHelper;
    /**
     * The order matters: readRecord reads index 0 as check-in and index 1 as check-out.
     */
    private String[] columns = {TimeSheetDatabaseHelper.COLUMN_CHECK_IN,
            TimeSheetDatabaseHelper.COLUMN_CHECK_OUT};

    public TimeSheetDaoImpl(Context context) {
        // Precondition: without an active, registered user there is no name for the per-user
        // database, so construction fails with a RuntimeException.
        if(!AppPreferences.getInstance().hasActiveUser() || !AppPreferences.getInstance().isRegistered()) {
            throw new RuntimeException("User environment not set correctly.");
        }
        dbHelper = new TimeSheetDatabaseHelper(context, AppPreferences.getInstance().getActiveUser());
    }

    private ContentValues toContentValues(CheckinCheckoutRecord rec) {
        ContentValues values = new ContentValues();
        values.put(TimeSheetDatabaseHelper.COLUMN_CHECK_IN, rec.getCheckInTime());
        values.put(TimeSheetDatabaseHelper.COLUMN_CHECK_OUT, rec.getCheckOutTime());
        return values;
    }

    /**
     * Expects the cursor already on its first row. On an empty result, moveToFirst leaves it after
     * the last row and the list comes back empty. The finally block closes the cursor even if
     * reading a row throws.
     */
    private List<CheckinCheckoutRecord> cursorToList(Cursor cursor) {
        List<CheckinCheckoutRecord> list = new ArrayList<CheckinCheckoutRecord>();
        try {
            while (!cursor.isAfterLast()) {
                CheckinCheckoutRecord rec = readRecord(cursor);
                list.add(rec);
                cursor.moveToNext();
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Reads by column position, so it depends on the query using the columns array.
     */
    private CheckinCheckoutRecord readRecord(Cursor cursor) {
        Logger.debug("{} Getting timesheet record from cursor.", LOG_TAG);
        CheckinCheckoutRecord rec = new CheckinCheckoutRecord();
        rec.setCheckInTime(cursor.getLong(0));
        rec.setCheckOutTime(cursor.getLong(1));
        return rec;
    }
    @Override
    public CheckinCheckoutRecord findLatest() {
        Logger.debug("{} Getting latest CheckinCheckoutRecord",LOG_TAG);
        List<CheckinCheckoutRecord> list = findWithLimit("0", "1");
        if (list != null && list.size() > 0) return list.get(0);
        return null;
    }
    @Override
    public List<CheckinCheckoutRecord> findBetween(long checkintime, long checkouttime) {
        // This is a half-open range on check-in only: for 100 and 200, a check-in of 100 is
        // included and 200 is not. Check-out times are not filtered.
        String selection = "("+TimeSheetDatabaseHelper.COLUMN_CHECK_IN + " >= ? AND " + TimeSheetDatabaseHelper.COLUMN_CHECK_IN + " < ? ) ";
        String[] args = {Long.toString(checkintime),Long.toString(checkouttime) };
        Cursor cursor = database.query(TimeSheetDatabaseHelper.TABLE_NAME, columns, selection, args,
                null, null, TimeSheetDatabaseHelper.COLUMN_CHECK_IN + " DESC");
        // A new cursor sits before the first row, and cursorToList loops from the current
        // position, so this step is required.
        cursor.moveToFirst();
        return cursorToList(cursor);
    }

    @Override
    public List<CheckinCheckoutRecord> findWithLimit(String offset, String limit) {
        // Builds SQLite's "offset,limit" form, so "0" and "1" become "0,1": skip none and take
        // one. The strings are passed through without checks.
        String limitStr = offset + "," + limit;
        Cursor cursor = database.query(TimeSheetDatabaseHelper.TABLE_NAME, columns, null, null,
                null, null, TimeSheetDatabaseHelper.COLUMN_CHECK_IN + " DESC", limitStr);
        cursor.moveToFirst();
        return cursorToList(cursor);
    }

    @Override
    public boolean saveAll(List<CheckinCheckoutRecord> records) {
        Logger.debug("{} inserting timesheet history.", LOG_TAG);
        try {
            database.beginTransaction();
            // Read once before any insert, so it reflects the table as it was before this batch.
            // Rows added by the loop do not change it.
            CheckinCheckoutRecord latest = findLatest();
            for(CheckinCheckoutRecord rec : records) {
                ContentValues values = toContentValues(rec);
                boolean inserted = false;
                // If the stored newest check-in is 5000, an incoming record with check-in 5000
                // overwrites that row's check-out. Every other record is inserted, even duplicates
                // within the batch.
                if(latest != null && latest.getCheckInTime() == rec.getCheckInTime()) {
                    long updated = database.update(TimeSheetDatabaseHelper.TABLE_NAME, values, TimeSheetDatabaseHelper.COLUMN_CHECK_IN + "=?", new String[]{Long.toString(latest.getCheckInTime())});
                    inserted = (updated > 0);
                } else {
                    long id = database.insert(TimeSheetDatabaseHelper.TABLE_NAME, null, values);
                    inserted = (id != -1);
                }
                if(inserted == false) {
                    Logger.error("{} error inserting/updating timesheet record:{}.", LOG_TAG, rec.toString());
                    // Returning here skips setTransactionSuccessful, so endTransaction rolls back
                    // the rows already written in this batch.
                    return false;
                }
            }
            database.setTransactionSuccessful();
            return true;
        }
        finally {
            // If there was an exception, changes will be rolled back
            database.endTransaction();
        }
    }

    // Sets up database connection
    public void open() {
        // Must be called before any find or save method.
        database = dbHelper.getWritableDatabase();
    }

    // Closes database connection
    public void close() {
        // After this, open() must be called again before further use.
        dbHelper.close();
    }
}
