package com.calvodex.servicedesk.mailutils.graph;

public class GraphUtil
{
}
