package com.calvodex.servicedesk.compliance.pii;

public class PIIUtil
{
}
