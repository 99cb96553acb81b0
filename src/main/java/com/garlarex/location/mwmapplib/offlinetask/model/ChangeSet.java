/*
 * Groups the changes for one item: a list of FieldChange entries and one ValueChange old/new pair.
 * Both start as empty objects, so the getters return non-null until a setter passes null.
 */
package com.garlarex.location.mwmapplib.offlinetask.model;

import java.util.ArrayList;
import java.util.List;

public class ChangeSet {

	private List<FieldChange> fieldChanges = new ArrayList<FieldChange>();
	private ValueChange valueChange = new ValueChange();

	public ChangeSet() {
	}

	public List<FieldChange> getFieldChanges() {
		return fieldChanges;
	}

	public void setValueChange(ValueChange valueChange) {
		this.valueChange = valueChange;
	}

	public void setFieldChanges(List<FieldChange> fieldChanges) {
		this.fieldChanges = fieldChanges;
	}

	public ValueChange getValueChange() {
		return valueChange;
	}

}
