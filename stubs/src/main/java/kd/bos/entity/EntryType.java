/* Stand-in of the platform's kd.bos.entity.EntryType: the row type of an entry (a child table). */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name, String table) {
        super(name, table);
    }
}
