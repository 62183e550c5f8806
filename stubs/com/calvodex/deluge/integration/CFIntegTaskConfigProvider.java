// Stand-in for the outside library class com.calvodex.deluge.integration.CFIntegTaskConfigProvider.
package com.calvodex.deluge.integration;

public class CFIntegTaskConfigProvider
{
}
