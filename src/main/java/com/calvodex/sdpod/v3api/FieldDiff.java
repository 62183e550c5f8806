/*
 * Records one changed field or column as a fixed pair of old and new values.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;

/** A changed field (or column) with its old and new value; for a collection, the removed and added values. */
public class FieldDiff
{
	private final String fieldOrColName;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public FieldDiff(String fieldOrColName, Object value, List<Object> removedValues, List<Object> addedValues) {
		// For a collection, the removed values stand as the old value, falling back to value when
		// they are null, and the added values stand as the new value even when null. Example:
		// removed [a] and added [b] print as "tags: [a] -> [b]".
		this(fieldOrColName, removedValues != null ? removedValues : value, addedValues);
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public String toString() {
		return fieldOrColName + ": " + oldValue + " -> " + newValue;
	}
}
