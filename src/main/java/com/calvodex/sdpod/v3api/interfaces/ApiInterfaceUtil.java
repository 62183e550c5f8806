package com.calvodex.sdpod.v3api.interfaces;

public class ApiInterfaceUtil
{
}
