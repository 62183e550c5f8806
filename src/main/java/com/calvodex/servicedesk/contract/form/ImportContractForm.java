package com.calvodex.servicedesk.contract.form;

public class ImportContractForm
{
}
