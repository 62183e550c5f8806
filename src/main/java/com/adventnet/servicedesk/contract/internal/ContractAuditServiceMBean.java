package com.adventnet.servicedesk.contract.internal;

public interface ContractAuditServiceMBean
{
}
