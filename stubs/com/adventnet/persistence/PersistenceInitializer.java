// Stand-in for the outside library class com.adventnet.persistence.PersistenceInitializer.
package com.adventnet.persistence;

public class PersistenceInitializer
{
}
