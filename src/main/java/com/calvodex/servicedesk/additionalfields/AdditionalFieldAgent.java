package com.calvodex.servicedesk.additionalfields;

public class AdditionalFieldAgent
{
}
