package com.adventnet.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ContractDefForm extends ActionForm
{
}
