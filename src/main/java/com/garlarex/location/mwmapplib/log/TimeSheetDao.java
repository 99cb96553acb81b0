/*
 * Declares the storage operations for check-in/check-out records: the newest record, a range by
 * check-in time, a page, and saving a batch.
 */
package com.garlarex.location.mwmapplib.log;

import com.garlarex.location.mwmapplib.timesheet.model.CheckinCheckoutRecord;

import java.util.List;

public interface TimeSheetDao {
	CheckinCheckoutRecord findLatest();
	List<CheckinCheckoutRecord> findBetween(long checkintime, long checkouttime);
	List<CheckinCheckoutRecord> findWithLimit(String offset, String limit);
	boolean saveAll(List<CheckinCheckoutRecord> records);
}
