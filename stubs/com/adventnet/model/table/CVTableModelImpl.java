// Stand-in for the outside library class com.adventnet.model.table.CVTableModelImpl.
package com.adventnet.model.table;

public class CVTableModelImpl
{
}
