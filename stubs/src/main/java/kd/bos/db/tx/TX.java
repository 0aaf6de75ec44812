/* Stand-in of the platform's kd.bos.db.tx.TX: JDBC transactions on the calling thread; DB and ORM calls of the thread join them. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle top = STACK.get().peek();
        return top != null && top.conn != null ? push(new TXHandle(top.conn, top.owner)) : requiresNew();
    }

    public static TXHandle requiresNew() {
        try {
            Connection c = DB.connect();
            c.setAutoCommit(false);
            return push(new TXHandle(c, null));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, null));
    }

    /** The connection of the thread's current transaction, null if none. */
    public static Connection current() {
        TXHandle top = STACK.get().peek();
        return top == null ? null : top.conn;
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }
}
