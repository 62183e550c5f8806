// Stand-in for the outside library class com.zoho.canvas.common.CanvasConfig.
package com.zoho.canvas.common;

public class CanvasConfig
{
}
