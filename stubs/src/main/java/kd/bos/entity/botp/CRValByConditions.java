// Stand-in of the platform: a value chosen by conditions (a mapping's calculateexc_tag as JSON): the items in order.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {
    private List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() { return items; }

    public void setItems(List<CRValByCondition> items) { this.items = items; }
}
