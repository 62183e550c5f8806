// Stand-in for the outside library class com.adventnet.persistence.cache.CacheManager.
package com.adventnet.persistence.cache;

public class CacheManager
{
}
