// Stand-in for the outside library class com.adventnet.iam.security.JSONTemplateRule.
package com.adventnet.iam.security;

public class JSONTemplateRule
{
}
