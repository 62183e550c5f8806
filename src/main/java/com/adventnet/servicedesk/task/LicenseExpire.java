package com.adventnet.servicedesk.task;

public class LicenseExpire
{
}
