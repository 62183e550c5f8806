package com.adventnet.servicedesk.software;

public class SoftwareConstants
{
}
