/*
 * Common base of the entity key constant classes; it holds no keys of its own.
 */
package kd.mmc.mds.common.entity;

public class MdsBaseDataConst {
}
