package com.calvodex.servicedesk.approval.util;

public class ApprovalConfigUtil
{
}
