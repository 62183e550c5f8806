package com.calvodex.servicedesk.software.util;

public class SoftwareMeteringUtil
{
}
