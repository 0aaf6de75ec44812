// Stand-in of the platform: the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
