// Stand-in of the platform: copies an entity's base data to the database of a route.
package kd.bos.bdsync;

import kd.bos.db.DBRoute;

public interface BDSync {
    void reSync(String entityNumber, DBRoute route);
}
