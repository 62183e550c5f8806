package com.calvodex.sdpod.v3api.workflow;

/** Input and output of one workflow run; the workflow type picks the factory that runs it. */
public class WorkFlowExecutionIO
{
	public Enum<?> workFlowType;
}
