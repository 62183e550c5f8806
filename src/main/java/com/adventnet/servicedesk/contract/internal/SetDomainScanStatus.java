package com.adventnet.servicedesk.contract.internal;

public class SetDomainScanStatus
{
}
