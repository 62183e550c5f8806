package com.calvodex.common.util;

public class AttachmentSettingsUtil
{
}
