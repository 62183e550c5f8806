package com.calvodex.servicedesk.ssl.util.common;

public class PKIXPathUtil
{
}
