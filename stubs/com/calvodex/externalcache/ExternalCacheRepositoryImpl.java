// Stand-in for the outside library class com.calvodex.externalcache.ExternalCacheRepositoryImpl.
package com.calvodex.externalcache;

public class ExternalCacheRepositoryImpl
{
}
