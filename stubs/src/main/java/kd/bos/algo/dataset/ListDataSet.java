/* Stand-in: the in-memory DataSet behind every DataSet of the stand-in, with its transformations. */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiConsumer;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet, CachedDataSet {
    protected final RowMeta rowMeta;
    protected final List<Object[]> rows;
    private int pos;

    public ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** The rows not yet read. */
    private List<Object[]> left() {
        return rows.subList(pos, rows.size());
    }

    /** The unread rows of any DataSet as values. */
    public static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof ListDataSet) return ((ListDataSet) ds).left();
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        for (Row row : ds) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) v[i] = row.get(i);
            out.add(v);
        }
        return out;
    }

    /** Runs reducer once per non-empty group, collecting the rows it emits under resultMeta. */
    public static DataSet reduce(RowMeta meta, Collection<List<Object[]>> groups, RowMeta resultMeta,
            BiConsumer<Iterator<Row>, Collector> reducer) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups) {
            if (!group.isEmpty()) reducer.accept(group.stream().map(r -> (Row) new AbstractRow(meta, r)).iterator(), out::add);
        }
        return new ListDataSet(resultMeta, out);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rowMeta, left());
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new AbstractRow(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public int getRowCount() {
        return rows.size() - pos;
    }

    @Override
    public Iterator<Row> iterator(int start, int count) {
        return left().subList(start, Math.min(start + count, getRowCount())).stream()
                .map(r -> (Row) new AbstractRow(rowMeta, r)).iterator();
    }

    @Override
    public int count(String field, boolean distinct) {
        int i = rowMeta.getFieldIndex(field);
        Collection<Object> seen = distinct ? new HashSet<>() : new ArrayList<>();
        for (Object[] r : left()) {
            if (r[i] != null) seen.add(Expr.key(r[i]));
        }
        return seen.size();
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr, rowMeta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : left()) {
            if (Boolean.TRUE.equals(e.eval(r))) out.add(r);
        }
        return new ListDataSet(rowMeta, out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : left()) {
            if (function.test(new AbstractRow(rowMeta, r))) out.add(r);
        }
        return new ListDataSet(rowMeta, out);
    }

    @Override
    public DataSet select(String exprs) {
        return project(Expr.parseList(exprs, rowMeta));
    }

    @Override
    public DataSet select(String[] exprs) {
        List<Expr> es = new ArrayList<>();
        for (String e : exprs) es.addAll(Expr.parseList(e, rowMeta));
        return project(es);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        List<Expr> es = columns();
        for (int i = 0; i < exprs.length; i++) {
            Expr e = Expr.parse(exprs[i], rowMeta);
            es.add(e.named(aliases[i], e.type));
        }
        return project(es);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        List<Expr> es = columns();
        int i = rowMeta.getFieldIndex(field);
        es.set(i, Expr.parse(expr, rowMeta).named(rowMeta.getField(i).getName(), rowMeta.getDataType(i)));
        return project(es);
    }

    private List<Expr> columns() {
        List<Expr> es = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) es.add(Expr.column(rowMeta, i));
        return es;
    }

    private DataSet project(List<Expr> es) {
        Field[] fields = new Field[es.size()];
        for (int i = 0; i < fields.length; i++) fields[i] = new Field(es.get(i).name, es.get(i).type);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : left()) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) v[i] = es.get(i).eval(r);
            out.add(v);
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : left()) out.add(function.map(new AbstractRow(rowMeta, r)));
        return new ListDataSet(function.getResultRowMeta(), out);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction function) {
        return reduce(rowMeta, Collections.singletonList(left()), function.getResultRowMeta(),
                (it, out) -> function.reduce(it).forEachRemaining(out::collect));
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        return reduce(rowMeta, Collections.singletonList(left()), function.getResultRowMeta(), function::reduce);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rowMeta, left(), fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(rowMeta, left(), right, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(rowMeta, left(), right, true);
    }

    @Override
    public DataSet union(DataSet other) {
        if (other.getRowMeta().getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("union of " + rowMeta.getFieldCount() + " and " + other.getRowMeta().getFieldCount() + " fields");
        }
        List<Object[]> out = new ArrayList<>(left());
        out.addAll(rowsOf(other));
        return new ListDataSet(rowMeta, out);
    }
}
