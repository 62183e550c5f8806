package com.calvodex.sdpod.v3api.api.validator;

public class APIRequestValidator
{
}
