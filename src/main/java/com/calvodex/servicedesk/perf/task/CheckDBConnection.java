package com.calvodex.servicedesk.perf.task;

public class CheckDBConnection
{
}
