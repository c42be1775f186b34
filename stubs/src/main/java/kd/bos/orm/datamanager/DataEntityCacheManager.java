package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform's entity cache. The stand-in caches nothing, so there is nothing to drop.
 */
public class DataEntityCacheManager {

    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
    }
}
