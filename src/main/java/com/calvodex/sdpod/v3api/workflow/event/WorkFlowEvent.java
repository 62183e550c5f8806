package com.calvodex.sdpod.v3api.workflow.event;

/** An event a workflow configuration says it supports. */
public interface WorkFlowEvent
{
}
