// Stand-in for the outside library class com.adventnet.client.util.web.JSUtil.
package com.adventnet.client.util.web;

public class JSUtil
{
}
