package com.adventnet.servicedesk.purchase.util;

public class POUtil
{
}
