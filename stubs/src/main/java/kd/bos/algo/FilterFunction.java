/* Stand-in for the platform's kd.bos.algo.FilterFunction: keeps the rows it accepts. */
package kd.bos.algo;

public abstract class FilterFunction {
    public abstract boolean test(Row row);
}
