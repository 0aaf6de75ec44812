/* Stand-in of the platform's kd.bos.db.DBRoute: a database route; every route is the one H2 database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
