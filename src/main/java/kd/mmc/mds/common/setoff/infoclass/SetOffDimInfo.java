/*
 * Plain bean holding two lists of dimension keys and two lists of Boolean flags. All four start
 * null until set. Each setter keeps the caller's list object rather than a copy, so later changes
 * to that list show through the getters.
 */
package kd.mmc.mds.common.setoff.infoclass;

import java.util.List;

public class SetOffDimInfo {
    private List<String> reqDimList;
    private List<String> proDimList;
    private List<Boolean> nullmatchList;
    private List<Boolean> inheritList;

    public List<String> getReqDimList() {
        return reqDimList;
    }

    public void setReqDimList(List<String> reqDimList) {
        this.reqDimList = reqDimList;
    }

    public List<String> getProDimList() {
        return proDimList;
    }

    public void setProDimList(List<String> proDimList) {
        this.proDimList = proDimList;
    }

    public List<Boolean> getNullmatchList() {
        return nullmatchList;
    }

    public void setNullmatchList(List<Boolean> nullmatchList) {
        this.nullmatchList = nullmatchList;
    }

    public List<Boolean> getInheritList() {
        return inheritList;
    }

    public void setInheritList(List<Boolean> inheritList) {
        this.inheritList = inheritList;
    }
}
