package com.garlarex.location.mwmapplib.proximity.db;

import com.garlarex.location.mwmapplib.proximity.model.ProximityRecord;

/**
 * Contract for storing proximity records by task id: insert, update existing rows,
 * insert-or-update, and find one record for a task.
 */
public interface ProximityRecordStore {

	public boolean insert(ProximityRecord proximityRecord);

	
	public boolean upsert(ProximityRecord proximityRecord);

	
	public boolean update(ProximityRecord proximityRecord);

	
	public ProximityRecord findLatestByTaskId(long taskId);
}
