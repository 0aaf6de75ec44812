// Stand-in of a neighbouring module: a node of a parent-child graph whose level is its longest distance from a root.
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.ArrayList;
import java.util.List;

public class TNode {
    private final String id;
    private int level;
    private final List<TNode> parents = new ArrayList<>();
    private final List<TNode> children = new ArrayList<>();

    public TNode(String id) { this.id = id; }

    public int getLevel() { return level; }

    /** Links child under this node and pushes its level, and its descendants', to at least this level + 1. */
    public void addChild(TNode child) {
        if (isAncestor(this, child, new ArrayList<>())) throw new IllegalStateException("Cycle: " + child + " is above " + this);
        if (!children.contains(child)) children.add(child);
        if (!child.parents.contains(this)) child.parents.add(this);
        child.lower(level + 1);
    }

    private void lower(int l) {
        if (l <= level) return;
        level = l;
        for (TNode c : children) c.lower(l + 1);
    }

    /** True when c is p itself or one of p's ancestors, so linking c under p would close a cycle. */
    public static boolean isAncestor(TNode p, TNode c, List<TNode> visited) {
        if (p == c) return true;
        if (visited.contains(p)) return false;
        visited.add(p);
        for (TNode up : p.parents) {
            if (isAncestor(up, c, visited)) return true;
        }
        return false;
    }

    @Override
    public String toString() { return id; }
}
