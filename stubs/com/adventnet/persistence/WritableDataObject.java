// Stand-in for the outside library class com.adventnet.persistence.WritableDataObject.
package com.adventnet.persistence;

public class WritableDataObject
{
}
