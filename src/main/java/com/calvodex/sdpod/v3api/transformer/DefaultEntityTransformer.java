package com.calvodex.sdpod.v3api.transformer;

public class DefaultEntityTransformer
{
}
