package com.calvodex.servicedesk.perf;

public class PerformanceUtil
{
}
