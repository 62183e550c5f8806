package com.calvodex.servicedesk.usermerge;

public class UserMergeUtil
{
}
