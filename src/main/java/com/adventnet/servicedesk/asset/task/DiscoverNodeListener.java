package com.adventnet.servicedesk.asset.task;

public class DiscoverNodeListener
{
}
