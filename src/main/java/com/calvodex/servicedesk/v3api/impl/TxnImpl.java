package com.calvodex.servicedesk.v3api.impl;

/**
 * The product's transaction hook of the v3 API, named to the framework through the system property
 * v3api.txn.interface.impl (set at start by ContractAuditService). The framework calls nothing on it yet.
 */
public class TxnImpl
{
}
