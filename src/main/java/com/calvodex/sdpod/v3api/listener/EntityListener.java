package com.calvodex.sdpod.v3api.listener;

public interface EntityListener
{
}
