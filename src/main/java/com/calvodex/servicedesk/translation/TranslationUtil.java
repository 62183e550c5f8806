package com.calvodex.servicedesk.translation;

public class TranslationUtil
{
}
