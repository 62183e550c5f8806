package com.adventnet.servicedesk.home.util;

public class LicenseReminderUtil
{
}
