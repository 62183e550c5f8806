// Stand-in for the outside library class com.adventnet.db.persistence.metadata.TableDefinition.
package com.adventnet.db.persistence.metadata;

public class TableDefinition
{
}
