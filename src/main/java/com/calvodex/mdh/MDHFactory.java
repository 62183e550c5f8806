package com.calvodex.mdh;

public class MDHFactory
{
}
