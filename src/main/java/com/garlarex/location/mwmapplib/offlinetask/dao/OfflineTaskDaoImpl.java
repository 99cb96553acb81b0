/*
 * Keeps versioned copies of tasks in a per-user SQLite database. Each insert adds a row to
 * offline_tasks with the next version number for its taskid, plus one row per custom field in
 * offline_tasks_custom_fields, keyed by the same taskid and version. Reads map each row through
 * cursorToTask and then attach that version's custom fields with a second query. The constructor
 * checks the user and builds the helper; openDatabase must be called before any other method, and
 * closeDatabase ends use. Inserts and deletes run in transactions that commit only when their
 * helper step reports success, and the CONFLICT_WITH_SERVER sync state separates conflicted rows
 * from the rest.
 */
package com.garlarex.location.mwmapplib.offlinetask.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.offlinesync.model.ItemStatus;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.task.db.TaskDbHelper;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.offlinetask.model.OfflineTask;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation class of {@link OfflineTaskDao}.
 */
public class OfflineTaskDaoImpl implements OfflineTaskDao {

    private static final String TAG = "OfflineTaskDaoImpl ";

    /**
     * Per-user helper made in the constructor; closeDatabase closes it, which also closes the
     * database it handed out.
     */
    private TaskDbHelper dbHelper;
    /**
     * Null until openDatabase runs; every query and write below uses it, so openDatabase must come
     * first.
     */
    private SQLiteDatabase database;

    /**
     * The order matters: cursorToTask reads these by position, index 0 taskid through 26
     * customeraccountid, so any insertion or reordering here must be mirrored there.
     */
    private String[] taskColumns = { "taskid", "version", "timestamp", "syncstate", "mdn", "state", "tasksubject",
            "taskdescription", "category", "worknature", "customername", "notes", "reasonforrejection",
            "creationtime", "modificationtime", "houseno", "street", "locality", "city", "addressstate", "country",
            "pin", "customerphonenumber", "customerpreferredtime", "latitude", "longitude", "customeraccountid" };

    /**
     * getCustomFields reads index 0 as the map key and index 1 as its value.
     */
    private String[] customFieldColumns = { "fieldid", "fieldvalue" };

    /**
     * Both checks must pass before the helper is made, because the helper is bound to the active
     * user; either failure throws RuntimeException and no database is opened.
     */
    public OfflineTaskDaoImpl(Context context) {
        AppPreferences prefs = AppPreferences.getInstance();

        if (!prefs.hasActiveUser()) {
            throw new RuntimeException("User environment not set correctly.");
        }

        if (!prefs.isRegistered()) {
            throw new RuntimeException("User environment not set correctly.");
        }

        dbHelper = new TaskDbHelper(context, prefs.getActiveUser());
    }

    /**
     * Used by markSyncFailed. The string must match an ItemStatus constant name exactly, case
     * included; valueOf maps it to that constant's name, and an unmatched value is logged and
     * stored as PENDING instead.
     */
    private ContentValues buildSyncStateValues(String syncState) {
        ContentValues values = new ContentValues();
        try {
            values.put("syncstate", ItemStatus.valueOf(syncState).name());
        } catch (IllegalArgumentException iae) {
            Logger.error("{} Invalid status value for SyncState. Setting SyncState to PENDING", TAG);
            values.put("syncstate", ItemStatus.PENDING.name());
        }

        return values;
    }

    /**
     * Maps the cursor's current row, which must follow taskColumns order, to an OfflineTask; it
     * neither moves the cursor nor loads custom fields, which callers attach afterwards.
     */
    private OfflineTask cursorToTask(Cursor cursor) {
        Logger.debug("{} cursorToTask", TAG);
        OfflineTask task = new OfflineTask();
        task.setTaskId(cursor.getInt(0));
        task.setVersion(cursor.getInt(1));
        task.setTimestamp(cursor.getLong(2));
        // A NULL or unrecognised syncstate is read as PENDING rather than failing the whole read.
        if (cursor.getString(3) == null) {
            task.setSyncState(ItemStatus.PENDING);
        } else {
            try {
                task.setSyncState(ItemStatus.valueOf(cursor.getString(3)));
            } catch (Exception e) {
                Logger.error("{} Exception occurred while getting sync state from database. Cause: {}", TAG,
                        e.getMessage());
                task.setSyncState(ItemStatus.PENDING);
            }
        }
        task.setMdn(cursor.getString(4));
        task.setState(cursor.getString(5));
        task.setTaskSubject(cursor.getString(6));
        task.setDescription(cursor.getString(7));
        task.setCategory(cursor.getString(8));
        task.setWorkNature(cursor.getString(9));
        task.setCustomer(cursor.getString(10));
        task.setNotes(cursor.getString(11));
        task.setReasonForRejection(cursor.getString(12));
        task.setCreatedTime(cursor.getLong(13));
        task.setModifiedTime(cursor.getLong(14));
        task.setHouseNo(cursor.getString(15));
        task.setStreet(cursor.getString(16));
        task.setLocality(cursor.getString(17));
        task.setCity(cursor.getString(18));
        task.setAddressState(cursor.getString(19));
        task.setCountry(cursor.getString(20));
        task.setPin(cursor.getString(21));
        task.setCustomerPhoneNumber(cursor.getString(22));
        task.setCustomerPreferredTime(cursor.getString(23));
        task.setLatitude(cursor.getDouble(24));
        task.setLongitude(cursor.getDouble(25));
        task.setCustomerAccountNumber(cursor.getString(26));
        task.setEnabled(false);

        // Only a cursor that carries a distance column sets a real distance: the square root of
        // its absolute value, truncated to long, so 2500 gives 50 and 10 gives 3. Without that
        // column the distance is -1.
        if (cursor.getColumnIndex("distance") != -1) {
            task.setDistance((long) Math.sqrt(Math.abs(cursor.getDouble(cursor.getColumnIndex("distance")))));
        } else {
            task.setDistance(-1L);
        }
        return task;
    }

    /**
     * Writes one row per map entry, keyed by taskid, version and fieldid. A null or empty map
     * counts as success with nothing written. The first failed insert returns false at once; rows
     * already written are undone only because insertTask then rolls back its transaction.
     */
    private boolean insertCustomFields(long taskid, int version, HashMap<String, String> customFieldsMap) {
        Logger.debug("{} inserting new version of custom fields for taskid {}", TAG, String.valueOf(taskid));

        if (customFieldsMap == null || customFieldsMap.size() <= 0) {
            return true;
        }

        ContentValues values;
        long result;
        for (Map.Entry<String, String> customField : customFieldsMap.entrySet()) {
            values = new ContentValues();
            values.put("taskid", taskid);
            values.put("version", version);
            values.put("fieldid", customField.getKey());
            values.put("fieldvalue", customField.getValue());
            result = database.insert("offline_tasks_custom_fields", null, values);
            if (result == -1)
                return false;
        }

        return true;
    }

    /**
     * Task row first, then its custom fields; false from either step makes insertTask skip the
     * commit, so neither table keeps a partial version.
     */
    private boolean insertTaskVersion(OfflineTask offlineTask) {
        ContentValues values = buildTaskValues(offlineTask);

        long result = database.insert("offline_tasks", null, values);
        if (result == -1) {
            return false;
        }

        return insertCustomFields(offlineTask.getTaskId(), offlineTask.getVersion(), offlineTask.getTaskCustomFieldsMap());
    }

    /**
     * Column names here are the write side of taskColumns; syncstate is stored as the enum name,
     * so the task's sync state must be set before this is called.
     */
    private ContentValues buildTaskValues(OfflineTask offlineTask) {
        ContentValues values = new ContentValues();
        values.put("taskid", offlineTask.getTaskId());
        values.put("version", offlineTask.getVersion());
        values.put("timestamp", offlineTask.getTimestamp());
        values.put("syncstate", offlineTask.getSyncState().name());
        values.put("mdn", offlineTask.getMdn());
        values.put("state", offlineTask.getState());
        values.put("tasksubject", offlineTask.getTaskSubject());
        values.put("taskdescription", offlineTask.getDescription());
        values.put("category", offlineTask.getCategory());
        values.put("worknature", offlineTask.getWorkNature());
        values.put("customerID", offlineTask.getCustomerId());
        values.put("customername", offlineTask.getCustomer());
        values.put("notes", offlineTask.getNotes());
        values.put("reasonforrejection", offlineTask.getReasonForRejection());
        values.put("creationtime", offlineTask.getCreatedTime());
        values.put("modificationtime", offlineTask.getModifiedTime());
        values.put("houseno", offlineTask.getHouseNo());
        values.put("street", offlineTask.getStreet());
        values.put("locality", offlineTask.getLocality());
        values.put("city", offlineTask.getCity());
        values.put("addressstate", offlineTask.getAddressState());
        values.put("country", offlineTask.getCountry());
        values.put("pin", offlineTask.getPin());
        values.put("customerphonenumber", offlineTask.getCustomerPhoneNumber());
        values.put("customerpreferredtime", offlineTask.getCustomerPreferredTime());
        values.put("latitude", offlineTask.getLatitude());
        values.put("longitude", offlineTask.getLongitude());
        values.put("customeraccountid", offlineTask.getCustomerAccountNumber());

        return values;
    }

    /**
     * True if exactly one task row is removed; its custom field rows, if any, are removed with it.
     */
    private boolean deleteTaskRows(long taskId, int version) {
        int row = database.delete("offline_tasks", "taskid = " + taskId + " AND version = " + version, null);
        // Taskid plus version should name a single version; any other count, zero included,
        // returns false and the caller rolls back.
        if (row == 1) {
            deleteCustomFieldRows(taskId, version);
            return true;
        }

        return false;
    }

    private boolean deleteCustomFieldRows(long taskid, int version) {
        Logger.debug("{} deleteTaskDetail taskid {} ", TAG, String.valueOf(taskid));

        int rows = database.delete("offline_tasks_custom_fields",
                "taskid = " + taskid + " AND version = " + version, null);
        return rows >= 1;
    }

    /**
     * Same rule as deleteTaskRows: true once the task rows are removed, with or without custom
     * fields.
     */
    private boolean deleteAllVersionsOfTask(long taskId) {
        int rows = database.delete("offline_tasks", "taskid = " + taskId, null);
        if (rows >= 1) {
            deleteCustomFieldsOfTask(taskId);
            return true;
        }

        return false;
    }

    private boolean deleteConflictedRows() {
        // The conflicted list is read before the delete because afterwards those rows, and so the
        // versions whose custom fields must go, can no longer be found.
        List<OfflineTask> tasks = getConflictedTasks();
        int rows = database.delete("offline_tasks", "syncstate = ? ",
                new String[] { ItemStatus.CONFLICT_WITH_SERVER.name() });

        // With no conflicted rows nothing is deleted and false comes back, so
        // deleteConflictedTasks rolls back and reports false.
        if (rows >= 1) {
            for (OfflineTask offlineTask : tasks) {
                // Deletes the custom fields of the conflicted version only; other versions keep theirs.
                deleteCustomFieldRows(offlineTask.getTaskId(), offlineTask.getVersion());
            }
            return true;
        }

        return false;
    }

    /**
     * Removes custom fields for every version of the task; true only if at least one row was
     * removed.
     */
    private boolean deleteCustomFieldsOfTask(long taskid) {
        Logger.debug("{} deleteTaskDetail taskid {} ", TAG, String.valueOf(taskid));

        int rows = database.delete("offline_tasks_custom_fields", "taskid = " + taskid, null);
        return rows >= 1;
    }

    /**
     * Reads at most one row, since the loop breaks after the first match. Returns null when taskId
     * and version match nothing; otherwise the task comes back with that same version's custom
     * fields attached.
     */
    @Override
    public OfflineTask getTaskVersion(long taskId, int version) {
        Logger.debug("{} getAllTaskVersion for taskid {} and version {}", TAG, String.valueOf(taskId),
                String.valueOf(version));

        OfflineTask task = null;
        Cursor cursor = database.query("offline_tasks", taskColumns,
                "taskid = " + taskId + " AND version = " + version, null, null, null, null, null);

        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                task = cursorToTask(cursor);
                task.setTaskCustomFieldsMap(getCustomFields(task.getTaskId(), version));
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return task;
    }

    /**
     * Every stored version of the task, in whatever order SQLite returns because no sort order is
     * given, each with its own custom fields; an empty list when the task has no rows. Each row
     * costs one more custom-field query.
     */
    @Override
    public List<OfflineTask> getAllTaskVersions(long taskId) {
        Logger.debug("{} getAllTaskVersion for taskid {}", TAG, String.valueOf(taskId));

        Cursor cursor = database.query("offline_tasks", taskColumns, "taskid = " + taskId, null, null, null, null,
                null);

        cursor.moveToFirst();
        List<OfflineTask> tasks = new ArrayList<>();
        try {
            while (!cursor.isAfterLast()) {
                OfflineTask task = cursorToTask(cursor);
                task.setTaskCustomFieldsMap(getCustomFields(task.getTaskId(), task.getVersion()));
                tasks.add(task);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * Must run before any other method; getWritableDatabase may create or upgrade the per-user
     * database on its first call.
     */
    public void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The where clause matches taskid only, so every stored version of the task gets the new
     * state. Returns true when at least one row changed, false when the task has no rows.
     */
    @Override
    public boolean markSyncFailed(long taskId, String syncState) {
        Logger.debug("{} Marking task sync failed for task: {}. Reason: {}", TAG, String.valueOf(taskId), syncState);

        ContentValues syncStateValue = buildSyncStateValues(syncState);
        int rows = database.update("offline_tasks", syncStateValue, "taskid=?",
                new String[] { Long.toString(taskId) });
        return rows > 0;
    }

    /**
     * The version is numbered inside the transaction, so reading the latest version and inserting
     * the next one happen together: with versions 1 and 2 stored the new row is 3, and a task with
     * no rows gets 1. The commit is marked only when the task row and all custom field rows went
     * in; otherwise endTransaction rolls everything back.
     */
    @Override
    public boolean insertTask(Task task) {
        Logger.debug("{} insertTask", TAG);

        OfflineTask offlineTask = new OfflineTask(task);
        boolean result = false;
        try {
            database.beginTransaction();
            offlineTask.setVersion(getLatestVersion(offlineTask.getTaskId()) + 1);
            result = insertTaskVersion(offlineTask);
            if (result) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * After this, openDatabase must be called again before any further use.
     */
    public void closeDatabase() {
        dbHelper.close();
    }

    /**
     * Removes every version of the task and its custom fields together; when the task has no rows
     * nothing is committed and false is returned.
     */
    @Override
    public boolean deleteAllTaskVersions(long taskId) {
        Logger.debug("{} deleteTaskVersion taskid {} all versions", TAG, String.valueOf(taskId));
        boolean result = false;
        try {
            database.beginTransaction();
            result = deleteAllVersionsOfTask(taskId);
            if (result)
                database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Deletes one version and its custom fields in a single transaction, committed only when
     * exactly one task row was removed.
     */
    @Override
    public boolean deleteTaskVersion(long taskid, int version) {
        Logger.debug("{} deleteTaskVersion taskid {} version {} ", TAG, String.valueOf(taskid), String.valueOf(version));
        boolean result = false;
        try {
            database.beginTransaction();
            result = deleteTaskRows(taskid, version);
            if (result)
                database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * MAX over no rows yields one row holding NULL, which getInt reads as 0, so 0 means the task
     * is not stored; hasTask and insertTask depend on that.
     */
    @Override
    public int getLatestVersion(long taskId) {
        Logger.debug("{} getTaskLatestVersion", TAG);

        Cursor cursor = database.rawQuery("SELECT MAX(version) FROM offline_tasks WHERE taskid=?",
                new String[] { Long.toString(taskId) });

        int latestVersion = 0;
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                latestVersion = cursor.getInt(0);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return latestVersion;
    }

    /**
     * Rows with an empty fieldvalue are skipped, and so are NULL ones, because NULL != '' is not
     * true in SQL. The map is keyed by fieldid and is empty, never null, when nothing matches.
     */
    @Override
    public HashMap<String, String> getCustomFields(long taskId, int version) {
        Logger.debug("{} getCustomFields", TAG);

        Cursor cursor = database.query("offline_tasks_custom_fields", customFieldColumns,
                "taskid=? AND version=? AND fieldvalue!=''", new String[] {
                Long.toString(taskId), Integer.toString(version) }, null, null, null);

        cursor.moveToFirst();
        HashMap<String, String> fields = new HashMap<>();
        try {
            while (!cursor.isAfterLast()) {
                fields.put(cursor.getString(0), cursor.getString(1));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fields;
    }

    /**
     * Every version of every task except those in CONFLICT_WITH_SERVER; rows with a NULL syncstate
     * are also left out, since a comparison with NULL is not true. Sorting keeps each task's
     * versions together in ascending order, e.g. (5,1), (5,2), (7,1).
     */
    @Override
    public List<OfflineTask> getAllTasks() {
        Logger.debug("{} getAllTaskVersion", TAG);

        Cursor cursor = database.query("offline_tasks", taskColumns,
                // exclude conflict tasks
                "syncstate != ? ",
                // values for the where clause
                new String[] { ItemStatus.CONFLICT_WITH_SERVER.name() },
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // The sort order
                "taskid ASC, version ASC",
                // limit is not needed
                null);

        cursor.moveToFirst();
        List<OfflineTask> tasks = new ArrayList<>();
        try {
            while (!cursor.isAfterLast()) {
                OfflineTask task = cursorToTask(cursor);
                task.setTaskCustomFieldsMap(getCustomFields(task.getTaskId(), task.getVersion()));
                tasks.add(task);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tasks;
    }

    /**
     * Commits only if at least one conflicted row was deleted; otherwise returns false with
     * nothing changed.
     */
    @Override
    public boolean deleteConflictedTasks() {
        Logger.debug("{} deleting all conflicted offline tasks", TAG);
        boolean result = false;
        try {
            database.beginTransaction();
            result = deleteConflictedRows();
            if (result)
                database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * True when any version is stored, since versions start at 1 and getLatestVersion gives 0 when
     * there are none.
     */
    @Override
    public boolean hasTask(long taskId) {
        return getLatestVersion(taskId) > 0;
    }

    /**
     * Grouping by taskid returns one row per task; when a task has several conflicted versions,
     * SQLite chooses which of them supplies the columns. Custom fields are loaded for the version
     * of the row returned.
     */
    @Override
    public List<OfflineTask> getConflictedTasks() {
        Logger.debug("{} getAllConflictedTasks", TAG);

        Cursor cursor = database.query("offline_tasks", taskColumns,
                // get only conflict tasks
                "syncstate = ? ",
                // values for the where clause
                new String[] { ItemStatus.CONFLICT_WITH_SERVER.name() },
                // group rows by this column
                "taskid",
                // don't filter by row groups
                null,
                // The sort order
                "taskid ASC",
                // limit is not needed
                null);

        cursor.moveToFirst();
        List<OfflineTask> tasks = new ArrayList<>();
        try {
            while (!cursor.isAfterLast()) {
                OfflineTask task = cursorToTask(cursor);
                task.setTaskCustomFieldsMap(getCustomFields(task.getTaskId(), task.getVersion()));
                tasks.add(task);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tasks;
    }

    /**
     * Only the first row the query returns is examined: the loop returns on its first pass, so the
     * answer comes from that one version's syncstate. With no rows the result is false.
     */
    @Override
    public boolean isTaskInConflict(long taskId) {
        Logger.debug("{} Checking if task is in conflict state for task: {}", TAG, String.valueOf(taskId));

        Cursor cursor = database.query("offline_tasks", taskColumns, "taskid = " + taskId,
                // no values for the where clause
                null,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // no sort order
                null,
                // limit is not needed
                null);

        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                OfflineTask offlineTask = cursorToTask(cursor);
                if (offlineTask.getSyncState() == ItemStatus.CONFLICT_WITH_SERVER)
                    return true;
                else
                    return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * COUNT yields exactly one row, so the backward walk from last to first reads just that value.
     * Any exception is logged and leaves count at 0, which gives false.
     */
    @Override
    public boolean hasConflictedRecords() {
        Logger.debug("{} Checking if there are conflicted records", TAG);

        String[] columns = {"COUNT(syncstate)"};
        Cursor cursor = database.query("offline_tasks", columns,
                // get only conflict tasks
                "syncstate = ? ",
                // values for the where clause
                new String[] { ItemStatus.CONFLICT_WITH_SERVER.name() },
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // no sort order
                null);

        cursor.moveToLast();
        int count = 0;

        try {
            while (!cursor.isBeforeFirst()) {
                count = cursor.getInt(0);
                cursor.moveToPrevious();
            }
        } catch (Exception e) {
            Logger.error("{} Exception while getting count of conflicted records. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count > 0;
    }
}
