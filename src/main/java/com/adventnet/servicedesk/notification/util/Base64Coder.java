package com.adventnet.servicedesk.notification.util;

public class Base64Coder
{
}
