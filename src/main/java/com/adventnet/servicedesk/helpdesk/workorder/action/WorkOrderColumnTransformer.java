package com.adventnet.servicedesk.helpdesk.workorder.action;

public class WorkOrderColumnTransformer
{
}
