// Stand-in of the platform's kd.bos.entity.botp.CRCondition: a stored condition, JSON {"filterCondition": {...}} (see FilterCondition).
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() { return filterCondition; }

    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
}
