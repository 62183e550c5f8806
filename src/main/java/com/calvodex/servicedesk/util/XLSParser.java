package com.calvodex.servicedesk.util;

public class XLSParser
{
}
