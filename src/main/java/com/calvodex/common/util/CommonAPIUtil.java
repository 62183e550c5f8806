package com.calvodex.common.util;

public class CommonAPIUtil
{
}
