/*
 * Creates the task database: a main tasks table, its custom fields table, and offline copies of
 * both whose rows carry a version, a timestamp and a sync state. Two views merge them: one gives
 * each task its newest offline version and state, the other gives each task field its newest
 * offline value. The view SQL is assembled by the builder methods from the column names defined at
 * the top, so renaming a column means updating the table SQL, TASK_COLUMNS and the hard-coded
 * lists together. Any version change drops everything and recreates it.
 */
package com.garlarex.location.mwmapplib.task.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garlarex.location.mwmapplib.util.Logger;

public class TaskDbHelper extends SQLiteOpenHelper {

    public static final String COLUMN_CUSTOMER_PHONE_NUMBER = "customerphonenumber";

    public static final String COLUMN_CUSTOMER_PREFERRED_TIME = "customerpreferredtime";

    public static final String COLUMN_LATITUDE = "latitude";

    public static final String COLUMN_LONGITUDE = "longitude";

    public static final String COLUMN_DISTANCE = "distance";

    public static final String COLUMN_CUSTOM_FIELD_ID = "fieldid";

    public static final String COLUMN_CUSTOM_FIELD_VALUE = "fieldvalue";

    public static final String COLUMN_CUSTOMER_ACCOUNT_ID = "customeraccountid";

    /**
     * Offline revision number; the views pick the row where it is largest, per task for tasks and
     * per task and field for custom fields.
     */
    public static final String COLUMN_VERSION = "version";

    public static final String COLUMN_TIMESTAMP = "timestamp";

    public static final String COLUMN_SYNC_STATE = "syncstate";

    /**
     * Raising this makes onUpgrade drop all tables and views, losing stored tasks and offline
     * changes.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Base file name; the two- and four-argument constructors append an underscore and a suffix.
     */
    private static final String DATABASE_NAME = "mrm_database";

    public static final String TABLE_TASKS = "tasks";

    public static final String TABLE_TASKS_CUSTOM_FIELDS = "tasks_custom_fields";

    public static final String TABLE_OFFLINE_TASKS = "offline_tasks";

    public static final String TABLE_OFFLINE_TASKS_CUSTOM_FIELDS = "offline_tasks_custom_fields";

    /**
     * Names of the views created in onCreate. onCreate spells these names out as literals, so
     * these constants must stay equal to them.
     */
    public static final String TABLE_TASKS_VIEW = "tasks_view";

    public static final String TABLE_TASKS_CUSTOM_FIELDS_VIEW = "tasks_custom_fields_view";

    public static final String COLUMN_TASK_ID = "taskid";

    public static final String COLUMN_MDN = "mdn";

    public static final String COLUMN_STATE = "state";

    public static final String COLUMN_TASK_SUBJECT = "tasksubject";

    public static final String COLUMN_TASK_DESCRIPTION = "taskdescription";

    public static final String COLUMN_CATEGORY = "category";

    public static final String COLUMN_WORK_NATURE = "worknature";

    public static final String COLUMN_CUSTOMER_ID = "customerID";

    public static final String COLUMN_CUSTOMER_NAME = "customername";

    public static final String COLUMN_NOTES = "notes";

    public static final String COLUMN_REASON_FOR_REJECTION = "reasonforrejection";

    public static final String COLUMN_CREATION_TIME = "creationtime";

    public static final String COLUMN_MODIFICATION_TIME = "modificationtime";

    public static final String COLUMN_HOUSE_NO = "houseno";

    public static final String COLUMN_STREET = "street";

    public static final String COLUMN_LOCALITY = "locality";

    public static final String COLUMN_CITY = "city";

    public static final String COLUMN_ADDRESS_STATE = "addressstate";

    public static final String COLUMN_COUNTRY = "country";

    public static final String COLUMN_PIN = "pin";

    /**
     * taskid is the integer primary key, so the main table holds one row per task.
     */
    private static final String CREATE_TASKS_TABLE = "CREATE TABLE " + TABLE_TASKS + " (" + COLUMN_TASK_ID + " integer primary key, "
            + COLUMN_MDN + " TEXT,"
            + COLUMN_STATE + " TEXT ," + COLUMN_TASK_SUBJECT
            + " TEXT ," + COLUMN_TASK_DESCRIPTION + " TEXT ," + COLUMN_CATEGORY + " TEXT ," + COLUMN_WORK_NATURE + " TEXT ," +
            COLUMN_CUSTOMER_ID + " INTEGER ," + COLUMN_CUSTOMER_NAME + " TEXT ," + COLUMN_NOTES + " TEXT ," +
            COLUMN_REASON_FOR_REJECTION + " TEXT ," + COLUMN_CREATION_TIME + " INTEGER ," +
            COLUMN_MODIFICATION_TIME + " INTEGER ," + COLUMN_HOUSE_NO + " TEXT ," + COLUMN_STREET + " TEXT ," +
            COLUMN_LOCALITY + " TEXT ," + COLUMN_CITY + " TEXT ," + COLUMN_ADDRESS_STATE + " TEXT ," + COLUMN_COUNTRY +
            " TEXT ," + COLUMN_PIN + " TEXT," + COLUMN_CUSTOMER_PHONE_NUMBER + " TEXT," +
            COLUMN_CUSTOMER_PREFERRED_TIME + " TEXT, " + COLUMN_LATITUDE + " double," + COLUMN_LONGITUDE + " double, " + COLUMN_CUSTOMER_ACCOUNT_ID + " TEXT" +
            ");";

    /**
     * Has no key: a task has one row per field id, and nothing in the schema prevents duplicates.
     */
    private static final String CREATE_TASKS_CUSTOM_FIELDS_TABLE = "CREATE TABLE " + TABLE_TASKS_CUSTOM_FIELDS + " (" + COLUMN_TASK_ID
            + " integer , " + COLUMN_CUSTOM_FIELD_ID + " TEXT,"
            + COLUMN_CUSTOM_FIELD_VALUE + " TEXT " + ");";

    /**
     * Here taskid is not a key, so a task may have many rows, told apart by version.
     */
    private static final String CREATE_OFFLINE_TASKS_TABLE = "CREATE TABLE " + TABLE_OFFLINE_TASKS + " (" + COLUMN_TASK_ID
            + " integer, "
            + COLUMN_VERSION + " INTEGER, " + COLUMN_TIMESTAMP + " INTEGER, " + COLUMN_SYNC_STATE + " TEXT, "
            + COLUMN_MDN + " TEXT,"
            + COLUMN_STATE + " TEXT ," + COLUMN_TASK_SUBJECT
            + " TEXT ," + COLUMN_TASK_DESCRIPTION + " TEXT ," + COLUMN_CATEGORY + " TEXT ," + COLUMN_WORK_NATURE + " TEXT "
            + "," +
            COLUMN_CUSTOMER_ID + " INTEGER ," + COLUMN_CUSTOMER_NAME + " TEXT ," + COLUMN_NOTES + " TEXT ," +
            COLUMN_REASON_FOR_REJECTION + " TEXT ," + COLUMN_CREATION_TIME + " INTEGER ," +
            COLUMN_MODIFICATION_TIME + " INTEGER ," + COLUMN_HOUSE_NO + " TEXT ," + COLUMN_STREET + " TEXT ," +
            COLUMN_LOCALITY + " TEXT ," + COLUMN_CITY + " TEXT ," + COLUMN_ADDRESS_STATE + " TEXT ," + COLUMN_COUNTRY + " TEXT ," +
            COLUMN_PIN + " TEXT," + COLUMN_CUSTOMER_PHONE_NUMBER + " TEXT," +
            COLUMN_CUSTOMER_PREFERRED_TIME + " TEXT, " + COLUMN_LATITUDE + " double," + COLUMN_LONGITUDE + " double," +
            " " + COLUMN_CUSTOMER_ACCOUNT_ID + " TEXT" + ");";

    /**
     * Adds version to field rows so the custom fields view can pick the newest value for each task
     * and field.
     */
    private static final String CREATE_OFFLINE_TASKS_CUSTOM_FIELDS_TABLE = "CREATE TABLE " + TABLE_OFFLINE_TASKS_CUSTOM_FIELDS + " " +
            "(" + COLUMN_TASK_ID
            + " integer , " + COLUMN_VERSION + " INTEGER, " + COLUMN_CUSTOM_FIELD_ID + " TEXT,"
            + COLUMN_CUSTOM_FIELD_VALUE + " TEXT " + ");";

    /**
     * Gives the column order of tasks_view: buildTasksViewQuery selects these names, in this
     * order, from its subquery. Every name needs a matching column in buildTasksColumnList or in
     * the state alias, or the view query cannot resolve it.
     */
    private static final String[] TASK_COLUMNS = {
            COLUMN_TASK_ID,
            TaskDbHelper.COLUMN_VERSION,
            TaskDbHelper.COLUMN_TIMESTAMP,
            TaskDbHelper.COLUMN_SYNC_STATE,
            TaskDbHelper.COLUMN_MDN,
            TaskDbHelper.COLUMN_STATE,
            TaskDbHelper.COLUMN_TASK_SUBJECT,
            TaskDbHelper.COLUMN_TASK_DESCRIPTION,
            TaskDbHelper.COLUMN_CATEGORY,
            TaskDbHelper.COLUMN_WORK_NATURE,
            TaskDbHelper.COLUMN_CUSTOMER_NAME,
            TaskDbHelper.COLUMN_NOTES,
            TaskDbHelper.COLUMN_REASON_FOR_REJECTION,
            TaskDbHelper.COLUMN_CREATION_TIME,
            TaskDbHelper.COLUMN_MODIFICATION_TIME,
            TaskDbHelper.COLUMN_HOUSE_NO,
            TaskDbHelper.COLUMN_STREET,
            TaskDbHelper.COLUMN_LOCALITY,
            TaskDbHelper.COLUMN_CITY,
            TaskDbHelper.COLUMN_ADDRESS_STATE,
            TaskDbHelper.COLUMN_COUNTRY,
            TaskDbHelper.COLUMN_PIN,
            TaskDbHelper.COLUMN_CUSTOMER_PHONE_NUMBER,
            TaskDbHelper.COLUMN_CUSTOMER_PREFERRED_TIME,
            TaskDbHelper.COLUMN_LATITUDE,
            TaskDbHelper.COLUMN_LONGITUDE,
            TaskDbHelper.COLUMN_CUSTOMER_ACCOUNT_ID
    };

    // Database fields
    private Context context;

    /**
     * Opens the file under the bare base name.
     */
    public TaskDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * A suffix of "u1" gives mrm_database_u1, so each suffix gets its own tables and views.
     */
    public TaskDbHelper(final Context context, final String databaseName) {
        super(context, DATABASE_NAME + "_" + databaseName, null, DATABASE_VERSION);
    }

    public TaskDbHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
                        final int version) {
        super(context, DATABASE_NAME + "_" + name, factory, version);
    }

    /**
     * Creates the four tables before the two views that select from them; each view's body comes
     * from a builder method.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        Logger.info("Creating  {} table into {} ", TABLE_TASKS, DATABASE_NAME);
        database.execSQL(CREATE_TASKS_TABLE);
        Logger.info("Creating  {} table into {} ", TABLE_TASKS_CUSTOM_FIELDS, DATABASE_NAME);
        database.execSQL(CREATE_TASKS_CUSTOM_FIELDS_TABLE);
        Logger.info("Creating  {} table into {} ", TABLE_OFFLINE_TASKS, DATABASE_NAME);
        database.execSQL(CREATE_OFFLINE_TASKS_TABLE);
        Logger.info("Creating  {} table into {} ", TABLE_OFFLINE_TASKS_CUSTOM_FIELDS, DATABASE_NAME);
        database.execSQL(CREATE_OFFLINE_TASKS_CUSTOM_FIELDS_TABLE);
        database.execSQL("CREATE VIEW tasks_view AS "
                + buildTasksViewQuery());
        database.execSQL("CREATE VIEW tasks_custom_fields_view AS "
                + buildTasksCustomFieldsViewQuery());
    }

    // We need to create a view showing the tasks merged with their offline content
    private String buildTasksViewQuery() {
        // Builds the outer select list from TASK_COLUMNS, prefixing every name except the last
        // with the subquery alias; for names a, b and c the result is "offline_tasks.a,
        // offline_tasks.b, c". The last name needs no prefix because the outer FROM has a single
        // source.
        String offlineTasks = "";
        for (int i = 0; i < TASK_COLUMNS.length - 1; i++) {
            offlineTasks += "offline_tasks." + TASK_COLUMNS[i] + ", ";
        }
        offlineTasks += TASK_COLUMNS[TASK_COLUMNS.length - 1];
        // The inner select takes task data from tasks, and version, timestamp and sync state from
        // the newest offline row. Its state is the offline state when one exists and otherwise the
        // task's own. The left join keeps tasks that have no offline rows, and their offline
        // columns come out null. Both the join source and the whole subquery are aliased
        // offline_tasks, so the outer prefix refers to the subquery, not the table.
        return "SELECT " + offlineTasks
                + " FROM "
                + " (SELECT " + buildTasksColumnList() + ", "
                + "ifnull(offline_tasks.state, tasks.state) as state "
                + "FROM tasks tasks "
                + "LEFT JOIN ("
                + buildLatestOfflineTasksQuery()+") "
                + "AS offline_tasks ON offline_tasks.taskid=tasks.taskid)"
                + " as offline_tasks ";
    }

    // We need to create a view showing the tasks custom fields merged with their offline content
    private String buildTasksCustomFieldsViewQuery() {
        // Rows start from tasks_custom_fields, so a field appears in the view only when the main
        // table has it; an offline-only field with no main row is left out. Offline rows are
        // joined on both task id and field id, so each field merges only with its own newest
        // version.
        return "SELECT " + buildOfflineCustomFieldsColumnList()
                + " FROM "
                + " (SELECT " + buildCustomFieldsColumnList() + " "
                + "FROM tasks_custom_fields tasks_custom_fields "
                + "LEFT JOIN ("
                // Custom fields will be a bit more complex to query as we have to find the latest offline version
                // for each custom field. This cannot be easily done with a single query. So instead,
                // we are going to make a subquery.
                + buildLatestOfflineCustomFieldsQuery()
                + ") AS offline_tasks_custom_fields "
                // We need to merge offline custom for a given task AND field
                + "ON offline_tasks_custom_fields.taskid=tasks_custom_fields.taskid "
                + "AND offline_tasks_custom_fields.fieldid=tasks_custom_fields.fieldid)"
                + " as offline_tasks_custom_fields ";
    }

    /**
     * Inner select list for tasks_view: version, timestamp and sync state come from the offline
     * row, and the rest come from the main table. The caller adds state separately through ifnull.
     * Every name in TASK_COLUMNS except state must appear here.
     */
    private String buildTasksColumnList() {
        return TextUtils.join(",",
                new String[]{
                        "tasks.taskid",
                        "offline_tasks.version",
                        "offline_tasks.timestamp",
                        "offline_tasks.syncstate",
                        "tasks.mdn",
                        "tasks.tasksubject",
                        "tasks.taskdescription",
                        "tasks.category",
                        "tasks.worknature",
                        "tasks.customername",
                        "tasks.notes",
                        "tasks.reasonforrejection",
                        "tasks.creationtime",
                        "tasks.modificationtime",
                        "tasks.houseno",
                        "tasks.street",
                        "tasks.locality",
                        "tasks.city",
                        "tasks.addressstate",
                        "tasks.country",
                        "tasks.pin",
                        "tasks.customerphonenumber",
                        "tasks.customerpreferredtime",
                        "tasks.latitude",
                        "tasks.longitude",
                        "tasks.customeraccountid"
                });
    }

    // Selects, for each task, the offline row with the highest version
    private String buildLatestOfflineTasksQuery() {
        // Groups offline rows by task, keeps each task's largest version, then joins back to fetch
        // that whole row; for example, versions 1, 2 and 3 for task 7 yield only the version 3
        // row. Two rows that share the top version would both match.
        return "SELECT t.* FROM "
                + "( SELECT taskid , MAX(version) AS max_version "
                + " FROM offline_tasks GROUP BY taskid ) AS m "
                + "INNER JOIN offline_tasks AS t ON t.taskid = m.taskid AND t.version = m.max_version";
    }

    /**
     * Outer select list of tasks_custom_fields_view. The alias names the merged subquery, so
     * fieldvalue here is already the merged value.
     */
    private String buildOfflineCustomFieldsColumnList() {
        return TextUtils.join(",",
                new String[]{
                        "offline_tasks_custom_fields.taskid",
                        "offline_tasks_custom_fields.version",
                        "offline_tasks_custom_fields.fieldid",
                        "offline_tasks_custom_fields.fieldvalue",
                });
    }

    /**
     * Keeps the main table's task and field ids. version comes from the offline row and is null
     * when the field has no offline change. ifnull also falls back to the main value when the
     * newest offline value is itself null.
     */
    private String buildCustomFieldsColumnList() {
        return TextUtils.join(",",
                new String[]{
                        "tasks_custom_fields.taskid",
                        "offline_tasks_custom_fields.version",
                        "tasks_custom_fields.fieldid",
                        "ifnull(offline_tasks_custom_fields.fieldvalue,tasks_custom_fields.fieldvalue) as fieldvalue",

                });
    }

    /**
     * Follows the same pattern as buildLatestOfflineTasksQuery, but each field of a task gets its
     * own newest version. For example, field a at versions 1 and 4 and field b at version 2 yield
     * the a row at version 4 and the b row at version 2.
     */
    private String buildLatestOfflineCustomFieldsQuery() {
        // In this case, we want the custom field from a given task which has the maximum version of modification.
        // Thus we select as well the taskid and the field id used for the group by
        return "SELECT t.* FROM "
                + "( SELECT taskid , fieldid , MAX(version) AS max_version "
                + " FROM offline_tasks_custom_fields GROUP BY taskid, fieldid ) AS m "
                + "INNER JOIN offline_tasks_custom_fields AS t "
                + "ON t.taskid = m.taskid "
                + "AND t.fieldid = m.fieldid "
                + "AND t.version = m.max_version";
    }

    /**
     * Drops the four tables and both views, losing every task and offline change, then rebuilds
     * everything through onCreate. The views must be dropped too, because onCreate's CREATE VIEW
     * has no IF NOT EXISTS and would fail if they remained.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Logger.verbose(" {} Upgrading database from version {} to {} , which will destroy all old data ",
                TaskDbHelper.class.getName(), String.valueOf(oldVersion), String.valueOf(newVersion));
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TASKS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TASKS_CUSTOM_FIELDS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_TASKS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_TASKS_CUSTOM_FIELDS);
        database.execSQL("DROP VIEW IF EXISTS " + TABLE_TASKS_VIEW);
        database.execSQL("DROP VIEW IF EXISTS " + TABLE_TASKS_CUSTOM_FIELDS_VIEW);
        onCreate(database);
    }
}
