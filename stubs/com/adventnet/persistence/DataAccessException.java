// Stand-in for the outside library class com.adventnet.persistence.DataAccessException.
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
}
