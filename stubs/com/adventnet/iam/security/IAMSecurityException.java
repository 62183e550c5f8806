// Stand-in for the outside library class com.adventnet.iam.security.IAMSecurityException.
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception
{
}
