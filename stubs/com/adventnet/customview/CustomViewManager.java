// Stand-in for the outside library class com.adventnet.customview.CustomViewManager.
package com.adventnet.customview;

public class CustomViewManager
{
}
