// Stand-in for the outside library class com.adventnet.iam.security.ParameterRule.
package com.adventnet.iam.security;

public class ParameterRule
{
}
