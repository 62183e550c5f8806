package com.calvodex.mdh;

public class SDPCacheRepositoryImpl
{
}
