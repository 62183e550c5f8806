package com.calvodex.servicedesk.authentication.util;

public class SDAuthUtil
{
}
