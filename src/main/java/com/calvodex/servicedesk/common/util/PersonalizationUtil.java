package com.calvodex.servicedesk.common.util;

public class PersonalizationUtil
{
}
