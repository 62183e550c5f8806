package com.calvodex.mdh;

public class MDHSettings
{
}
