/*
 * Serializes a ChangeSet that describes a sync conflict into a JSON string. Field-level changes
 * become a "fields" array of objects with fieldname, oldvalue, newvalue and fieldtype. The single
 * attachment change becomes an "attachments" object whose oldvalue and newvalue arrays hold
 * attachment objects expanded from their stored string form. A JSONException is logged, and the
 * object built up to that point is still returned.
 */
package com.garlarex.location.mwmapplib.tasks;

import com.garlarex.location.mwmapplib.offlinetask.model.ValueChange;
import com.garlarex.location.mwmapplib.offlinetask.model.FieldChange;
import com.garlarex.location.mwmapplib.offlinetask.model.ChangeSet;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConflictJsonFactory {
    private static final String logTag = "TasksResponseFactory ";

    /**
     * Returns null for a null change set. Otherwise it returns a JSON object string, which is "{}"
     * when the set has neither field changes nor an attachment change.
     */
    public static String conflictsToJson(ChangeSet changeSet) {
        JSONObject conflictObj = new JSONObject();
        if(changeSet == null) {
            return null;
        }
        List<FieldChange> listFieldChange = changeSet.getFieldChanges();
        ValueChange valueChange = changeSet.getValueChange();

        try {
            if(listFieldChange != null && listFieldChange.size() > 0) {
                JSONArray array = new JSONArray();
                for(int i = 0; i < listFieldChange.size(); i++) {
                    JSONObject fieldObj = new JSONObject();
                    FieldChange fieldChange = listFieldChange.get(i);
                    fieldObj.put("fieldname", fieldChange.getFieldName());
                    fieldObj.put("oldvalue", fieldChange.getOldValue());
                    fieldObj.put("newvalue", fieldChange.getNewValue());
                    fieldObj.put("fieldtype", fieldChange.getFieldType());
                    array.put(fieldObj);
                }
                conflictObj.put("fields", array);
            }

            if(valueChange != null) {
                JSONObject valueObj = new JSONObject();
                // The stored value is a JSON array whose elements are JSON objects serialized as
                // strings, the form attachmentsToJson writes. Each element is parsed again so the
                // output nests real objects. Because the key is put inside the loop, a blank value
                // or an empty array "[]" leaves oldvalue out; the same holds for newvalue below.
                if(valueChange.getOldValue() != null && !valueChange.getOldValue().trim().isEmpty()) {
                    JSONArray array = new JSONArray(valueChange.getOldValue());
                    JSONArray oldValueList = new JSONArray();
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject valueP = new JSONObject(array.getString(i));
                        oldValueList.put(valueP);
                        valueObj.put("oldvalue", oldValueList);
                    }
                }
                if(valueChange.getNewValue() != null && !valueChange.getNewValue().trim().isEmpty()) {
                    JSONArray array = new JSONArray(valueChange.getNewValue());
                    JSONArray newValueList = new JSONArray();
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject valueP = new JSONObject(array.getString(i));
                        newValueList.put(valueP);
                        valueObj.put("newvalue", newValueList);
                    }
                }
                conflictObj.put("attachments", valueObj);
            }
        } catch (JSONException e) {
            Logger.error("{} Error creating json string for field level conflicts. Cause: {} ", logTag, e.getMessage());
        }
        return conflictObj.toString();
    }
}
