package com.adventnet.servicedesk.asset;

public class NetworkInfo
{
}
