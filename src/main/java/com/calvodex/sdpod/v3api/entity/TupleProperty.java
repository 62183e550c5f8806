/*
 * Holds the maximum item count of a collection field, taken from its metadata's max_count.
 */
package com.calvodex.sdpod.v3api.entity;

/** Limits of a collection field, from the "max_count" of its metadata. */
public class TupleProperty
{
	private final int maximumLimit;

	public TupleProperty(int maximumLimit) {
		this.maximumLimit = maximumLimit;
	}

	public int getMaximumLimit() {
		return maximumLimit;
	}
}
