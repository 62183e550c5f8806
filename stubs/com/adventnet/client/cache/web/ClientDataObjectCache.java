// Stand-in for the outside library class com.adventnet.client.cache.web.ClientDataObjectCache.
package com.adventnet.client.cache.web;

public class ClientDataObjectCache
{
}
