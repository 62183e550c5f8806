// Stand-in for the outside library class com.adventnet.model.table.CVTableModel.
package com.adventnet.model.table;

public class CVTableModel
{
}
