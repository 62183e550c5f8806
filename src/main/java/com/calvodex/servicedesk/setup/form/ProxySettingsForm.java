package com.calvodex.servicedesk.setup.form;

public class ProxySettingsForm
{
}
