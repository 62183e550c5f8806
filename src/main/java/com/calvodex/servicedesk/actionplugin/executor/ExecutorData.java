package com.calvodex.servicedesk.actionplugin.executor;

public class ExecutorData
{
}
