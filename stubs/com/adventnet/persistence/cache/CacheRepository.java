// Stand-in for the persistence framework's cache repository: an in-process key/value cache whose entries drop when their tables change.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository
{
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    /** Upper-case names of the tables each entry was built from. */
    private final Map<String, List<String>> tables = new ConcurrentHashMap<>();

    public void addToCache(String key, Object value)
    {
        addToCache(key, value, null);
    }

    /** Caches the value; it is dropped when one of the given tables changes. */
    public void addToCache(String key, Object value, List tableNames)
    {
        if (value == null) {
            removeCachedData(key);
            return;
        }
        values.put(key, value);
        List<String> names = new ArrayList<>();
        if (tableNames != null) {
            tableNames.forEach(t -> names.add(t.toString().toUpperCase()));
        }
        tables.put(key, names);
    }

    public Object getFromCache(String key)
    {
        return values.get(key);
    }

    /** The cached value; with copy set a DataObject comes back as a copy the caller may change. */
    public Object getFromCache(String key, List tableNames, boolean copy)
    {
        Object value = values.get(key);
        return copy && value instanceof DataObject ? ((DataObject) value).clone() : value;
    }

    public void removeCachedData(String key)
    {
        values.remove(key);
        tables.remove(key);
    }

    /** Drops every entry built from one of the tables. */
    public void removeCachedData(Collection tableNames)
    {
        List<String> changed = new ArrayList<>();
        tableNames.forEach(t -> changed.add(t.toString().toUpperCase()));
        tables.forEach((key, names) -> {
            if (names.stream().anyMatch(changed::contains)) {
                removeCachedData(key);
            }
        });
    }
}
