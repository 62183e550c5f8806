package com.calvodex.servicedesk.reports.utils;

public class DefaultReports
{
}
