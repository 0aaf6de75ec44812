/* Stand-in of the platform's kd.bos.dataentity.metadata.ISimpleProperty: a property holding one value. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
