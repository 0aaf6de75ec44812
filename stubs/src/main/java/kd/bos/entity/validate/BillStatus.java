// Stand-in of the platform: the bill statuses the module names.
package kd.bos.entity.validate;

public enum BillStatus {
    A, C
}
