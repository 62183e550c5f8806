// Stand-in for the outside library class com.adventnet.iam.security.SecurityRequestWrapper.
package com.adventnet.iam.security;

public class SecurityRequestWrapper
{
}
