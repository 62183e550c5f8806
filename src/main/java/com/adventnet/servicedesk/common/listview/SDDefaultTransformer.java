package com.adventnet.servicedesk.common.listview;

public class SDDefaultTransformer
{
}
