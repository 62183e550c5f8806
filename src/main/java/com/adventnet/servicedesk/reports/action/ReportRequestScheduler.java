package com.adventnet.servicedesk.reports.action;

public class ReportRequestScheduler
{
}
