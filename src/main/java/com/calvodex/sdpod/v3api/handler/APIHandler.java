package com.calvodex.sdpod.v3api.handler;

public class APIHandler
{
}
