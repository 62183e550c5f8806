// Stand-in for the outside library class com.adventnet.db.persistence.metadata.util.MetaDataUtil.
package com.adventnet.db.persistence.metadata.util;

public class MetaDataUtil
{
}
