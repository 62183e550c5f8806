package com.calvodex.sdpod.v3api.etag;

public class ETagStore
{
}
