package com.calvodex.servicedesk.api.cmdb.citype;

public class CIAttribute
{
}
