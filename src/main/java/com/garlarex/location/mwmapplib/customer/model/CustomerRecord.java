/*
 * Mutable holder for one row of the customer record table plus its custom fields map. The DAO
 * fills it from cursor positions and turns it back into column values when writing. There is no
 * validation: each field keeps whatever was last set.
 */
package com.garlarex.location.mwmapplib.customer.model;

import java.util.HashMap;

public class CustomerRecord {

    /**
     * Acts as the key: the table declares it the primary key, and the DAO updates rows and looks
     * up custom fields by this value.
     */
    private long taskId;

    private String taskSubject;

    private String taskDescription;

    private String state;

    private long creationTime;

    private long modifiedTime;

    private long customerId;

    private String mobileNumber;

    private String firstName;

    private String lastName;

    /**
     * Null until setCustomFields runs, and the DAO treats null as no fields. The setter stores and
     * the getter returns the same map instance, so changes to that map show up in the record.
     */
    private HashMap<String, String> customFields;

    public CustomerRecord() {}

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setTaskSubject(String taskSubject) {
        this.taskSubject = taskSubject;
    }

    public void setCustomFields(HashMap<String, String> fields) {
        this.customFields = fields;
    }

    public String getTaskSubject() {
        return taskSubject;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setTaskDescription(String taskDescription) {
        this.taskDescription = taskDescription;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setState(String mState) {
        this.state = mState;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setCreationTime(long creationtime) {
        this.creationTime = creationtime;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getState() {
        return state;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }


    public HashMap<String, String> getCustomFields() {
        return customFields;
    }
}
