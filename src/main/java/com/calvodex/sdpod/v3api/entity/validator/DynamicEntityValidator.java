package com.calvodex.sdpod.v3api.entity.validator;

public class DynamicEntityValidator
{
}
