package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AssetDefaultConfigForm extends ActionForm
{
}
