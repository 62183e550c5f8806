package com.adventnet.servicedesk.admin.util;

public class AdminUtil
{
}
