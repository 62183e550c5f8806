// Stand-in for the outside library class com.adventnet.db.persistence.metadata.ForeignKeyDefinition.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyDefinition
{
}
