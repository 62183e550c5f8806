package com.calvodex.servicedesk.perf.task;

public class DBBannerStatus
{
}
