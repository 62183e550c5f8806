package com.adventnet.servicedesk.notification.util;

public class NotificationFactory
{
}
