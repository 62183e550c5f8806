// Stand-in for the persistence framework's DBAdapter: facts about the database in use (an embedded H2 here).
package com.adventnet.db.adapter;

public class DBAdapter
{
    private final String url;

    public DBAdapter(String url)
    {
        this.url = url;
    }

    /** True when the database runs inside this process (H2 file or memory database), not on a server. */
    public boolean isBundledDB()
    {
        return url.startsWith("jdbc:h2:") && !url.startsWith("jdbc:h2:tcp:") && !url.startsWith("jdbc:h2:ssl:");
    }
}
