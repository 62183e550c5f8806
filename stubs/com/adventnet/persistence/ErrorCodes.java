// Stand-in for the outside library class com.adventnet.persistence.ErrorCodes.
package com.adventnet.persistence;

public class ErrorCodes
{
}
