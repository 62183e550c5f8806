package com.calvodex.servicedesk.ssl.util;

public class ImportSSLUtil
{
}
