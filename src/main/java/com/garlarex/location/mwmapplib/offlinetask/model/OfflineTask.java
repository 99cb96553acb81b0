/*
 * Extends Task with the three values the offline store keeps for each stored copy: a version
 * number, a sync state and a timestamp. The copying constructor turns a Task into a fresh, unsaved
 * version; OfflineTaskDaoImpl then assigns its real version and writes it, and rebuilds instances
 * from rows through the no-argument constructor and setters. Equality and hashing stay those of
 * Task.
 */
package com.garlarex.location.mwmapplib.offlinetask.model;

import com.garlarex.location.mwmapplib.offlinesync.model.ItemStatus;
import com.garlarex.location.mwmapplib.tasks.model.Task;

public class OfflineTask extends Task {

    /**
     * Position of this copy among the task's stored versions; 0 until insertTask numbers it, and
     * stored versions start at 1.
     */
    private int version;
    /**
     * Null after the no-argument constructor until it is set; the DAO stores the enum name, so it
     * must be set before writing.
     */
    private ItemStatus syncState;
    /**
     * Carried to and from the timestamp column; the copying constructor sets it to 0.
     */
    private long timestamp;

    public OfflineTask() {

    }

    /**
     * Copies every Task property through its getter and setter, then resets the offline values:
     * version 0, timestamp 0 and state PENDING. Enabled is forced to false whatever the source
     * holds.
     */
    public OfflineTask(Task task) {
        this.setTaskId(task.getTaskId());
        this.setMdn(task.getMdn());
        this.setState(task.getState());
        this.setTaskSubject(task.getTaskSubject());
        this.setDescription(task.getDescription());
        this.setCategory(task.getCategory());
        this.setWorkNature(task.getWorkNature());
        this.setCustomerId(task.getCustomerId());
        this.setCustomer(task.getCustomer());
        this.setNotes(task.getNotes());
        this.setReasonForRejection(task.getReasonForRejection());
        this.setCreatedTime(task.getCreatedTime());
        this.setModifiedTime(task.getModifiedTime());
        this.setHouseNo(task.getHouseNo());
        this.setStreet(task.getStreet());
        this.setLocality(task.getLocality());
        this.setCity(task.getCity());
        this.setAddressState(task.getAddressState());
        this.setCountry(task.getCountry());
        this.setPin(task.getPin());
        this.setCustomerPhoneNumber(task.getCustomerPhoneNumber());
        this.setCustomerPreferredTime(task.getCustomerPreferredTime());
        this.setLatitude(task.getLatitude());
        this.setLongitude(task.getLongitude());
        this.setTaskCustomFieldsMap(task.getTaskCustomFieldsMap());
        this.setCustomerAccountNumber(task.getCustomerAccountNumber());
        this.setDistance(task.getDistance());
        this.setEnabled(false);

        this.version = 0;
        this.timestamp = 0;
        this.syncState = ItemStatus.PENDING;
    }

    public int getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ItemStatus getSyncState() {
        return syncState;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setSyncState(ItemStatus syncState) {
        this.syncState = syncState;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Only delegates, so version, sync state and timestamp play no part: two versions of one task
     * compare exactly as Task decides.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Kept in step with equals, so hashing also ignores version, sync state and timestamp.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * The label reads OfflineTasks; sync state and enabled are not printed, while custom fields
     * and distance are.
     */
    @Override
    public String toString() {
        return "OfflineTasks [" +
                "version=" + version +
                ", timestamp=" + timestamp +
                ", customeraccountnumber=" + getCustomerAccountNumber() +
                ", houseNo=" + getHouseNo() +
                ", street=" + getStreet() +
                ", locality=" + getLocality() +
                ", city=" + getCity() +
                ", addressState=" + getAddressState() +
                ", country=" + getCountry() +
                ", pin=" + getPin() +
                ", taskId=" + getTaskId() +
                ", mdn=" + getMdn() +
                ", state=" + getState() +
                ", taskSubject=" + getTaskSubject() +
                ", description=" + getDescription() +
                ", category=" + getCategory() +
                ", workNature=" + getWorkNature() +
                ", customer=" + getCustomer() +
                ", notes=" + getNotes() +
                ", reasonForRejection=" + getReasonForRejection() +
                ", createdtime=" + getCreatedTime() +
                ", modifiedtime=" + getModifiedTime() +
                ", customerphonenumber=" + getCustomerPhoneNumber() +
                ", customerpreferredtime=" + getCustomerPreferredTime() +
                ", latitude=" + getLatitude() +
                ", longitude=" + getLongitude() +
                ", customerId=" + getCustomerId() +
                ", taskcustomfieldsmap=" + getTaskCustomFieldsMap() +
                ", distance()=" + getDistance() +
                "]";
    }
}
