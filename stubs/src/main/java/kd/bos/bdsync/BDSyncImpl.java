// Stand-in of the platform: every route of the stand-in is one database, so a resync finds the base data already in place.
package kd.bos.bdsync;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public class BDSyncImpl implements BDSync {
    /** Checks that the entity is known (an unknown one throws); its rows are already visible on every route. */
    @Override
    public void reSync(String entityNumber, DBRoute route) {
        EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
