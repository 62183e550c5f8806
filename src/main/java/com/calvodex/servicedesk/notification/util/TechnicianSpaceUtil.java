package com.calvodex.servicedesk.notification.util;

public class TechnicianSpaceUtil
{
}
