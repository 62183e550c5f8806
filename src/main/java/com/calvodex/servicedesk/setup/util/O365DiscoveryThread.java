package com.calvodex.servicedesk.setup.util;

public class O365DiscoveryThread
{
}
