package com.calvodex.common.util;

public class CustomModuleConstants
{
}
