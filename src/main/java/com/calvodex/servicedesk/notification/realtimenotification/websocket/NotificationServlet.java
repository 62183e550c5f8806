package com.calvodex.servicedesk.notification.realtimenotification.websocket;

public class NotificationServlet
{
}
