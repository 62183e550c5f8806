package com.calvodex.sdpod.v3api.workflow.event;

public class WorkFlowEventFactory
{
}
