package com.calvodex.servicedesk.event.util;

public class EventNotificationUtil
{
}
