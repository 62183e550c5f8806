// Stand-in for the outside library class com.adventnet.tools.prevalent.User.
package com.adventnet.tools.prevalent;

public class User
{
}
