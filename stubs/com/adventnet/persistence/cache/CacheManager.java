// Stand-in for the persistence framework's CacheManager: hands out the one in-process cache repository.
package com.adventnet.persistence.cache;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager
{
    private static CacheRepository repository;

    /**
     * The repository: the first subclass registered in META-INF/services/com.adventnet.persistence.cache.CacheRepository
     * (the product's own repository), else a plain one.
     */
    public static synchronized CacheRepository getCacheRepository()
    {
        if (repository == null) {
            try {
                repository = ServiceLoader.load(CacheRepository.class).findFirst().orElseGet(CacheRepository::new);
            } catch (ServiceConfigurationError e) {
                Logger.getLogger(CacheManager.class.getName()).log(Level.WARNING, "Registered cache repository unusable, using the plain one", e);
                repository = new CacheRepository();
            }
        }
        return repository;
    }
}
