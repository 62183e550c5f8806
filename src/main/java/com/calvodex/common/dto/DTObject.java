package com.calvodex.common.dto;

public class DTObject
{
}
