// Stand-in of the platform: bill numbers from a per-entity counter (a database sequence).
package kd.bos.servicehelper.coderule;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class CodeRuleServiceHelper {
    /**
     * The next number of the entity: its name in capitals, then the counter in six digits, e.g. MDS_SETOFFLOG000007.
     * The counter is created outside the caller's transaction: created inside it, it would hold the schema lock until that ends.
     */
    public static String getNumber(String entityNumber, DynamicObject obj, String orgId) {
        String seq = "t_standin_cr_" + entityNumber.replaceAll("\\W", "_");
        try (TXHandle h = TX.notSupported()) {
            DB.execute(DBRoute.of("scm"), "CREATE SEQUENCE IF NOT EXISTS " + seq, new Object[0]);
        }
        long n = DB.query(DBRoute.of("scm"), "SELECT NEXT VALUE FOR " + seq, new Object[0], rs -> rs.next() ? rs.getLong(1) : 0L);
        return entityNumber.toUpperCase(Locale.ENGLISH) + String.format("%06d", n);
    }
}
