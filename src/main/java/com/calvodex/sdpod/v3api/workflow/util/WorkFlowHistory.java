package com.calvodex.sdpod.v3api.workflow.util;

/** Records workflow runs (class named in the workflow configuration). */
public interface WorkFlowHistory
{
}
