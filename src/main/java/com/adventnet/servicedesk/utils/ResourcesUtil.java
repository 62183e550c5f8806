package com.adventnet.servicedesk.utils;

public class ResourcesUtil
{
}
