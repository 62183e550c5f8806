package com.calvodex.sdpod.v3api.message;

public class EntityMessages
{
}
