package com.adventnet.servicedesk.helpdesk;

import com.calvodex.servicedesk.mvc.ActionForm;

public class CommonListForm extends ActionForm
{
}
