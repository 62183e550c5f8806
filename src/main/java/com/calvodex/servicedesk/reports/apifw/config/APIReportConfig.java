package com.calvodex.servicedesk.reports.apifw.config;

public class APIReportConfig
{
}
