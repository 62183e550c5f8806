// Stand-in for the outside library class com.adventnet.persistence.DeleteUtil.
package com.adventnet.persistence;

public class DeleteUtil
{
}
