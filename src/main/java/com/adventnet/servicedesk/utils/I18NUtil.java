package com.adventnet.servicedesk.utils;

public class I18NUtil
{
}
