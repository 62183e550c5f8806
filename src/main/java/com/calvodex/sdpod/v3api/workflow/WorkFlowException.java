/*
 * Checked exception carrying only a message, for a workflow that cannot go on.
 */
package com.calvodex.sdpod.v3api.workflow;

/** A workflow configuration or run that cannot go on. */
public class WorkFlowException extends Exception
{
	public WorkFlowException(String message) {
		super(message);
	}
}
