package com.calvodex.sdpod.v3api.operation;

public class Operation
{
}
