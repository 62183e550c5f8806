package com.calvodex.servicedesk.notification.plugin;

public class NotificationActionInvoker
{
}
