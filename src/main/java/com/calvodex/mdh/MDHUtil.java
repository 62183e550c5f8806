package com.calvodex.mdh;

public class MDHUtil
{
}
