// Stand-in for the outside library class com.adventnet.persistence.PersistenceUtil.
package com.adventnet.persistence;

public class PersistenceUtil
{
}
