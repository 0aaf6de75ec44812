/*
 * Turns a conditional-value setting, stored as CRValByConditions JSON, into one SQL-style
 * expression of the form "CASE WHEN cond THEN value ... END AS destField". getFieldString builds
 * one WHEN branch per configured item. getConditionFormulaVariable rewrites each condition's field
 * names to absolute property names and turns trim(EMPTY_TO_TEXT(...)) comparisons into null
 * checks. transMaterial cuts a field path back to a material property, and getAllEntityProp
 * supplies the name-to-property map used for that lookup.
 */
package kd.mmc.mds.common.setoff;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public class GetValueByConditions {

    public static final String DEST_MT_FIELD = "entryentity.material";
    public static final String DEST_CHILD_MT_FIELD = "entryentity.comboxmateriel";

    /**
     * 构造条件取值字段 .
     * @param srcType 源单实体元数据
     * @param Entryitem 分录配置
     */
    public static String getFieldString(MainEntityType srcType, DynamicObject Entryitem, Set<Long> masterIdSet) {
        // 先取得公式
        String formula = Entryitem.getString("calculateexc_tag");
        // destfieldflag plays two roles: it is the alias after AS, and it decides whether the
        // material translation runs.
        String destField = Entryitem.getString("destfieldflag");
        String srcTypeName = srcType.getName();
        // In this map, header fields are keyed by their plain name and entry fields by
        // "entryName.field".
        Map<String, IDataEntityProperty> allFields = getAllEntityProp(srcType);
        // 转成条件值对象
        CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula,
                CRValByConditions.class);

        // The entity type is looked up again by name, and this instance is used both for
        // FilterBuilder and for the property lookups in the condition rewrite.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);
        //公式涉及相关字段
        Set<String> formulaSrcFields = new HashSet<>(8);
        // case
        StringBuilder sb = new StringBuilder(128);
        sb.append("CASE");
        // Items are appended in configured order. Under CASE semantics the first matching WHEN
        // wins, and an empty item list yields "CASE END AS destField".
        for (CRValByCondition item : valByConditions.getItems()) {
            FilterCondition filterCondition = item.getCondition().getFilterCondition();
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            // Only the first element of the built filter script is used as the condition text.
            String[] strings = filterBuilder.buildFilterScript();
            String conditionFormula = strings[0];
            String valFormula = item.getFormula().getExpression();
            // Strips the source entity prefix; for example, with srcTypeName "bill",
            // "bill.entryentity.qty" becomes "entryentity.qty", which matches the getAllEntityProp
            // key format.
            valFormula = valFormula.replace(srcTypeName + ".", "");
            // 处理目标字段是物料时，源数据是物料或物料基础资料的转换处理
            // Material translation applies only when the destination is the material or combo
            // material field. No filter is passed here, so none is built, whatever the id set.
            if (DEST_MT_FIELD.equalsIgnoreCase(destField)
                || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
                valFormula = transMaterial(masterIdSet,null, allFields, valFormula);
            }
            String upperCase = valFormula.toUpperCase(Locale.ENGLISH);
            // The date-function check is case-insensitive; for example, "now()" becomes
            // "cast(now() AS Timestamp)".
            if (upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(")
                || upperCase.startsWith("TO_DATE(") || upperCase.startsWith("DATEADD(")) {
                valFormula = "cast(" + valFormula + " AS Timestamp)";
            }
            // The value formula is returned unchanged, and only its symbols are added to the set.
            valFormula = getFormulaVariable(valFormula, formulaSrcFields);
            // Unlike the value formula, the condition comes back rewritten, and the rewritten text
            // is what goes into the WHEN clause.
            conditionFormula = getConditionFormulaVariable(conditionFormula, formulaSrcFields,mainEntityType);
            // 开始设置公式
            sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);

        }
        sb.append(" END");
        // 取值得
        sb.append(" AS ");
        sb.append(destField);
        return sb.toString();
    }

    /**
     * 解析表达式中涉及的变量 .
     * @param formula 表达式
     * @param vars 待返回的变量集合
     */
    public static String getFormulaVariable(String formula, Set<String> vars) {
        // The context is an empty MapExecuteContext, so every identifier is reported as an
        // unresolved symbol, and that is how field references are collected. They are stored in
        // lower case.
        Expr expr = ExprParser.parse(formula);
        VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
        expr.accept(visitor);
        List<String> invalidSymboList = visitor.getInvalidSymboList();
        for (String s  : invalidSymboList) {
            vars.add(s.toLowerCase(Locale.ENGLISH));
        }
        return formula;
    }

    /**
     * 解析条件中涉及的变量 .
     * @param formula 表达式
     * @param vars 待返回的变量集合
     */
    public static String getConditionFormulaVariable(String formula, Set<String> vars,MainEntityType mainEntityType) {
        // Symbols are found the same way as in getFormulaVariable, but each one is also mapped to
        // an absolute property name and replaced in the formula text.
        Expr expr = ExprParser.parse(formula);
        VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
        expr.accept(visitor);
        List<String> invalidSymboList = visitor.getInvalidSymboList();
        for (String s  : invalidSymboList) {
            s = s.toLowerCase(Locale.ENGLISH);
            String absoluteFieldName = s;
            String[] str = s.split("\\.");
            // For a dotted symbol whose first segment is a property, only that segment is swapped
            // for its absolute name and the remaining segments are kept in order.
            if(str.length > 1 && mainEntityType.findProperty(str[0]) != null){
                StringBuilder sb =
                    new StringBuilder(BillFieldEntityHelper.getAbsolutePropertyName(mainEntityType.findProperty(str[0])).toLowerCase(Locale.ENGLISH));
                for(int i = 1;i<str.length;i++){
                    sb.append('.').append(str[i]);
                }
                absoluteFieldName = sb.toString();
            }else if(mainEntityType.findProperty(s) != null){
                absoluteFieldName = BillFieldEntityHelper.getAbsolutePropertyName(mainEntityType.findProperty(s)).toLowerCase(Locale.ENGLISH);
            }else {
                continue;
            }
            vars.add(absoluteFieldName);
            // A name is replaced only where it is delimited as "(name ", " name " or " name)", so
            // an occurrence at the very start or end of the text stays unchanged.
            if(!absoluteFieldName.equals(s)){
                formula = formula.replaceAll("\\("+s+" ", "(" + absoluteFieldName + " ");
                formula = formula.replaceAll(" "+s+"\\)", " " + absoluteFieldName + ")");
                formula = formula.replaceAll(" "+s+" ", " " + absoluteFieldName + " ");
            }
        }
        // Each "trim(EMPTY_TO_TEXT(field, ...)) != ''" is rewritten to "field is not null", and
        // each "= ''" form is rewritten to "field is null". The value 19 is the length of
        // "trim(EMPTY_TO_TEXT(".
        int firstIdx = formula.indexOf("trim(EMPTY_TO_TEXT(");
        String nullStr = " is not null";
        StringBuilder sb = new StringBuilder();
        while(firstIdx >= 0){
            sb.setLength(0);
            int comIdx = -1,bracketIdx = -1,countBracket = 0;
            // The scan records the last comma seen before the second ')' and stops at that ')'.
            // For "trim(EMPTY_TO_TEXT(a, '')) != ''", comIdx points at the comma after a, and
            // bracketIdx points at the closing ')' of trim.
            for(int i = firstIdx + 19; i < formula.length(); i++){
                if(formula.charAt(i) == ','){
                    comIdx = i;
                }else if(formula.charAt(i) == ')'){
                    countBracket++;
                }
                if(countBracket == 2){
                    bracketIdx = i;
                    break;
                }
            }
            // The comparison right after the marker's closing bracket decides: " != ''" first,
            // because "= ''" would also match inside it. The +5 and +4 offsets skip its text.
            int nullIdx = formula.startsWith(" != ''", bracketIdx + 1) ? bracketIdx + 2 : -1;
            if(nullIdx < 0){
                nullIdx = formula.indexOf("= ''",bracketIdx);
                nullIdx = nullIdx + 4;
                nullStr = " is null";
            }else{
                nullIdx = nullIdx + 5;
                nullStr = " is not null";
            }
            // Joins the text before the marker, the field text between the marker and the comma,
            // the null check, and everything after the comparison.
            sb.append(formula.substring(0,firstIdx))
                    .append(formula.substring(firstIdx+19,comIdx))
                    .append(nullStr).append(formula.substring(nullIdx,formula.length()));
            formula = sb.toString();
            // The search restarts from the beginning because indices have shifted, and each pass
            // removes one marker, so the loop ends.
            firstIdx = formula.indexOf("trim(EMPTY_TO_TEXT(");
        }
        return formula;
    }

    /**
     * 特殊处理，目标字段是物料，公式中源数据是物料或者物料基础资料字段，需要追加物料属性 .
     * @param mtFilter 返回物料Id过滤条件
     * @param allFields 实体所有字段集合
     * @param formulaStr 返回物料字段
     */
    public static String transMaterial(Set<Long> masterIdSet, QFilter mtFilter, Map<String, IDataEntityProperty> allFields,
        String formulaStr) {
        // When the full path is not a known field, trailing segments are dropped one at a time
        // until a field matches; for example, "entryentity.material.number" is tried as itself and
        // then as "entryentity.material". If nothing matches, prop stays null.
        boolean hasMtField = false;
        IDataEntityProperty prop = allFields.get(formulaStr);
        String formula = formulaStr;
        if (prop == null) {
            while (true) {
                int indexOf = -1;
                if ((indexOf = formula.lastIndexOf('.')) > -1) {
                    formula = formula.substring(0, indexOf);
                    prop = allFields.get(formula);
                    if (prop != null) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // The path is cut to the matched field. A material property whose base entity is not
        // bd_material gets ".masterid" appended, while a bd_material field is used as it is.
        if (prop instanceof MaterielProp) {

            formulaStr = formula;
            String baseEntityId = ((MaterielProp)prop).getBaseEntityId();
            if (!"bd_material".equalsIgnoreCase(baseEntityId)) {
                formulaStr = formulaStr + ".masterid";
            }
            hasMtField = true;
        } else if (prop instanceof MasterBasedataProp) {
            formulaStr = formula;
            hasMtField = true;
        }
        // 过滤物料条件，可能因为源数据实体不存在或存在但没值
        boolean hasMaterialFilter = masterIdSet != null && mtFilter != null;
        if (hasMaterialFilter) {
            if (hasMtField) {
                mtFilter.and(new QFilter(formulaStr, "in", masterIdSet));
            } else {
                // With no material field in the path, the "1 != 1" filter matches no rows, so an
                // id restriction cannot be silently dropped.
                mtFilter.and(new QFilter("1", "!=", 1, true));
            }
        }
        // When no material or master property was found, the original string is returned
        // unchanged.
        return formulaStr;
    }

    /**
     * 取实体所有字段集合 .
     *
     * @param mainType
     *            实体元数据
     */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType mainType) {
        // Main-entity fields are stored under plain keys, and fields of every other entity are
        // prefixed with that entity's name, for example "entryentity.qty". A repeated key keeps
        // the value put in last.
        Map<String, IDataEntityProperty> result = new HashMap<>(32);
        String name = mainType.getName();
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType value = entry.getValue();
            String entryName = value.getName();
            if (name.equals(entryName)) {
                result.putAll(value.getFields());
            } else {
                Map<String, IDataEntityProperty> fields = value.getFields();
                for (Entry<String, IDataEntityProperty> e : fields.entrySet()) {
                    String entryKey = entryName + "." + e.getKey();
                    result.put(entryKey, e.getValue());
                }
            }

        }
        return result;
    }
}
