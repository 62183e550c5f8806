package com.calvodex.sdpod.v3api.notification.request;

public class RequestNotificationAPIUtil
{
}
