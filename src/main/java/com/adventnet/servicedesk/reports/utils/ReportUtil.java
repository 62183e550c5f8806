package com.adventnet.servicedesk.reports.utils;

public class ReportUtil
{
}
