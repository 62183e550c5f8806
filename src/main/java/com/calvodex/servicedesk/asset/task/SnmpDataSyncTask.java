package com.calvodex.servicedesk.asset.task;

public class SnmpDataSyncTask
{
}
