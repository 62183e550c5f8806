// Stand-in for the outside library class com.adventnet.customview.CustomViewRequest.
package com.adventnet.customview;

public class CustomViewRequest
{
}
