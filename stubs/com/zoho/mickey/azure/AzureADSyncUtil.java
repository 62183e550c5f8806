// Stand-in for the outside library class com.zoho.mickey.azure.AzureADSyncUtil.
package com.zoho.mickey.azure;

public class AzureADSyncUtil
{
}
