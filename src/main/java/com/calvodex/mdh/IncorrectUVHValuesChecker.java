package com.calvodex.mdh;

public class IncorrectUVHValuesChecker
{
}
