// Stand-in for the outside library class com.adventnet.persistence.internal.UniqueValueHolder.
package com.adventnet.persistence.internal;

public class UniqueValueHolder
{
}
