package com.adventnet.servicedesk.setup.util;

public class ADUtil
{
}
