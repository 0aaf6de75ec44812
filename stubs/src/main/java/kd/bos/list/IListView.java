// Stand-in of the platform: a headless list view; it counts its refreshes.
package kd.bos.list;

import kd.bos.form.IFormView;

public class IListView extends IFormView {
    private int refreshes;

    public void refresh() { refreshes++; }

    public int getRefreshCount() { return refreshes; }
}
