package com.calvodex.sdpod.v3api.utils.customfunction;

public class CustomFunctionUtil
{
}
