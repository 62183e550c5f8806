package com.calvodex.servicedesk.reports.data;

public class ReportDataUtil
{
}
