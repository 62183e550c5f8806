package com.calvodex.mdh;

public class MDHLicense
{
}
