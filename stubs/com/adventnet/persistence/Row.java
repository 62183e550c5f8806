// Stand-in for the outside library class com.adventnet.persistence.Row.
package com.adventnet.persistence;

public class Row
{
}
