/* Stand-in of the platform's kd.bos.db.DBRoute: a database route; every route is the one H2 database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
