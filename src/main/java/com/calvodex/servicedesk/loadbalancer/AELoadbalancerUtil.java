package com.calvodex.servicedesk.loadbalancer;

public class AELoadbalancerUtil
{
}
