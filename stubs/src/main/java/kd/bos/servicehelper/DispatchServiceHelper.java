// Stand-in of the platform: calls a service of another application; the stand-in has the BOM search (from stored pdm_mftbom rows).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        // Only the BOM expansion is answered in this stub; any other service or method throws
        // KDBizException, where the platform would call that application's service.
        if ("BOMSearchService".equals(service) && "bomExpandForMulType".equals(method)) return bomExpand((String) params[0]);
        throw new KDBizException("Unknown service " + cloud + "." + app + "." + service + "." + method);
    }

    /**
     * Per request {materialid, org, version, num}: the material's BOM of the org (of that version when given) expanded
     * level by level; the rows go to the cache "mmc-fmm-bomsearch" under the answered dataKey. No BOM: success "false".
     */
    private static String bomExpand(String requests) {
        JSONArray answer = new JSONArray();
        for (Object o : JSON.parseArray(requests)) {
            JSONObject req = (JSONObject) o, res = new JSONObject();
            Long mat = req.getLong("materialid");
            JSONArray rows = new JSONArray();
            BigDecimal num = req.getBigDecimal("num") == null ? BigDecimal.ONE : req.getBigDecimal("num");
            if (!expand(mat, mat, req.getLong("org"), req.getLongValue("version"), num, "", 1, new ArrayList<>(List.of(mat)), rows)) {
                res.put("success", "false");
                res.put("errorMsg", "Material " + mat + " has no BOM in org " + req.getLong("org") + ".");
            } else {
                String key = "bomsearch-" + ID.genLongId();
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").put(key, rows.toJSONString());
                res.put("success", "true");
                res.put("dataKey", key);
            }
            answer.add(res);
        }
        return answer.toJSONString();
    }

    /** Adds the rows of mat's BOM and, below each, its component's; a component already on the path is not opened again. */
    private static boolean expand(Long top, Long mat, Long org, long version, BigDecimal qty, String longno, int level, List<Long> path, JSONArray rows) {
        QFilter f = new QFilter("material", "=", mat).and("createorg", "=", org);
        if (level == 1 && version > 0) f.and("version", "=", version);
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "number,version,entry", f.toArray());
        if (boms.length == 0) return false;
        DynamicObject bom = boms[boms.length - 1];
        int i = 0;
        for (DynamicObject e : bom.getDynamicObjectCollection("entry")) {
            Long comp = e.getLong("entrymaterial");
            BigDecimal den = e.getBigDecimal("qtydenominator").signum() > 0 ? e.getBigDecimal("qtydenominator") : BigDecimal.ONE;
            BigDecimal used = qty.multiply(e.getBigDecimal("qtynumerator")).divide(den, 10, RoundingMode.HALF_UP);
            String no = longno.isEmpty() ? String.valueOf(++i) : longno + "-" + ++i;
            JSONObject row = new JSONObject();
            row.put("id", bom.getPkValue());
            row.put("number", bom.getString("number"));
            row.put("materialId", mat);
            row.put("proMatId", top);
            row.put("entrymaterialId", comp);
            row.put("entry_Id", String.valueOf(e.getPkValue()));
            row.put("bomlevel", String.valueOf(level));
            row.put("longnumber", no);
            row.put("entryqtynumerator", e.getBigDecimal("qtynumerator"));
            row.put("entryqtydenominator", den);
            row.put("commonused", used);
            row.put("entryauxproperty", e.getLong("entryauxproperty"));
            row.put("entrysupplyorg", e.getLong("entrysupplyorg"));
            row.put("entrywarehouse", e.getLong("entrywarehouse"));
            rows.add(row);
            if (!path.contains(comp)) {
                path.add(comp);
                expand(top, comp, org, 0, used, no, level + 1, path, rows);
                path.remove(comp);
            }
        }
        return true;
    }
}
