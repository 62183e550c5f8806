package com.calvodex.servicedesk.i18n;

public class I18NResource
{
}
