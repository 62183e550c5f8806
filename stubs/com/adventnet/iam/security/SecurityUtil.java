// Stand-in for the outside library class com.adventnet.iam.security.SecurityUtil.
package com.adventnet.iam.security;

public class SecurityUtil
{
}
