// Stand-in for the outside library class com.adventnet.persistence.DataObject.
package com.adventnet.persistence;

public class DataObject
{
}
