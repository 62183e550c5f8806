package com.calvodex.sdpod.v3api.listener;

public class QEvent
{
}
