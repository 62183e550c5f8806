package com.calvodex.servicedesk.helpdesk.util;

public class UEMMetaDataUtil
{
}
