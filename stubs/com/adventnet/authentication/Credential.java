// Stand-in for the outside library class com.adventnet.authentication.Credential.
package com.adventnet.authentication;

public class Credential
{
}
