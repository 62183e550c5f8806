// Stand-in for the outside library class com.adventnet.persistence.DataAccess.
package com.adventnet.persistence;

public class DataAccess
{
}
