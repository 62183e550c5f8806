package com.calvodex.sdpod.v3api.rule;

public class ActionDispatcher
{
}
