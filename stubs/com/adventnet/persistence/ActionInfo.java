// Stand-in for the outside library class com.adventnet.persistence.ActionInfo.
package com.adventnet.persistence;

public class ActionInfo
{
}
