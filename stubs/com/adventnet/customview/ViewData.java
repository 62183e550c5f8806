// Stand-in for the outside library class com.adventnet.customview.ViewData.
package com.adventnet.customview;

public class ViewData
{
}
