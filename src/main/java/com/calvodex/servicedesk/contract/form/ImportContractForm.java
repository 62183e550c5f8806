package com.calvodex.servicedesk.contract.form;

import com.adventnet.servicedesk.contract.form.ContractDefForm;

/**
 * Form of the contract CSV import. It is a contract form, so the additional-field setters that
 * the import finds on its superclass apply to the contract form the import fills.
 */
public class ImportContractForm extends ContractDefForm
{
}
