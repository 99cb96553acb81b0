/*
 * Declares storage for customer records: single and batch insert, update, a per-customer history
 * that excludes one task, and the largest and smallest modified time per customer.
 */
package com.garlarex.location.mwmapplib.customer.db;

import com.garlarex.location.mwmapplib.customer.model.CustomerRecord;

import java.util.List;

public interface CustomerRecordDao {

    boolean insertCustomerRecord(CustomerRecord customerRecord);

    boolean insertCustomerRecords(List<CustomerRecord> customerRecords);

    boolean updateCustomerRecord(CustomerRecord customerRecord);

    List<CustomerRecord> getAllTasksHistory(String customerId, String taskId, String limit);

    public long getMaxModifiedTime(int customerId);

    public long getMinModifiedTime(int customerId);

}
