package com.adventnet.servicedesk.asset.form;

public class DomainForm
{
}
