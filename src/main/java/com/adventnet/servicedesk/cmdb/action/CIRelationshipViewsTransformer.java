package com.adventnet.servicedesk.cmdb.action;

public class CIRelationshipViewsTransformer
{
}
