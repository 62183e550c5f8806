/*
 * Three lifecycle operations; only start declares a checked exception that callers must handle.
 */
package com.adventnet.servicedesk.contract.internal;

/**
 * Management interface of the start-up service: it can be started and stopped, and its
 * suspended schedules resumed.
 */
public interface ContractAuditServiceMBean
{
	void start() throws Exception;

	void stop();

	void resumeStoppedSchedules();
}
