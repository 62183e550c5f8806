package com.calvodex.servicedesk.asset.util;

public class SDPDCScanManager
{
}
