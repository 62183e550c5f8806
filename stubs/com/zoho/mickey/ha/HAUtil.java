// Stand-in for the outside library class com.zoho.mickey.ha.HAUtil.
package com.zoho.mickey.ha;

public class HAUtil
{
}
