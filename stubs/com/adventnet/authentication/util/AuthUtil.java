// Stand-in for the outside library class com.adventnet.authentication.util.AuthUtil.
package com.adventnet.authentication.util;

public class AuthUtil
{
}
