package com.calvodex.sdpod.v3api.workflow.event;

/** Makes the workflow events of a module (class named in the workflow configuration). */
public interface WorkFlowEventFactory
{
}
