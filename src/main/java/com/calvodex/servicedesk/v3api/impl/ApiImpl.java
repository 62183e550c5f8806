package com.calvodex.servicedesk.v3api.impl;

/**
 * The product's implementation of the v3 API hooks, named to the framework through the system property
 * v3api.interface.impl (set at start by ContractAuditService). The framework calls nothing on it yet.
 */
public class ApiImpl
{
}
