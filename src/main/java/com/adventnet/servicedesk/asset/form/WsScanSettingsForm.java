package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class WsScanSettingsForm extends ActionForm
{
}
