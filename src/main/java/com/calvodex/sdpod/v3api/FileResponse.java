package com.calvodex.sdpod.v3api;

public class FileResponse
{
}
