// Stand-in of the platform: a toolbar of a headless form; it keeps the items clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class Toolbar {
    private final List<String> clicked = new ArrayList<>();

    /** Clicks an item; the operation key is recorded. */
    public void itemClick(String itemKey, String operationKey) { clicked.add(operationKey); }

    /** The operation keys clicked, in order. */
    public List<String> getClicked() { return clicked; }
}
