package com.calvodex.servicedesk.cmdb.util;

public class BusinessViewUtil
{
}
