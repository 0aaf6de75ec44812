/* Stand-in of the platform's kd.bos.entity.property.FlexProp: a flexible (auxiliary) property, held as a reference (`"kind": "flex"` in the metadata). */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String alias) {
        super(name, alias);
    }
}
