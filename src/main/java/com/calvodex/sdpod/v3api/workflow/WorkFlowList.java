package com.calvodex.sdpod.v3api.workflow;

/** A workflow part that the workflow configuration names by class (WorkFlowList). */
public interface WorkFlowList
{
}
