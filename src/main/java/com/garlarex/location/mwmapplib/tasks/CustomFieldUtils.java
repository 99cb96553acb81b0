/*
 * Compares two versions of a task and reads the task custom-field schema kept in AppPreferences.
 * The schema is JSON made of groups, each holding a fields object keyed by field id, and each
 * entry there carries a label and a uitype; every lookup here reads and parses the stored schema
 * anew. buildConflict gathers the status change and the non-attachment custom-field differences as
 * FieldChange entries, and the first differing attachment field as a ValueChange, for
 * ConflictJsonFactory to serialize. Attachment lists are stored in a custom field as a JSON array
 * of stringified objects, which attachmentsToJson writes and parseAttachments reads.
 */
package com.garlarex.location.mwmapplib.tasks;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.offlinetask.model.FieldChange;
import com.garlarex.location.mwmapplib.offlinetask.model.ChangeSet;
import com.garlarex.location.mwmapplib.offlinetask.model.ValueChange;
import com.garlarex.location.mwmapplib.util.JsonUtils;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldUtils {
    private static final String groupsKey = "groups";
    private static final String fieldsKey = "fields";
    private static final String uitypeKey = "uitype";
    private static final String labelKey = "label";
    private static final String attachmentType = "attachment";
    private static final String attachmentsKey = "attachments";
    private static final String fileIdKey = "fileid";
    private static final String fileNameKey = "filename";
    private static final String fileTypeKey = "filetype";
    private static final String sourceTypeKey = "sourcetype";
    private static final String captionKey = "caption";
    private static final String fileSizeKey = "filesize";

    /**
     * The status change, when present, comes first in the list, followed by custom-field changes.
     * The list is set even when empty, and the value change is null when no attachment field
     * differs.
     */
    public static ChangeSet buildConflict(Task currentTask, Task syncedTask) {
        ChangeSet changeSet = new ChangeSet();
        List<FieldChange> fieldLevelChanges = new ArrayList<FieldChange>();
        FieldChange taskStateChange = createStatusChange(currentTask, syncedTask);
        if(taskStateChange != null) fieldLevelChanges.add(taskStateChange);
        List<FieldChange> customFieldChanges = collectFieldChanges(currentTask, syncedTask);
        if(customFieldChanges.size() > 0) {
           fieldLevelChanges.addAll(customFieldChanges);
        }
        changeSet.setFieldChanges(fieldLevelChanges);
        changeSet.setValueChange(findAttachmentChange(currentTask, syncedTask));
        return changeSet;
    }

    private static FieldChange createFieldChange(String fieldname, String fieldType, String oldValue, String newValue) {
        FieldChange change = new FieldChange();
        change.setNewValue(newValue);
        change.setOldValue(oldValue);
        change.setFieldName(fieldname);
        change.setFieldType(fieldType);
        return change;
    }

    private static FieldChange createStatusChange(Task currentTask, Task syncedTask) {
        FieldChange fieldChange = null;
        // The old value is the current task's state and the new value is the synced one; equal
        // states yield null.
        if(!currentTask.getState().equals(syncedTask.getState())) {
            fieldChange = createFieldChange("Status", "Status", currentTask.getState(), syncedTask.getState());
        }
        return fieldChange;
    }

    private static ValueChange createAttachmentChange(String fieldname, String fieldType, String oldValue, String newValue) {
        ValueChange change = new ValueChange();
        change.setNewValue(newValue);
        change.setOldValue(oldValue);
        return change;
    }

    /**
     * Walks only the current task's field ids, so ids present only in the synced task are not
     * reported. An id missing from the synced map gives a null synced value, which counts as a
     * difference. Returns an empty list when either map is null.
     */
    private static List<FieldChange> collectFieldChanges(Task currentTask, Task syncedTask) {
        List<FieldChange> changeList = new ArrayList<FieldChange>();
        HashMap<String, String> currentTaskFields = currentTask.getTaskCustomFieldsMap();
        HashMap<String, String> syncedTaskFields = syncedTask.getTaskCustomFieldsMap();

        if(currentTaskFields != null && syncedTaskFields != null) {
            for(String id: currentTaskFields.keySet()) {
                String currentValue = currentTaskFields.get(id);
                String syncedValue = syncedTaskFields.get(id);
                if(!currentValue.equals(syncedValue)) {
                    String fieldLabel = getFieldLabel(id);
                    String uiType = getFieldUiType(id);
                    // Ids the schema does not know get an empty label and are dropped, and
                    // attachment fields are left to findAttachmentChange. Each differing field
                    // costs two full schema parses, one for the label and one for the uitype.
                    if(!fieldLabel.isEmpty() && !uiType.equalsIgnoreCase(attachmentType)) {
                        FieldChange change = createFieldChange(fieldLabel, uiType, currentValue, syncedValue);
                        changeList.add(change);
                    }
                }
            }
        }
        return changeList;
    }

    /**
     * Does the same walk as collectFieldChanges but keeps only attachment-type fields. It stops at
     * the first one that differs, so at most one attachment change is reported, and it returns
     * null when none differs or either map is null.
     */
    private static ValueChange findAttachmentChange(Task currentTask, Task syncedTask) {
        ValueChange vchange = null;
        HashMap<String, String> currentTaskFields = currentTask.getTaskCustomFieldsMap();
        HashMap<String, String> syncedTaskFields = syncedTask.getTaskCustomFieldsMap();

        if(currentTaskFields != null && syncedTaskFields != null) {
            for(String id: currentTaskFields.keySet()) {
                String currentValue = currentTaskFields.get(id);
                String syncedValue = syncedTaskFields.get(id);
                if(!currentValue.equals(syncedValue)) {
                    String fieldLabel = getFieldLabel(id);
                    String uitype = getFieldUiType(id);
                    if(fieldLabel != null && uitype.equalsIgnoreCase(attachmentType)) {
                        vchange = createAttachmentChange(fieldLabel, uitype, currentValue, syncedValue);
                        break;
                    }
                }
            }
        }
        return vchange;
    }

    /**
     * Returns the id of the first field whose uitype equals "attachment" ignoring case, scanning
     * groups and their fields in key iteration order and skipping entries that are not objects.
     * Returns null when there is no such field, or when the schema lacks a groups or fields
     * object, a field lacks uitype, or parsing fails, because every exception is logged and
     * swallowed.
     */
    public static String findAttachmentFieldId() {
        JSONObject groups;
        String fieldId = null;
        try {
            // The schema is read from AppPreferences on every call, so a changed schema takes
            // effect on the next lookup.
            String schema = AppPreferences.getInstance().getAppTaskCustomSchema();
            JSONObject schemaJson = JsonUtils.stringToJson(schema);
            groups = schemaJson.getJSONObject(groupsKey);
            Iterator<String> groupIterator = groups.keys();
            while(groupIterator.hasNext()) {
                String key = groupIterator.next();
                if(!(groups.get(key) instanceof JSONObject)) continue;
                JSONObject group = groups.getJSONObject(key);
                JSONObject fields = group.getJSONObject(fieldsKey);
                Iterator<String> fieldIterator = fields.keys();
                while(fieldIterator.hasNext()) {
                    String subkey = fieldIterator.next();
                    if(fields.get(subkey) instanceof JSONObject) {
                        JSONObject field = fields.getJSONObject(subkey);
                        String uiType = field.getString(uitypeKey);
                        if(uiType.equalsIgnoreCase(attachmentType)) {
                            fieldId = subkey;
                            break;
                        }
                    }
                }
                // The inner break only leaves the field loop; this check ends the group scan once
                // a match is found.
                if(fieldId != null) break;
            }
        } catch (Exception e) {
            Logger.error("Error while getting attachment custom field id from schema json. Reason: {}", e.getMessage());
        }
        return fieldId;
    }

    /**
     * Each attachment object is added as a string, not as a nested object, so the result is an
     * array of JSON strings such as ["{\"caption\":...}"]. parseAttachments and
     * ConflictJsonFactory parse each element again. Any exception, including one from a null list,
     * is logged and yields null instead of a partial array.
     */
    public static String attachmentsToJson(List<Attachment> lstAttach) {
        JSONArray array = new JSONArray();
        try {
            for(Attachment attach: lstAttach) {
                JSONObject attachmentObj = new JSONObject();
                attachmentObj.put(captionKey, attach.getCaption());
                attachmentObj.put(fileNameKey, attach.getFileName());
                attachmentObj.put(fileTypeKey, attach.getFileType());
                attachmentObj.put(fileSizeKey, attach.getFileSize());
                attachmentObj.put(fileIdKey, attach.getFileId());
                attachmentObj.put(sourceTypeKey, attach.getSourceType());
                array.put(attachmentObj.toString());
            }
        } catch (Exception e) {
            Logger.error("Error while creating json from attachments. Reason: {}", e.getMessage());
            return null;
        }
        return array.toString();
    }

    // Each array element is itself a JSON object serialized as a string.
    private static List<Attachment> parseAttachments(String attachments) {
        List<Attachment> attachmentList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(attachments);
            for(int i = 0; i < array.length(); i++) {
                // fileid, filename, filetype and sourcetype are required, while caption and
                // filesize are not read back. The first element that fails stops parsing, and the
                // attachments read before it are still returned.
                JSONObject attachObj = new JSONObject(array.getString(i));
                Attachment attachment = new Attachment();
                long id = attachObj.getLong(fileIdKey);
                attachment.setFileId(id);
                attachment.setFileName(attachObj.getString(fileNameKey));
                attachment.setFileType(attachObj.getString(fileTypeKey));
                attachment.setSourceType(attachObj.getString(sourceTypeKey));
                attachmentList.add(attachment);
            }
        } catch (Exception e) {
            Logger.error("Error while getting attachment from custom field json. Reason: {}", e.getMessage());
        }
        return attachmentList;
    }

    /**
     * Returns an empty list when the schema has no attachment field or the task no custom fields.
     */
    public static List<Attachment> getTaskAttachments(Task task) {
        List<Attachment> attachmentList = new ArrayList<>();
        String fieldId = findAttachmentFieldId();
        if(fieldId != null && task.getTaskCustomFieldsMap() != null) {
            HashMap<String, String> customfields = task.getTaskCustomFieldsMap();
            String attachments = customfields.get(fieldId);
            // The field's value is expected in the stringified-array form written by
            // attachmentsToJson.
            attachmentList = parseAttachments(attachments);
        }
        return attachmentList;
    }

    /**
     * Falls back to version 1 when the schema text is not valid JSON or has no integer version
     * key; the JSONException is logged.
     */
    public static int getSchemaVersion() {
        int version = 1;
        String schema = AppPreferences.getInstance().getAppTaskCustomSchema();
        try {
            JSONObject schemaJson = new JSONObject(schema);
            version = schemaJson.getInt("version");
        } catch (JSONException e) {
            Logger.error("Could not parse custom fields schema json. Reason: {}", e.getMessage());
        }
        return version;
    }

    /**
     * Serializes the custom-field map as a JSON object of id-to-value strings, or returns "{}"
     * when the task has no map.
     */
    public static String getCustomFieldsJson(Task task) {
        String customfields = "{}";
        HashMap<String,String> mapCustomFields = task.getTaskCustomFieldsMap();
        if(mapCustomFields != null) {
            JSONObject jsonField = new JSONObject(mapCustomFields);
            customfields = jsonField.toString();
        }
        return customfields;
    }

    /**
     * Finds the field whose id equals the given id in any group and returns its label. Returns an
     * empty string when no group lists the id or when reading the schema fails. getFieldUiType
     * repeats the same walk for uitype, so a change to the schema layout needs both updated.
     */
    private static String getFieldLabel(String id) {
        Logger.debug("Getting custom field label from custom field id: {}",id);
        String label = "";
        JSONObject groups;
        try {
            String schema = AppPreferences.getInstance().getAppTaskCustomSchema();
            groups = JsonUtils.stringToJson(schema).getJSONObject(groupsKey);
            Iterator<String> groupIterator = groups.keys();
            while(groupIterator.hasNext()) {
                String key = groupIterator.next();
                if(!(groups.get(key) instanceof JSONObject)) continue;
                JSONObject group = groups.getJSONObject(key);
                JSONObject fields = group.getJSONObject(fieldsKey);
                Iterator<String> fieldIterator = fields.keys();
                while(fieldIterator.hasNext()) {
                    String subkey = fieldIterator.next();
                    if(fields.get(subkey) instanceof JSONObject) {
                        // The id check sits inside the object test, so a non-object entry under
                        // the matching id is skipped rather than read.
                        if(!subkey.equals(id)) continue;
                        JSONObject field = fields.getJSONObject(subkey);
                        label = field.getString(labelKey);
                        return label;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Error while getting attachment custom field id from schema json. Reason: {}", e.getMessage());
        }
        return label;
    }

    /**
     * Returns the uitype of the given id, or an empty string when it is not found or on error. An
     * empty result never matches "attachment" in the callers.
     */
    private static String getFieldUiType(String id) {
        Logger.debug("Getting custom field label from custom field id: {}",id);
        String label = "";
        JSONObject groups;
        try {
            String schema = AppPreferences.getInstance().getAppTaskCustomSchema();
            groups = JsonUtils.stringToJson(schema).getJSONObject(groupsKey);
            Iterator<String> groupIterator = groups.keys();
            while(groupIterator.hasNext()) {
                String key = groupIterator.next();
                if(!(groups.get(key) instanceof JSONObject)) continue;
                JSONObject group = groups.getJSONObject(key);
                JSONObject fields = group.getJSONObject(fieldsKey);
                Iterator<String> fieldIterator = fields.keys();
                while(fieldIterator.hasNext()) {
                    String subkey = fieldIterator.next();
                    if(fields.get(subkey) instanceof JSONObject) {
                        if(!subkey.equals(id)) continue;
                        JSONObject field = fields.getJSONObject(subkey);
                        label = field.getString(uitypeKey);
                        return label;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Error while getting attachment custom field id from schema json. Reason: {}", e.getMessage());
        }
        return label;
    }
}
