package com.calvodex.servicedesk.framework.util;

public class MessageUtil
{
}
