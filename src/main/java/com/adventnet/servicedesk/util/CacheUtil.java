package com.adventnet.servicedesk.util;

public class CacheUtil
{
}
