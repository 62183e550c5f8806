/*
 * Base class that keeps the run's WorkFlowExecutionIO, set once by the constructor, for subclasses
 * to read when they make the run's parts.
 */
package com.calvodex.sdpod.v3api.workflow;

/** Makes the parts of one workflow run; configured classes take the run's WorkFlowExecutionIO. */
public abstract class WorkFlowFactory
{
	protected final WorkFlowExecutionIO workFlowExecutionIO;

	protected WorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
		this.workFlowExecutionIO = workFlowExecutionIO;
	}
}
