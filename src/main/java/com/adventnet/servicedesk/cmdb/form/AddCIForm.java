package com.adventnet.servicedesk.cmdb.form;

public class AddCIForm
{
}
