// Stand-in for the outside library class com.adventnet.iam.xss.IAMEncoder.
package com.adventnet.iam.xss;

public class IAMEncoder
{
}
