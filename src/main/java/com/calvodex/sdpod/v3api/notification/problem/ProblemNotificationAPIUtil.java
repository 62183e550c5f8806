package com.calvodex.sdpod.v3api.notification.problem;

public class ProblemNotificationAPIUtil
{
}
