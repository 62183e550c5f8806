// Stand-in for the persistence framework's WritableDataObject: the DataObject that callers create and fill.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject
{
}
