package com.adventnet.servicedesk.helpdesk;

public class CommonListForm
{
}
