/*
 * Stores customer records in a per-user SQLite database, and keeps each record's free-form custom
 * fields as rows of a side table keyed by task id. The constructor only builds the helper. open()
 * must run before any query or write, because every method reads the database field it sets, and
 * close() releases the helper. Writes go through toContentValues for the main row and
 * updateCustomFields for the side rows; for each field it tries an update and inserts when no
 * single row matched. Reads map cursor columns by position, then attach each record's custom
 * fields with one extra query per record.
 */
package com.garlarex.location.mwmapplib.customer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.customer.model.CustomerRecord;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerRecordDaoImpl implements CustomerRecordDao {

    private static final String LOG_TAG = "CustomerRecordDaoImpl ";

    // Database fields
    private SQLiteDatabase database;
    private CustomerRecordDbHelper dbHelper;
    /**
     * Its order must match the index sequence in cursorToCustomerRecord; reordering one without
     * the other swaps values between fields.
     */
    private String[] customerColumns = {CustomerRecordDbHelper.COLUMN_TASK_ID, CustomerRecordDbHelper.COLUMN_STATE,
            CustomerRecordDbHelper.COLUMN_CUSTOMER_ID, CustomerRecordDbHelper.COLUMN_TASK_SUBJECT,
            CustomerRecordDbHelper.COLUMN_TASK_DESCRIPTION, CustomerRecordDbHelper.COLUMN_CREATION_TIME,
            CustomerRecordDbHelper.COLUMN_MODIFIED_TIME, CustomerRecordDbHelper.COLUMN_RESOURCE_MOBILE_NUMBER,
            CustomerRecordDbHelper.COLUMN_RESOURCE_FIRST_NAME, CustomerRecordDbHelper.COLUMN_RESOURCE_LAST_NAME};
    /**
     * Field id first, value second, because getCustomFields reads them by index 0 and 1.
     */
    private String[] customFieldColumns = {CustomerRecordDbHelper.COLUMN_FIELD_ID,
            CustomerRecordDbHelper.COLUMN_FIELD_VALUE};

    public CustomerRecordDaoImpl(final Context context) {
        // Both checks must pass. Otherwise no helper exists, so construction fails with a
        // RuntimeException instead of producing an object without a database.
        if (AppPreferences.getInstance().hasActiveUser() && AppPreferences.getInstance().isRegistered()) {
            // The active user's value becomes the database name suffix, so each user gets a
            // separate file.
            dbHelper = new CustomerRecordDbHelper(context, AppPreferences.getInstance().getActiveUser());
        } else {
            throw new RuntimeException("User environment not set correctly.");
        }
    }

    /**
     * Reads the current row only, without moving the cursor. The incrementing index walks the
     * customerColumns order, so column 0 is the task id and column 9 the last name. Custom fields
     * are not read here.
     */
    private CustomerRecord cursorToCustomerRecord(Cursor cursor) {
        Logger.debug("{} cursorToTask", LOG_TAG);
        CustomerRecord customerRecord = new CustomerRecord();
        int i = 0;
        customerRecord.setTaskId(cursor.getLong(i++));
        customerRecord.setState(cursor.getString(i++));
        customerRecord.setCustomerId(cursor.getLong(i++));
        customerRecord.setTaskSubject(cursor.getString(i++));
        customerRecord.setTaskDescription(cursor.getString(i++));
        customerRecord.setCreationTime(cursor.getLong(i++));
        customerRecord.setModifiedTime(cursor.getLong(i++));
        customerRecord.setMobileNumber(cursor.getString(i++));
        customerRecord.setFirstName(cursor.getString(i++));
        customerRecord.setLastName(cursor.getString(i++));
        return customerRecord;
    }

    private HashMap<String, String> getCustomFields(final long taskId) {
        Logger.debug("{} getCustomFields", LOG_TAG);
        // Selects every side row of this task, with the id bound as an argument; for example, 17
        // is passed as "17".
        Cursor cursor = database.query(CustomerRecordDbHelper.TABLE_CUSTOM_FIELDS, customFieldColumns,
                CustomerRecordDbHelper.COLUMN_TASK_ID + "=?", new String[]{Long.toString(taskId)}, null, null, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty map is returned.
        cursor.moveToFirst();
        HashMap<String, String> customFields = new HashMap<>();
        try {
            while (!cursor.isAfterLast()) {
                // If a task holds two rows with the same field id, the one read later overwrites
                // the earlier one in the map.
                customFields.put(cursor.getString(0), cursor.getString(1));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customFields;
    }

    /**
     * Writes each map entry as an upsert on task id and field id: an update that changes exactly
     * one row counts as done, and otherwise the entry is inserted. Returns false at the first
     * failed insert, and entries written before it stay unless an outer transaction rolls back. A
     * null or empty map writes nothing and returns true.
     */
    private boolean updateCustomFields(final long taskId, final HashMap<String, String> customFields) {
        Logger.debug("{} updating updateTaskCustomFields", LOG_TAG);
        if (customFields != null && customFields.size() > 0) {
            for (Map.Entry<String, String> entry : customFields.entrySet()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(CustomerRecordDbHelper.COLUMN_TASK_ID, taskId);
                contentValues.put(CustomerRecordDbHelper.COLUMN_FIELD_ID, entry.getKey());
                contentValues.put(CustomerRecordDbHelper.COLUMN_FIELD_VALUE, entry.getValue());
                String[] whereArgs = {Long.toString(taskId), entry.getKey()};
                // Zero matching rows and two or more matching rows both compare unequal to 1, and
                // both lead to an insert.
                boolean updated = database.update(CustomerRecordDbHelper.TABLE_CUSTOM_FIELDS, contentValues,
                        CustomerRecordDbHelper.COLUMN_TASK_ID + "=?" + " AND " + CustomerRecordDbHelper.COLUMN_FIELD_ID
                                + "=?", whereArgs) == 1;
                if (!updated) {
                    boolean inserted = -1 != database
                            .insert(CustomerRecordDbHelper.TABLE_CUSTOM_FIELDS, null, contentValues);
                    if (!inserted) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Maps all ten main-table columns. Custom fields are left out because they live in the side
     * table and are written by updateCustomFields.
     */
    private ContentValues toContentValues(CustomerRecord customerRecord) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CustomerRecordDbHelper.COLUMN_CUSTOMER_ID, customerRecord.getCustomerId());
        contentValues.put(CustomerRecordDbHelper.COLUMN_TASK_ID, customerRecord.getTaskId());
        contentValues.put(CustomerRecordDbHelper.COLUMN_TASK_SUBJECT, customerRecord.getTaskSubject());
        contentValues.put(CustomerRecordDbHelper.COLUMN_TASK_DESCRIPTION, customerRecord.getTaskDescription());
        contentValues.put(CustomerRecordDbHelper.COLUMN_STATE, customerRecord.getState());
        contentValues.put(CustomerRecordDbHelper.COLUMN_CREATION_TIME, customerRecord.getCreationTime());
        contentValues.put(CustomerRecordDbHelper.COLUMN_MODIFIED_TIME, customerRecord.getModifiedTime());
        contentValues.put(CustomerRecordDbHelper.COLUMN_RESOURCE_MOBILE_NUMBER, customerRecord.getMobileNumber());
        contentValues.put(CustomerRecordDbHelper.COLUMN_RESOURCE_FIRST_NAME, customerRecord.getFirstName());
        contentValues.put(CustomerRecordDbHelper.COLUMN_RESOURCE_LAST_NAME, customerRecord.getLastName());
        return contentValues;
    }

    /**
     * Returns the largest modified time among the customer's rows, or 0 when the cursor does not
     * hold exactly one row. The int id is concatenated into the where clause; for example, 42
     * gives "(customerId=42)". An aggregate without GROUP BY yields one row even with no matches,
     * and in that case the column holds SQL NULL.
     */
    @Override
    public long getMaxModifiedTime(final int customerId) {
        Logger.debug("{} Getting modifiedtime from CustomerRecord", LOG_TAG);
        long modifiedTime = 0;
        String where =
                "(" + CustomerRecordDbHelper.COLUMN_CUSTOMER_ID + "=" + customerId + ")";
        Cursor cursor = database.query(CustomerRecordDbHelper.TABLE_CUSTOMER_RECORD, new String[]{
                "MAX(" + CustomerRecordDbHelper.COLUMN_MODIFIED_TIME + ")"}, where, null, null, null, null);
        try {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                modifiedTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return modifiedTime;
    }

    /**
     * Returns the customer's records except the one with the given task id, newest creation time
     * first. A number string such as "5" caps the result at that many rows, and a null limit means
     * no cap. Each record then gets its custom fields through a separate getCustomFields query
     * while the history cursor is still open.
     */
    @Override
    public List<CustomerRecord> getAllTasksHistory(final String customerId, final String taskId, final String limit) {
        Logger.debug("{} getAllTasksHistory", LOG_TAG);
        Cursor cursor = database.query(CustomerRecordDbHelper.TABLE_CUSTOMER_RECORD, customerColumns,
                CustomerRecordDbHelper.COLUMN_CUSTOMER_ID + "= ? AND " + CustomerRecordDbHelper.COLUMN_TASK_ID + "!= ?"
                , new String[]{customerId, taskId}, null,
                null, CustomerRecordDbHelper.COLUMN_CREATION_TIME
                        + " DESC", limit);
        cursor.moveToFirst();
        ArrayList<CustomerRecord> customerRecords = new ArrayList<>();
        CustomerRecord customerRecord;
        try {
            while (!cursor.isAfterLast()) {
                customerRecord = cursorToCustomerRecord(cursor);
                customerRecord.setCustomFields(getCustomFields(customerRecord.getTaskId()));
                customerRecords.add(customerRecord);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return customerRecords;
    }

    /**
     * Must be called before any other method here, because database stays null until then.
     */
    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Rewrites the main row selected by task id, then upserts its custom fields. Returns false
     * without touching custom fields when no row has that task id, and insertCustomerRecords uses
     * that result to fall back to an insert. Custom fields absent from the map are left as stored.
     */
    @Override
    public boolean updateCustomerRecord(final CustomerRecord customerRecord) {
        Logger.debug("{} updateCustomerRecordDetail", LOG_TAG);
        boolean result = false;
        ContentValues values = toContentValues(customerRecord);
        if (database
                .update(CustomerRecordDbHelper.TABLE_CUSTOMER_RECORD, values, CustomerRecordDbHelper.COLUMN_TASK_ID
                        + "=?", new String[]{Long.toString(customerRecord.getTaskId())}) == 1) {
            result = updateCustomFields(customerRecord.getTaskId(), customerRecord.getCustomFields());
        }

        return result;
    }

    /**
     * Writes the whole list inside one transaction, updating known taskIds and inserting the rest;
     * a record that can be neither updated nor inserted rolls the list back. An empty list returns
     * true.
     */
    @Override
    public boolean insertCustomerRecords(final List<CustomerRecord> customerRecords) {
        Logger.debug("{} insertCustomerDetail", LOG_TAG);
        boolean allSaved = true;
        try {
            // The nested updates and inserts below join this transaction, so their writes are kept
            // only if setTransactionSuccessful runs.
            database.beginTransaction();
            for (CustomerRecord record : customerRecords) {
                boolean saved = updateCustomerRecord(record);
                if (!saved) {
                    saved = insertCustomerRecord(record);
                }
                // A failure does not stop the loop: later records are still tried, but allSaved
                // stays false and the whole batch is rolled back.
                allSaved = saved && allSaved;
            }
            if (allSaved) {
                database.setTransactionSuccessful();
            }
        } finally {
            // Runs even when the loop throws, for example on a null list, so the transaction does
            // not stay open; without the success mark it rolls back.
            database.endTransaction();
        }
        return allSaved;
    }

    /**
     * Same as getMaxModifiedTime but with MIN, giving the customer's oldest modified time, or 0
     * when the cursor does not hold exactly one row.
     */
    @Override
    public long getMinModifiedTime(final int customerId) {
        Logger.debug("{} Getting modifiedtime from CustomerRecord", LOG_TAG);
        long modifiedTime = 0;
        String where =
                "(" + CustomerRecordDbHelper.COLUMN_CUSTOMER_ID + "=" + customerId + ")";
        Cursor cursor = database.query(CustomerRecordDbHelper.TABLE_CUSTOMER_RECORD, new String[]{
                "MIN(" + CustomerRecordDbHelper.COLUMN_MODIFIED_TIME + ")"}, where, null, null, null, null);
        try {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                modifiedTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return modifiedTime;
    }

    /**
     * Closes the database that open() obtained, so open() must run again before further use.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts the main row, then writes its custom fields. Because taskId is the table's integer
     * primary key, insert returns -1 when a row with that id already exists, and this method then
     * returns false. If the custom fields fail, the main row stays unless an outer transaction
     * rolls back.
     */
    @Override
    public boolean insertCustomerRecord(final CustomerRecord customerRecord) {
        Logger.debug("{} insertTaskDetail", LOG_TAG);
        boolean result = false;
        ContentValues contentValues = toContentValues(customerRecord);
        boolean inserted =
                -1 != database.insert(CustomerRecordDbHelper.TABLE_CUSTOMER_RECORD, null, contentValues);
        if (inserted) {
            result = updateCustomFields(customerRecord.getTaskId(), customerRecord.getCustomFields());
        }

        return result;
    }
}
