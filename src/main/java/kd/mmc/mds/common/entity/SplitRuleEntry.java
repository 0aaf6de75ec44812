/*
 * A mutable holder that pairs a source version id and a target version id with a percentage and a
 * query filter. It has one constructor that sets all four fields, plus a getter and setter for
 * each.
 */
package kd.mmc.mds.common.entity;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;

/**
 * 拆分规则
 */
public class SplitRuleEntry {
    private Long sourceVersionId;
    private Long targetVersionId;
    /**
     * No scale, range or sign is enforced here. Any BigDecimal is kept as given, and so is null.
     */
    private BigDecimal percentage;
    private QFilter filter;

    /**
     * Stores the four references exactly as passed, with no null checks. A later change to the
     * same QFilter object is therefore visible through getFilter.
     */
    public SplitRuleEntry(Long sourceVersionId, Long targetVersionId, BigDecimal percentage, QFilter filter) {
        this.sourceVersionId = sourceVersionId;
        this.targetVersionId = targetVersionId;
        this.percentage = percentage;
        this.filter = filter;
    }

    public Long getSourceVersionId() {
        return sourceVersionId;
    }

    public void setSourceVersionId(Long sourceVersionId) {
        this.sourceVersionId = sourceVersionId;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public Long getTargetVersionId() {
        return targetVersionId;
    }

    public void setTargetVersionId(Long targetVersionId) {
        this.targetVersionId = targetVersionId;
    }
}
