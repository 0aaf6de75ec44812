/* Stand-in of the platform's kd.bos.entity.EntityMetadataCache: reads the entity metadata from metadata/<name>.json on the class path. */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> TEXT_KEYS = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    /** Whether the entity is keyed by text; false also when it has no metadata. */
    public static boolean textKey(String name) {
        return TEXT_KEYS.computeIfAbsent(name, n -> {
            try {
                return getDataEntityType(n).textPk;
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
    }

    /** The names of all entities that have a metadata file on the class path. */
    public static TreeSet<String> names() throws IOException {
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            if ("jar".equals(url.getProtocol())) {
                Enumeration<JarEntry> es = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (es.hasMoreElements()) {
                    String n = es.nextElement().getName();
                    if (n.startsWith("metadata/") && n.endsWith(".json")) names.add(n.substring(9, n.length() - 5));
                }
            } else {
                File[] files = new File(url.getPath()).listFiles((d, n) -> n.endsWith(".json"));
                for (File f : files == null ? new File[0] : files) names.add(f.getName().replace(".json", ""));
            }
        }
        return names;
    }

    private static MainEntityType read(String name) {
        JSONObject j;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) throw new IllegalArgumentException("No metadata for entity " + name);
            j = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType t = new MainEntityType(name, j.getString("table"), "text".equals(j.getString("pk")));
        if (j.containsKey("name")) t.setDisplayName(new LocaleString(j.getString("name")));
        t.addProperty(new DynamicProperty("id", t.textPk ? "text" : "long", "fid"));
        addFields(t, j.getJSONObject("fields"));
        JSONObject entries = j.getJSONObject("entries");
        for (String key : entries == null ? new TreeSet<String>() : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            EntryType et = new EntryType(key, e.getString("table"));
            et.addProperty(new DynamicProperty("id", "long", "fentryid"));
            et.addProperty(new DynamicProperty("seq", "int", "fseq"));
            addFields(et, e.getJSONObject("fields"));
            t.addEntry(et);
            DynamicProperty p = new DynamicProperty(key, "entry", null);
            p.itemType = et;
            t.addProperty(p);
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        for (String key : fields == null ? new TreeSet<String>() : fields.keySet()) {
            Object v = fields.get(key);
            JSONObject spec = v instanceof JSONObject ? (JSONObject) v : new JSONObject().fluentPut("type", v);
            String column = spec.getString("column");
            String ref = spec.getString("ref");
            String mulref = spec.getString("mulref");
            DynamicProperty p;
            if (ref != null) {
                String c = column == null ? "f" + key + "id" : column;
                String kind = String.valueOf(spec.getString("kind"));
                p = kind.equals("materiel") ? new MaterielProp(key, c) : kind.equals("master") ? new MasterBasedataProp(key, c)
                        : kind.equals("flex") ? new FlexProp(key, c) : new BasedataProp(key, c);
                p.refEntity = ref;
                p.typeField = spec.getString("typefield");
            } else if (mulref != null) {
                p = new DynamicProperty(key, "mulref", null);
                p.refEntity = mulref;
                p.itemType = new DynamicObjectType(key, spec.containsKey("table") ? spec.getString("table") : t.getAlias() + "_" + key);
                p.itemType.addProperty(new DynamicProperty("id", "long", "fpkid"));
                BasedataProp b = new BasedataProp("fbasedataid", "fbasedataid");
                b.refEntity = mulref;
                p.itemType.addProperty(b);
            } else {
                p = new DynamicProperty(key, spec.getString("type"), column == null ? "f" + key : column);
            }
            if (spec.containsKey("name")) p.displayName = new LocaleString(spec.getString("name"));
            t.addProperty(p);
        }
    }
}
