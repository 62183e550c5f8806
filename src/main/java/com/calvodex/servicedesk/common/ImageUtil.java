package com.calvodex.servicedesk.common;

public class ImageUtil
{
}
