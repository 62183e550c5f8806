package com.adventnet.servicedesk.contract.form;

public class ContractDefForm
{
}
