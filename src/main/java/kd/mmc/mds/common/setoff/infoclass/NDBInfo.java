/*
 * One supply row of a set-off run: the row itself, its record date and its ids. The lists of these
 * rows are kept in ascending date order by their builders.
 */
package kd.mmc.mds.common.setoff.infoclass;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class NDBInfo {
    private DynamicObject itemobj;
    private Date reDate;
    private Long matid;
    private Long entryid;
    private Long mainid;
    private Long verid;

    public DynamicObject getItemobj() {
        return itemobj;
    }

    public void setItemobj(DynamicObject itemobj) {
        this.itemobj = itemobj;
    }

    public Date getReDate() {
        return reDate;
    }

    public void setReDate(Date reDate) {
        this.reDate = reDate;
    }

    public void setMatid(Long matid) {
        this.matid = matid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public void setMainid(Long mainid) {
        this.mainid = mainid;
    }

    public void setVerid(Long verid) {
        this.verid = verid;
    }
}
