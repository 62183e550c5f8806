// Stand-in for the outside library class com.adventnet.db.adapter.DBAdapter.
package com.adventnet.db.adapter;

public class DBAdapter
{
}
