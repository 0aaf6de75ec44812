/* Stand-in of the platform's kd.bos.db.tx.TXHandle: one scope of TX.required/requiresNew/notSupported. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    /** The transaction's connection; null outside a transaction (notSupported). */
    final Connection conn;
    /** The handle owning the transaction: this one, or the outer one it joined. */
    final TXHandle owner;
    private boolean rollback;

    TXHandle(Connection conn, TXHandle owner) {
        this.conn = conn;
        this.owner = owner == null ? this : owner;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        TX.STACK.get().remove(this);
        if (owner != this || conn == null) return;
        try (Connection c = conn) {
            if (rollback) c.rollback();
            else c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
