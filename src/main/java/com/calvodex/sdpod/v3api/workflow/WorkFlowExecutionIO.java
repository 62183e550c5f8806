/*
 * Carries the workflow type of one run in a public field that callers set directly.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/** Input and output of one workflow run; the workflow type picks the factory that runs it. */
public class WorkFlowExecutionIO
{
	public WorkFlowConfig.WorkFlowType workFlowType;
}
