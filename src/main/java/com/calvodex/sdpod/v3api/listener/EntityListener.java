/*
 * The contract for entity change callbacks; both methods may throw, failing the call that fires
 * them.
 */
package com.calvodex.sdpod.v3api.listener;

/** Told of each add, update and delete of its entity: before the rows are written and after the commit. */
public interface EntityListener
{
	void beforeDBEvent(EntityEvent event) throws Exception;

	void afterDBEvent(EntityEvent event) throws Exception;
}
