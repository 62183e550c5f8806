package com.calvodex.servicedesk.reports.apifw.migrate;

public class APIReportMigratorUtil
{
}
