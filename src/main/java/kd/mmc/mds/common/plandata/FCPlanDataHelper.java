/*
 * Builds and maintains demand plan bills (mds_plandata) tied to a version (mds_vrds), and the
 * per-creator child bills (mds_mdsplandatamulti) that feed them. createPlanData takes a child's
 * data under a mutex on the version. It either creates the parent from that child, or merges the
 * child's date axis (dateentity rows pairing a qty field with a target date) into the parent,
 * moving the child's qty columns when fields collide. Around that sit helpers for pruning old date
 * columns, checking that entry rows are unique, reading data locks, resolving plan scopes by
 * organisation and material, and gathering product change dates. Nearly every method loads or
 * saves through the platform service helpers, so each call is a database round trip.
 */
package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * description: 需求计划辅助类
 */
public class FCPlanDataHelper {

    /**
     * 创建需求计划
     *
     * @param multiData
     * @param msg
     * @return
     */
    public static Object createPlanData(DynamicObject multiData, StringBuilder msg) {
        // A null child or a null version returns null with a message before the version mutex is
        // requested, so these early exits have nothing to release.
        if (multiData == null) {
            msg.append(ResManager.loadKDString("创建单据失败，子单据为空。", "FCPlanDataHelper_0", "mmc-mds-common", new Object[0]));
            return null;
        }
        DynamicObject version = multiData.getDynamicObject("fcvrnnum");
        if (version == null) {
            msg.append(ResManager.loadKDString("创建单据失败，版本为空。", "FCPlanDataHelper_1", "mmc-mds-common", new Object[0]));
            return null;
        }
        // Only id, billstatus and enableversion are loaded here. Whenever the date axis or entries
        // are needed later, the full parent is reloaded by its primary key.
        QFilter filter = new QFilter("fcvrnnum", "=", version.getPkValue());
        DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", "id,billstatus,enableversion", new QFilter[]{filter});
        //版本
        boolean mutex = MutexHelper.require("mds_vrds", version.getPkValue(), "importdata", true, msg);
        // The importdata mutex on the version was requested just above. When another user holds
        // it, whatever MutexHelper wrote into msg is cleared and replaced by the message naming
        // the lock holder, and null is returned.
        if (!mutex) {
            StringBuilder errMsg = getCreateErrMsg(version);
            msg.setLength(0);
            msg.append(errMsg);
            return null;
        }
        // With no parent yet, the child's header fields and its whole date axis are copied into a
        // new parent. billno is first set from the version number and then set again from the
        // child's billno, so the child's value is the one saved.
        if (mds_plandata == null) {
            //首次创建，手动新增或者从上游单据新增，数据全量写入父单据，父单据的时间轴，可参考现有单据修改
            mds_plandata = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
            mds_plandata.set("fcvrnnum", version);
            mds_plandata.set("billno", version.get("number"));
            mds_plandata.set("invaldate", multiData.get("invaldate"));
            mds_plandata.set("org", multiData.get("org"));
            mds_plandata.set("billstatus", multiData.get("billstatus"));
            mds_plandata.set("enablestatus", multiData.get("enablestatus"));
            mds_plandata.set("creator", multiData.get("creator"));
            mds_plandata.set("createtime", multiData.get("createtime"));
            mds_plandata.set("modifier", multiData.get("modifier"));
            mds_plandata.set("modifytime", multiData.get("modifytime"));
            mds_plandata.set("billno", multiData.get("billno"));
            mds_plandata.set("enableversion", multiData.get("enableversion"));
            // addDateentity2Target copies each date row and already runs the duplicate-fieldkey
            // check. The next call repeats that check on the same rows before the save.
            addDateentity2Target(multiData.getDynamicObjectCollection("dateentity"), mds_plandata);
            validateParentDateEntity(mds_plandata);
            SaveServiceHelper.save(new DynamicObject[]{mds_plandata});
        } else {
            // Only a parent in status A accepts further child data. Any other status returns from
            // here, so this path releases the mutex itself because the shared release at the end
            // is never reached.
            String parentBillstatus = mds_plandata.getString("billstatus");
            if (!"A".equals(parentBillstatus)) {
                msg.append(ResManager.loadKDString("需求计划已提交，无法保存。", "FCPlanDataHelper_2", "mmc-mds-common", new Object[0]));
                MutexHelper.release("mds_vrds", "importdata", String.valueOf(version.getPkValue()));
                return null;
            }
            // isChangeParentDate reloads the parent by key, so the comparison sees the stored date
            // axis and not the three fields loaded above.
            if (isChangeParentDate(multiData, mds_plandata.getPkValue())) {
                //时间轴有变化，覆盖整单
                overrideParentDateEntry(multiData, mds_plandata.getPkValue());
            } else {
                //时间轴无变化，增量
                DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(mds_plandata.getPkValue(), "mds_plandata");
                //更新一下父版本
                mds_plandataObj.set("enableversion", multiData.get("enableversion"));
                // When the axis is unchanged, only enableversion is copied up to the parent. The
                // child's entry rows are not written to the parent on this path.
                SaveServiceHelper.save(new DynamicObject[]{mds_plandataObj});
            }
        }
        // Both the create path and the merge path end here. The key returned is always the
        // parent's, whether the parent is new or existing.
        MutexHelper.release("mds_vrds", "importdata", String.valueOf(version.getPkValue()));
        return mds_plandata.getPkValue();
    }

    /**
     * 版本被其他用户占用时的提示信息
     *
     * @param vrds
     * @return
     */
    public static StringBuilder getCreateErrMsg(DynamicObject vrds) {
        // The lock holder is read from the first bos_datalock row for this version and the
        // importdata operation. When no such row is found the builder stays empty, and the
        // caller's msg ends up empty too.
        String fcvrnnum = vrds.getString("number");
        StringBuilder sb = new StringBuilder();
        DynamicObject[] locks = FCPlanDataHelper.getDataLocks(vrds.get("id"), "mds_vrds", "importdata");
        if (locks != null && locks.length > 0) {
            DynamicObject lock = locks[0];
            // user.name resolves through the user reference that getDataLocks includes in its
            // selected fields.
            String userName = lock.getString("user.name");
            sb.append(String.format(ResManager.loadKDString("用户%1$s正在创建版本编码为'%2$s'的单据，请稍后再操作。", "FCPlanDataHelper_15", "mmc-mds-common", new Object[0]), userName, fcvrnnum));
        }
        return sb;
    }

    /**
     * 生成子单据，手动新增
     *
     * @param versionPk
     * @param creatorId
     * @return
     */
    public static Object createChildPlanData(Object versionPk, Object creatorId) {
        // Passing no parent makes the three-argument form look the parent up by version inside the
        // lock.
        return createChildPlanData(versionPk, creatorId, null);
    }

    /**
     * 生成子单据
     *
     * @param versionPk
     * @param creatorId
     * @return
     */
    public static Object createChildPlanData(Object versionPk, Object creatorId, DynamicObject parentPlandata) {
        // A null version returns null before the lock is taken, so no unlock is needed.
        if (versionPk == null) {
            return null;
        }
        // A creator id given as a string is parsed to Long, so both the creator filter and the new
        // child's creator fields get a numeric id. A non-numeric string throws
        // NumberFormatException here, before the lock is taken.
        if (creatorId instanceof String) {
            creatorId = Long.valueOf((String) creatorId);
        }
        QFilter filter = new QFilter("fcvrnnum", "=", versionPk);
        QFilter filter2 = new QFilter("creator", "=", creatorId);
        // The distributed lock is keyed per version. Two concurrent calls for the same version and
        // creator therefore cannot both find no child and each create one, while calls for
        // different versions do not wait on each other.
        DLock dLock = DLock.create(versionPk + "_createChildPlanData");
        dLock.lock();
        try{
            if (parentPlandata == null) {
                // Returning null from inside the try still runs the finally block, so the lock is
                // released when the version has no parent.
                DynamicObject parentPlandataId = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[]{filter});
                if (parentPlandataId == null)
                    return null;
                // The parent is reloaded in full by key so that the fields copied below are
                // present.
                parentPlandata = BusinessDataServiceHelper.loadSingle(parentPlandataId.getPkValue(),"mds_plandata");
            }
            // At most one child is expected per version and creator; the lookup matches on both
            // filters together.
            DynamicObject childPlandata = BusinessDataServiceHelper.loadSingle("mds_mdsplandatamulti",
                    "id,enableversion", new QFilter[]{filter, filter2});
            if (childPlandata == null) {
                // A new child copies version, invaldate, org, billno and enableversion from the
                // parent. It starts with billstatus A and enablestatus A, and its create and
                // modify times are both set to now.
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatamulti");
                data.set("fcvrnnum", parentPlandata.get("fcvrnnum"));
                data.set("invaldate", parentPlandata.get("invaldate"));
                data.set("org", parentPlandata.get("org"));
                data.set("billstatus", "A");
                data.set("enablestatus", "A");
                data.set("creator", creatorId);
                data.set("createtime", new Date());
                data.set("modifier", creatorId);
                data.set("modifytime", new Date());
                data.set("billno", parentPlandata.get("billno"));
                data.set("enableversion", parentPlandata.get("enableversion"));
                SaveServiceHelper.save(new DynamicObject[]{data});
                return data.getPkValue();
            } else {
                // An existing child only has its enableversion brought in line with the parent
                // before it is saved, and its key is returned.
                childPlandata.set("enableversion", parentPlandata.get("enableversion"));
                SaveServiceHelper.save(new DynamicObject[]{childPlandata});
                return childPlandata.getPkValue();
            }
        }finally {
            dLock.unlock();
        }
    }

    /**
     * 加载父单时间轴
     *
     * @param vrn 版本
     * @return
     */
    public static DynamicObjectCollection loadParentDateentity(Object vrn) {

        // Any argument that is not a DynamicObject, including null, yields null. A version with no
        // parent bill also yields null.
        if (vrn instanceof DynamicObject) {
            Object pk = ((DynamicObject) vrn).getPkValue();
            QFilter filter = new QFilter("fcvrnnum", "=", pk);
            // The id != 0 condition keeps rows whose id is 0 out of the lookup.
            filter.and("id", "!=", Integer.valueOf(0));
            DynamicObject mds_plandataquery = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[]{filter});
            if (mds_plandataquery != null) {
                // The first load fetches only the id; this second load reads the full bill so its
                // dateentity rows are present.
                DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle(mds_plandataquery.getPkValue(), "mds_plandata");
                return mds_plandata.getDynamicObjectCollection("dateentity");
            }
        }
        return null;
    }

    /**
     * 校验时间轴是否变化
     *
     * @param multiData   子单据
     * @param plandataPk  父单据主键
     * @return
     */
    public static boolean isChangeParentDate(DynamicObject multiData, Object plandataPk) {
        // The stored parent axis is checked for duplicate fieldkeys first. A duplicate releases
        // the version mutex and throws before any comparison takes place.
        DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(plandataPk, "mds_plandata");
        validateParentDateEntity(mds_plandataObj);
        //对整个dateentity集合进行对比
        DynamicObjectCollection childDateentity = multiData.getDynamicObjectCollection("dateentity");
        DynamicObjectCollection parentDateentity = mds_plandataObj.getDynamicObjectCollection("dateentity");
        //子单行为空，不变化
        if (childDateentity == null || childDateentity.isEmpty()) {
            return false;
        }
        //父单行为空，也发生变化
        if (parentDateentity == null || parentDateentity.isEmpty()) {
            return true;
        }
        //子单行数多于父单，也发生变化
        if (childDateentity.size() > parentDateentity.size()) {
            return true;
        }
        //对字段进行比对
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //父字段 对字段 日期
        Map<String, String> parentDateentityMap = new HashMap<>(32);
        for (DynamicObject entity : parentDateentity) {
            String fieldkey = entity.getString("fieldkey");
            Date targetdate = entity.getDate("targetdate");
            String targetdateStr = sdf.format(targetdate);
            parentDateentityMap.put(fieldkey, targetdateStr);
        }
        // Only the child's fields are checked, so dates the parent holds under fields the child
        // lacks never count as a change. Example: parent {qty1: D1, qty2: D2} with child {qty1:
        // D1, qty2: D3} returns true at qty2, while a child {qty1: D1} alone returns false.
        for (DynamicObject entity : childDateentity) {
            String fieldkey = entity.getString("fieldkey");
            Date targetdate = entity.getDate("targetdate");
            String targetdateStr = sdf.format(targetdate);
            String targetdatePStr = parentDateentityMap.get(fieldkey);
            // A child field absent from the parent gives a null parent string here, which is
            // unequal and so counts as a change.
            boolean equals = StringUtils.equals(targetdateStr, targetdatePStr);
            if (!equals) {
                return true;
            }
        }
        return false;
    }

    /**
     * 时间轴改变后合并父单时间轴，并调整子单entryentity的字段对应关系
     *
     * @param multiData  子单据
     * @param parentPkValue 父单据主键
     */
    private static void overrideParentDateEntry(DynamicObject multiData, Object parentPkValue) {
        // enableversion is set on the reloaded parent right away, but it is only saved on the
        // paths below that reach a save call.
        DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(parentPkValue, "mds_plandata");
        DynamicObjectCollection childDateentity = multiData.getDynamicObjectCollection("dateentity");
        DynamicObjectCollection parentDateentity = mds_plandataObj.getDynamicObjectCollection("dateentity");
        DynamicObjectCollection entryentity = mds_plandataObj.getDynamicObjectCollection("entryentity");
        //更新一下父版本
        mds_plandataObj.set("enableversion", multiData.get("enableversion"));
        // With a null collection on either side, the method returns without saving, and the
        // enableversion set above is not stored.
        if (parentDateentity == null || childDateentity == null) {
            return;
        }
        //子单时间轴为空，无数据
        if (childDateentity.isEmpty()) {
            return;
        }
        //父单时间轴为空，直接添加子单时间轴
        if (parentDateentity.isEmpty()) {
            //3.1.1 字段为空则用新的，生成时间字段
            addDateentity2Target(childDateentity, mds_plandataObj);
            // With an empty parent axis, the child's fieldkeys are kept unchanged, so the child's
            // entry rows need no remapping.
            SaveServiceHelper.save(new DynamicObject[]{mds_plandataObj});
            return;
        }
        // 3.2 非空，逐个对比字段和时间
        //取出该单所有的qty字段
        Set<String> allQty = new HashSet<>(256);
        // The pool starts as every entry property whose name begins with qty. Removing each field
        // the parent axis already uses leaves the free columns that a clashing child date can move
        // to.
        DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String field = property.getName();
            if (field.startsWith("qty")) {
                allQty.add(field);
            }
        }
        //父单和子单所有的日期字符串
        Set<String> allDataStr = new HashSet<>(256);
        //父时间轴 字段对日期， 日期对字段
        Map<String, String> parentDateentityFieldRelDateMap = new HashMap<>(32);
        Map<String, String> parentDateentityDateRelFieldMap = new HashMap<>(32);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //整理父单的数据
        for (DynamicObject entity : parentDateentity) {
            String field = entity.getString("fieldkey");
            Date targetDate = entity.getDate("targetdate");
            String dateStr = sdf.format(targetDate);
            parentDateentityFieldRelDateMap.put(field, dateStr);
            parentDateentityDateRelFieldMap.put(dateStr, field);
            allDataStr.add(dateStr);
            //删除已经占用的字段
            allQty.remove(field);
        }
        //子单的时间轴 日期对字段 日期对时间轴行
        Map<String, String> childDateentityDateRelFieldMap = new HashMap<>(32);
        Map<String, DynamicObject> childDateentityDateRelDynMap = new HashMap<>(32);
        // If two child rows fall on the same day, the later row wins in both child maps.
        for (DynamicObject entity : childDateentity) {
            String field = entity.getString("fieldkey");
            Date targetDate = entity.getDate("targetdate");
            String dateStr = sdf.format(targetDate);
            childDateentityDateRelFieldMap.put(dateStr, field);
            childDateentityDateRelDynMap.put(dateStr, entity);
            allDataStr.add(dateStr);
        }
        //要添加的时间集合
        DynamicObjectCollection addDateentity = new DynamicObjectCollection(parentDateentity.getDynamicObjectType(), mds_plandataObj);
        //要覆盖的子分录的字段，从字段到字段
        Map<String, String> childEntryentityChangeMap = new HashMap<>(32);
        // The union of distinct days is capped at 150 before any merging, matching the 150 qty
        // fields listed by getEntryEntityFieldKeys. Example: 140 parent days plus 20 child days, 5
        // of them shared, gives 155 and throws.
        if (allDataStr.size() > 150) {
            //超过150列时间轴限制
            MutexHelper.release("mds_vrds", "importdata", String.valueOf(mds_plandataObj.getDynamicObject("fcvrnnum").getPkValue()));
            throw new KDBizException(ResManager.loadKDString("时间轴超过150列。", "FCPlanDataHelper_6", "mmc-mds-common", new Object[0]));
        }
        // For each day, the fields the parent and the child use are compared, and exactly one of
        // four cases applies.
        for (String dateStr : allDataStr) {
            String parentField = parentDateentityDateRelFieldMap.get(dateStr);
            String childField = childDateentityDateRelFieldMap.get(dateStr);
            //1.父字段对子字段相同，跳过
            if (StringUtils.equals(parentField, childField)) {
                continue;
            }
            //2.父字段为空，子字段有值，将字段值增加到父单时间轴集合
            if (parentField == null) {
                // The day exists only in the child. A copy of the child's row is made for the
                // parent, and it keeps the child's fieldkey unless the parent already uses that
                // field for another day.
                DynamicObject oldDateentity = childDateentityDateRelDynMap.get(dateStr);
                DynamicObject newdate = createNewDate(oldDateentity, parentDateentity.getDynamicObjectType());
                String fieldkey = newdate.getString("fieldkey");
                String parentDate = parentDateentityFieldRelDateMap.get(fieldkey);
                //2.1 字段被占用，使用空闲字段
                if (parentDate != null) {
                    Iterator<String> it = allQty.iterator();
                    if (it.hasNext()) {
                        parentField = it.next();
                        childEntryentityChangeMap.put(childField, parentField);
                        newdate.set("fieldkey", parentField);
                        // Removing through the iterator takes the field out of the free pool, so
                        // it is never handed out twice.
                        it.remove();
                        // Both parent maps are updated so that later days in this loop see the
                        // newly taken field as occupied.
                        parentDateentityFieldRelDateMap.put(parentField, dateStr);
                        parentDateentityDateRelFieldMap.put(dateStr, parentField);
                    } else {
                        //无空闲字段，报错
                        MutexHelper.release("mds_vrds", "importdata", String.valueOf(mds_plandataObj.getDynamicObject("fcvrnnum").getPkValue()));
                        throw new KDBizException(ResManager.loadKDString("时间轴超过150列。", "FCPlanDataHelper_6", "mmc-mds-common", new Object[0]));
                    }
                } else {
                    //2.2 字段没占用，父单子单字段保持一致
                    allQty.remove(childField);
                    // The child's own field is kept for the parent and marked as taken, so a later
                    // child day cannot claim it.
                    parentDateentityFieldRelDateMap.put(childField, dateStr);
                    parentDateentityDateRelFieldMap.put(dateStr, childField);
                }
                addDateentity.add(newdate);
                continue;
            }
            //3.父字段有值，子字段为空，跳过
            if (childField == null) {
                continue;
            }
            //4.父字段有值，子字段有值，但是父单子单字段不一致，从字段到字段，省略日期
            childEntryentityChangeMap.put(childField, parentField);
        }
        // The new rows are appended to the parent axis, which rechecks it for duplicate fieldkeys.
        // The child's entry rows are then rewritten through the field map. Only the parent is
        // saved here; the remapped child rows stay in memory on multiData.
        addDateentity2Target(addDateentity, mds_plandataObj);
        overrideChildEntryentity(childEntryentityChangeMap, multiData);
        SaveServiceHelper.save(new DynamicObject[]{mds_plandataObj});
    }

    /**
     * 按父单字段调整子单的entryentity数据
     *
     * @param childEntryentityChangeMap 从字段到字段
     * @param multiData                 子单据
     */
    private static void overrideChildEntryentity(Map<String, String> childEntryentityChangeMap, DynamicObject multiData) {
        // Every field of each row is captured before writing, so chained moves read the old
        // values. With {qty3→qty7, qty7→qty3}, both fields are zeroed, then qty7 gets the old qty3
        // and qty3 gets the old qty7, which swaps them.
        DynamicObjectCollection entryentity = multiData.getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
        for (DynamicObject entry : entryentity) {
            Map<String, Object> oldFieldRelVal = new HashMap<>(256);
            for (IDataEntityProperty property : properties) {
                String field = property.getName();
                Object val = entry.get(field);
                oldFieldRelVal.put(field, val);
            }
            //首先将 子单对应字段全部置为0
            Set<Map.Entry<String, String>> entrySet = childEntryentityChangeMap.entrySet();
            // All source fields are zeroed first, so a source field that is not also a target ends
            // at 0 instead of keeping a quantity that now belongs to another date.
            for (Map.Entry<String, String> e : entrySet) {
                String sourceField = e.getKey();
                entry.set(sourceField, 0);
            }
            //然后将 父单对应字段赋值
            for (Map.Entry<String, String> e : entrySet) {
                String sourceField = e.getKey();
                String targetField = e.getValue();
                Object val = oldFieldRelVal.get(sourceField);
                // Targets are written from the captured values, never from the row as it is being
                // rewritten.
                entry.set(targetField, val);
            }

        }
    }

    /**
     * 向父单据添加dateentity
     *
     * @param addDateentity
     * @param targetObj
     */
    public static void addDateentity2Target(DynamicObjectCollection addDateentity, DynamicObject targetObj) {
        // Each source row is copied through createNewDate into the target's own row type, keeping
        // the source row's id. The target collection is then set back on the object and checked
        // for duplicate fieldkeys.
        DynamicObjectCollection targetDateentity = targetObj.getDynamicObjectCollection("dateentity");
        for (DynamicObject date : addDateentity) {
            DynamicObject newdate = createNewDate(date, targetDateentity.getDynamicObjectType());
            targetDateentity.add(newdate);
        }
        targetObj.set("dateentity", targetDateentity);
        //验证父单时间轴字段是否重复
        validateParentDateEntity(targetObj);
    }

    /**
     * 验证父单时间轴字段是否重复
     *
     * @param parentObj
     */
    private static void validateParentDateEntity(DynamicObject parentObj) {
        // Example: fieldkeys qty1, qty2, qty1 give failSet [qty1]. The release below reads
        // fcvrnnum from the object, so the version must already be set on it, as createPlanData
        // does before calling here.
        DynamicObjectCollection parentDateentity = parentObj.getDynamicObjectCollection("dateentity");
        DynamicObject version = parentObj.getDynamicObject("fcvrnnum");
        Set<String> fieldSet = new HashSet<>(128);
        Set<String> failSet = new HashSet<>(128);
        for (DynamicObject date : parentDateentity) {
            String fieldkey = date.getString("fieldkey");
            if (!fieldSet.add(fieldkey)) {
                failSet.add(fieldkey);
            }
        }
        if (!failSet.isEmpty()) {
            // The version's importdata mutex is released before throwing because, once this
            // throws, the release at the end of createPlanData is not reached.
            MutexHelper.release("mds_vrds", "importdata", version.getPkValue() + "");
            throw new KDBizException(String.format(ResManager.loadKDString("%s时间轴构建失败，请重新创建单据。", "FCPlanDataHelper_12", "mmc-mds-common", new Object[0]), failSet));
        }
    }

    /**
     * 创建新的时间轴
     *
     * @param oldDateentity
     * @param dynamicObjectType 父单据时间轴
     * @return
     */
    public static DynamicObject createNewDate(DynamicObject oldDateentity, DynamicObjectType dynamicObjectType) {
        // Only id, fieldkey, targetdate and deliverycolumn are copied into the new row. Any other
        // field on the source row is not carried over.
        DynamicObject newdate = new DynamicObject(dynamicObjectType);
        Object id = oldDateentity.getPkValue();
        String fieldkey = oldDateentity.getString("fieldkey");
        Date targetdate = oldDateentity.getDate("targetdate");
        Boolean deliverycolumn = oldDateentity.getBoolean("deliverycolumn");
        newdate.set("id", id);
        newdate.set("fieldkey", fieldkey);
        newdate.set("targetdate", targetdate);
        newdate.set("deliverycolumn", deliverycolumn);
        return newdate;
    }

    /**
     * 清理历史日期
     *
     * @param plandata
     * @return
     */
    public static DynamicObject clearHistoryDate(DynamicObject plandata) {
        //删除早于阈值且各分录数量都不大于0的非交货时间列
        Date now = new Date();
        // The threshold is counted back from now according to the version's cytype: "1" goes back
        // 56 days, "3" goes back 8 months, and any other value goes back 8 days.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        DynamicObject fcvrnnum = plandata.getDynamicObject("fcvrnnum");
        // The version is reloaded from mds_vrds by its key so that cytype can be read.
        fcvrnnum = BusinessDataServiceHelper.loadSingle(fcvrnnum.getPkValue(), "mds_vrds");
        String cytype = fcvrnnum.getString("cytype");
        if ("1".equals(cytype)) {
            calendar.add(Calendar.DATE, -56);
        } else if ("3".equals(cytype)) {
            calendar.add(Calendar.MONTH, -8);
        } else {
            calendar.add(Calendar.DATE, -8);
        }
        Date threshold = calendar.getTime();
        if (plandata != null) {
            DynamicObjectCollection dateentity = plandata.getDynamicObjectCollection("dateentity");
            DynamicObjectCollection entryentity = plandata.getDynamicObjectCollection("entryentity");
            // Rows are removed through the iterator so the collection can shrink while it is being
            // walked.
            for (Iterator<DynamicObject> it = dateentity.iterator(); it.hasNext(); ) {
                DynamicObject dateEntry = it.next();
                boolean deliverycolumn = dateEntry.getBoolean("deliverycolumn");
                // Delivery columns are never removed, whatever their date.
                if (!deliverycolumn) {
                    Date date = dateEntry.getDate("targetdate");
                    String fieldkey = dateEntry.getString("fieldkey");
                    // Example with a cytype other than 1 or 3: a non-delivery column dated 10 days
                    // ago lies before the 8-day threshold. It is dropped when no entry row holds a
                    // quantity above 0 in its field, and a single row holding 5 keeps it.
                    if (threshold.getTime() > date.getTime()) {
                        boolean delete = true;
                        for (DynamicObject entry : entryentity) {
                            BigDecimal val = entry.getBigDecimal(fieldkey);
                            if (val.compareTo(BigDecimal.ZERO) > 0) {
                                delete = false;
                            }
                        }
                        // Only the axis row is removed. The qty field in the entry rows keeps
                        // whatever zero or negative values it held.
                        if (delete)
                            it.remove();
                    }
                }
            }
        }
        return plandata;
    }

    /**
     * 清理历史日期并保存
     *
     * @param vrn 版本
     */
    public static void clearHistoryDateAndSave(Object vrn) {

        // This uses the same lookup as loadParentDateentity. A non-DynamicObject argument or a
        // version without a parent does nothing; otherwise the full parent is pruned by
        // clearHistoryDate and saved.
        if (vrn instanceof DynamicObject) {
            Object pk = ((DynamicObject) vrn).getPkValue();
            QFilter filter = new QFilter("fcvrnnum", "=", pk);
            filter.and("id", "!=", Integer.valueOf(0));
            DynamicObject mds_plandataquery = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[]{filter});
            if (mds_plandataquery != null) {
                DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle(mds_plandataquery.getPkValue(), "mds_plandata");
                clearHistoryDate(mds_plandata);
                SaveServiceHelper.save(new DynamicObject[]{mds_plandata});
            }
        }
    }

    /**
     * 检查数据锁
     *
     * @param dataId
     * @param entityNumber
     * @param operationKey
     */
    public static boolean checkIsDataLock(Object dataId, String entityNumber, String operationKey) {
        // Existence is tested on object id, entity key and operation key together. The id is
        // compared as passed here, whereas getDataLocks converts it to a string first.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("objectid", "=", dataId));
        qFilters.add(new QFilter("entitykey", "=", entityNumber));
        qFilters.add(new QFilter("operationkey", "=", operationKey));
        return QueryServiceHelper.exists("bos_datalock", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取数据锁的动态对象集合
     *
     * @param dataId
     * @param entityNumber
     * @param operationKey
     * @return
     */
    public static DynamicObject[] getDataLocks(Object dataId, String entityNumber, String operationKey) {
        // objectid is matched against String.valueOf(dataId), so a numeric key is compared in its
        // string form.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("objectid", "=", String.valueOf(dataId)));
        qFilters.add(new QFilter("entitykey", "=", entityNumber));
        qFilters.add(new QFilter("operationkey", "=", operationKey));
        // user is selected so that callers such as getCreateErrMsg can read user.name from the
        // returned rows.
        return BusinessDataServiceHelper.load("bos_datalock", "user,entitykey,objectid",
                qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取唯一标识字段集合
     *
     * @param fcvrnnumPk
     * @return
     */
    public static List<String> getUniqueFieldList(Object fcvrnnumPk, boolean isParent) {
        // The base key list comes from PlanDataFieldsSetter.getUniqueKey for the version's
        // vertype. inputcontrol then decides whether to use that full list, only material, or
        // nothing. An unknown version returns an empty list, which turns the uniqueness check off.
        List<String> list = new ArrayList<>(16);
        DynamicObject mds_vrds = BusinessDataServiceHelper.loadSingleFromCache(fcvrnnumPk, "mds_vrds");
        if (mds_vrds != null) {
            String inputcontrol = mds_vrds.getString("inputcontrol");
            String vertype = mds_vrds.getString("vertype");
            List<String> uniqueKey = PlanDataFieldsSetter.getUniqueKey(mds_vrds.getString("vertype"));
            // checkDefault is true for an empty inputcontrol, for material when vertype is 0, or
            // for material_org with any other vertype. All of these take the full key list.
            if (checkDefault(inputcontrol, vertype)) {
                list.addAll(uniqueKey);
                // edituser joins the key only for the parent bill. On the parent, the same key may
                // then appear once for each entering user.
                if (isParent) {
                    list.add("edituser");
                }
            } else if(StringUtils.isEmpty(inputcontrol)){
                list.addAll(uniqueKey);
                if (isParent) {
                    list.add("edituser");
                }
            } else if ("no".equals(inputcontrol)) {
                // 不控制唯一性，不添加字段
            }else if ("material_org".equals(inputcontrol)) {
                list.addAll(uniqueKey);
                if (isParent) {
                    list.add("edituser");
                }
            } else if ("material".equals(inputcontrol)) {
                // material yields just material, plus edituser on the parent. An inputcontrol that
                // none of the branches matches, like no, leaves the list empty.
                list.add("material");
                if (isParent) {
                    list.add("edituser");
                }
            }
            String planobject = mds_vrds.getString("planobject");
            // When planobject is 2, material is replaced by productmodel_p in place, keeping its
            // position. For example, [material, prodorg] becomes [productmodel_p, prodorg].
            if ("2".equals(planobject)) {
                //产品型号
                for (int i = 0; i < list.size(); i++) {
                    if ("material".equals(list.get(i))) {
                        list.set(i, "productmodel_p");
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns true when inputcontrol is empty, or when it equals material for vertype 0 or
     * material_org for any other vertype, and false otherwise.
     */
    private static boolean checkDefault(String inputcontrol, String vertype) {
        boolean flag = true;
        if (StringUtils.isEmpty(inputcontrol)){
            return flag;
        }
        if ("0".equals(vertype)) {
            if (!"material".equals(inputcontrol)) {
                flag = false;
            }
        } else {
            if (!"material_org".equals(inputcontrol)) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 获取数据锁的动态对象集合
     *
     * @param dataIds
     * @param entityNumber
     * @param operationKey
     * @return
     */
    public static DynamicObject[] getDatasLocks(List<Object> dataIds, String entityNumber, String operationKey) {
        // Ids are turned into strings before the in filter, matching getDataLocks. A null or empty
        // list is passed to the filter as it is.
        List<QFilter> qFilters = new ArrayList<>(3);
        if (dataIds != null && !dataIds.isEmpty()) {
            List<Object> dataStrIds = new LinkedList<>();
            for (Object dataId : dataIds) {
                dataStrIds.add(dataId + "");
            }
            dataIds = dataStrIds;
        }
        qFilters.add(new QFilter("objectid", "in", dataIds));
        qFilters.add(new QFilter("entitykey", "=", entityNumber));
        qFilters.add(new QFilter("operationkey", "=", operationKey));
        return BusinessDataServiceHelper.load("bos_datalock", "user,entitykey,objectid",
                qFilters.toArray(new QFilter[0]));
    }

    /**
     * 翻译数据为 中文显示
     */
    public static String translateFiled(String field) {

        // Maps four known field paths to localized labels. Any other path gives an empty string.
        if ("material.number".equals(field)) {
            return ResManager.loadKDString("物料编码", "FCPlanDataHelper_8", "mmc-mds-common", new Object[0]);

        } else if ("prodorg.number".equals(field)) {
            return ResManager.loadKDString("供应组织", "FCPlanDataHelper_9", "mmc-mds-common", new Object[0]);

        } else if ("edituser.number".equals(field)) {
            return ResManager.loadKDString("录入人", "FCPlanDataHelper_10", "mmc-mds-common", new Object[0]);

        } else if ("configid.id".equals(field)) {
            return ResManager.loadKDString("配置号", "FCPlanDataHelper_14", "mmc-mds-common", new Object[0]);
        }
        return "";
    }

    /**
     * 校验分录中的唯一字段不能重复
     *
     * @param entryentity
     * @return
     */
    public static String checkUnique(Object fcvrnnumPk, DynamicObjectCollection entryentity, boolean isParent) {

        // One text key is built per entry row from the display name and value of each unique
        // field, and every key seen more than once is reported. An empty field list means no check
        // and an empty result.
        List<String> uniqueFieldList = getUniqueFieldList(fcvrnnumPk, isParent);
        Set<String> uniqueSet = new HashSet<>();
        Set<String> repeatSet = new HashSet<>();
        if (uniqueFieldList.isEmpty()) {
            return "";
        }
        for (DynamicObject entry : entryentity) {
            StringBuilder keySb = new StringBuilder();
            for (String field : uniqueFieldList) {
                // Every listed field must exist on the entry type, since its display name is read
                // from the property without a null check.
                DynamicProperty property = entry.getDynamicObjectType().getProperty(field);
                String filedVal = entry.getString(field);
                // Flex fields are compared by their .value. Basedata fields are compared by
                // number, falling back to id when the number is blank or cannot be read.
                if(property instanceof FlexProp){
                    filedVal = entry.getString(field + ".value");
                }
                else if (property instanceof BasedataProp) {
                    try {
                        filedVal = entry.getString(field + ".number");
                        if (StringUtils.isBlank(filedVal)) {
                            filedVal = entry.getString(field + ".id");
                        }
                    } catch (Exception e) {
                        filedVal = entry.getString(field + ".id");
                    }
                }
                String cName = property.getDisplayName().toString();
                // Example key: Material:'M01' Org:'O1'. A key repeated any number of times is
                // stored in repeatSet only once, and the message lists each repeated key.
                keySb.append(cName).append(":'").append(filedVal).append("' ");
            }
            String key = keySb.toString();
            if (!uniqueSet.add(key)) {
                repeatSet.add(key);
            }
        }
        if (!repeatSet.isEmpty()) {
            return String.format(ResManager.loadKDString("%s存在重复，请修改。", "FCPlanDataHelper_13", "mmc-mds-common", new Object[0]), repeatSet.toString());
        }
        return "";
    }

    /**
     * 更新单据状态为取消确认
     *
     * @param id
     */
    public static void changeConfirmationStatus(Object id, IFormView view) {
        // Only a bill in status C is set back to A, written with update, and shown again in a
        // refreshed list view. The call to PlanDataToFcDataTranUtil with the version number runs
        // whatever the status was.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "mds_plandata");
        String billstatus = dynamicObject.getString("billstatus");
        if (StringUtils.equals(billstatus, BillStatus.C.name())) {
            dynamicObject.set("billstatus", BillStatus.A.name());
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
            if (view instanceof IListView) {
                ((IListView) view).refresh();
            }
        }
        PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(dynamicObject.getDynamicObject("fcvrnnum").getString("number"));
    }

    /**
     * 将entryentity中不需要保存的字段标记为非脏数据
     *
     * @param dynamicObject 需求计划
     */
    public static void clearOtherData(DynamicObject dynamicObject) {
        // level0 to level4, summary and hisqty1 to hisqty9 are marked not dirty on every entry
        // row, so a later save does not treat edits to them as changes to store.
        if (dynamicObject != null) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryentity != null) {
                DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
                Set<String> fieldNameSet = new HashSet<>(16);
                fieldNameSet.add("level0");
                fieldNameSet.add("level1");
                fieldNameSet.add("level2");
                fieldNameSet.add("level3");
                fieldNameSet.add("level4");
                fieldNameSet.add("summary");
                fieldNameSet.add("hisqty1");
                fieldNameSet.add("hisqty2");
                fieldNameSet.add("hisqty3");
                fieldNameSet.add("hisqty4");
                fieldNameSet.add("hisqty5");
                fieldNameSet.add("hisqty6");
                fieldNameSet.add("hisqty7");
                fieldNameSet.add("hisqty8");
                fieldNameSet.add("hisqty9");
                List<IDataEntityProperty> proList = new LinkedList<>();
                // Only names the entry type actually has are kept, and only simple properties can
                // be flagged, so missing or complex fields are skipped without error.
                for (IDataEntityProperty pro : properties) {
                    if (fieldNameSet.contains(pro.getName())) {
                        proList.add(pro);
                    }
                }
                for (DynamicObject entry : entryentity) {
                    for (IDataEntityProperty pro : proList) {
                        if (pro instanceof ISimpleProperty) {
                            entry.getDataEntityState().setDirty((ISimpleProperty) pro, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the entry fields to select, including all 150 qty columns, which matches the
     * 150-column cap applied when date axes are merged.
     */
    public static List<String> getEntryEntityFieldKeys() {
        List<String> entryEntityFieldKeys = new LinkedList<>();
        entryEntityFieldKeys.add("entryentity.material");
        entryEntityFieldKeys.add("entryentity.baseunit");
        entryEntityFieldKeys.add("entryentity.prodorg");
        entryEntityFieldKeys.add("entryentity.plangp");
        entryEntityFieldKeys.add("entryentity.remark");
        entryEntityFieldKeys.add("entryentity.productmodel_p");
        entryEntityFieldKeys.add("entryentity.qty1");
        entryEntityFieldKeys.add("entryentity.qty2");
        entryEntityFieldKeys.add("entryentity.qty3");
        entryEntityFieldKeys.add("entryentity.qty4");
        entryEntityFieldKeys.add("entryentity.qty5");
        entryEntityFieldKeys.add("entryentity.qty6");
        entryEntityFieldKeys.add("entryentity.qty7");
        entryEntityFieldKeys.add("entryentity.qty8");
        entryEntityFieldKeys.add("entryentity.qty9");
        entryEntityFieldKeys.add("entryentity.qty10");
        entryEntityFieldKeys.add("entryentity.qty11");
        entryEntityFieldKeys.add("entryentity.qty12");
        entryEntityFieldKeys.add("entryentity.qty13");
        entryEntityFieldKeys.add("entryentity.qty14");
        entryEntityFieldKeys.add("entryentity.qty15");
        entryEntityFieldKeys.add("entryentity.qty16");
        entryEntityFieldKeys.add("entryentity.qty17");
        entryEntityFieldKeys.add("entryentity.qty18");
        entryEntityFieldKeys.add("entryentity.qty19");
        entryEntityFieldKeys.add("entryentity.qty20");
        entryEntityFieldKeys.add("entryentity.qty21");
        entryEntityFieldKeys.add("entryentity.qty22");
        entryEntityFieldKeys.add("entryentity.qty23");
        entryEntityFieldKeys.add("entryentity.qty24");
        entryEntityFieldKeys.add("entryentity.qty25");
        entryEntityFieldKeys.add("entryentity.qty26");
        entryEntityFieldKeys.add("entryentity.qty27");
        entryEntityFieldKeys.add("entryentity.qty28");
        entryEntityFieldKeys.add("entryentity.qty29");
        entryEntityFieldKeys.add("entryentity.qty30");
        entryEntityFieldKeys.add("entryentity.qty31");
        entryEntityFieldKeys.add("entryentity.qty32");
        entryEntityFieldKeys.add("entryentity.qty33");
        entryEntityFieldKeys.add("entryentity.qty34");
        entryEntityFieldKeys.add("entryentity.qty35");
        entryEntityFieldKeys.add("entryentity.qty36");
        entryEntityFieldKeys.add("entryentity.qty37");
        entryEntityFieldKeys.add("entryentity.qty38");
        entryEntityFieldKeys.add("entryentity.qty39");
        entryEntityFieldKeys.add("entryentity.qty40");
        entryEntityFieldKeys.add("entryentity.qty41");
        entryEntityFieldKeys.add("entryentity.qty42");
        entryEntityFieldKeys.add("entryentity.qty43");
        entryEntityFieldKeys.add("entryentity.qty44");
        entryEntityFieldKeys.add("entryentity.qty45");
        entryEntityFieldKeys.add("entryentity.qty46");
        entryEntityFieldKeys.add("entryentity.qty47");
        entryEntityFieldKeys.add("entryentity.qty48");
        entryEntityFieldKeys.add("entryentity.qty49");
        entryEntityFieldKeys.add("entryentity.qty50");
        entryEntityFieldKeys.add("entryentity.qty51");
        entryEntityFieldKeys.add("entryentity.qty52");
        entryEntityFieldKeys.add("entryentity.qty53");
        entryEntityFieldKeys.add("entryentity.qty54");
        entryEntityFieldKeys.add("entryentity.qty55");
        entryEntityFieldKeys.add("entryentity.qty56");
        entryEntityFieldKeys.add("entryentity.qty57");
        entryEntityFieldKeys.add("entryentity.qty58");
        entryEntityFieldKeys.add("entryentity.qty59");
        entryEntityFieldKeys.add("entryentity.qty60");
        entryEntityFieldKeys.add("entryentity.qty61");
        entryEntityFieldKeys.add("entryentity.qty62");
        entryEntityFieldKeys.add("entryentity.qty63");
        entryEntityFieldKeys.add("entryentity.qty64");
        entryEntityFieldKeys.add("entryentity.qty65");
        entryEntityFieldKeys.add("entryentity.qty66");
        entryEntityFieldKeys.add("entryentity.qty67");
        entryEntityFieldKeys.add("entryentity.qty68");
        entryEntityFieldKeys.add("entryentity.qty69");
        entryEntityFieldKeys.add("entryentity.qty70");
        entryEntityFieldKeys.add("entryentity.qty71");
        entryEntityFieldKeys.add("entryentity.qty72");
        entryEntityFieldKeys.add("entryentity.qty73");
        entryEntityFieldKeys.add("entryentity.qty74");
        entryEntityFieldKeys.add("entryentity.qty75");
        entryEntityFieldKeys.add("entryentity.qty76");
        entryEntityFieldKeys.add("entryentity.qty77");
        entryEntityFieldKeys.add("entryentity.qty78");
        entryEntityFieldKeys.add("entryentity.qty79");
        entryEntityFieldKeys.add("entryentity.qty80");
        entryEntityFieldKeys.add("entryentity.qty81");
        entryEntityFieldKeys.add("entryentity.qty82");
        entryEntityFieldKeys.add("entryentity.qty83");
        entryEntityFieldKeys.add("entryentity.qty84");
        entryEntityFieldKeys.add("entryentity.qty85");
        entryEntityFieldKeys.add("entryentity.qty86");
        entryEntityFieldKeys.add("entryentity.qty87");
        entryEntityFieldKeys.add("entryentity.qty88");
        entryEntityFieldKeys.add("entryentity.qty89");
        entryEntityFieldKeys.add("entryentity.qty90");
        entryEntityFieldKeys.add("entryentity.qty91");
        entryEntityFieldKeys.add("entryentity.qty92");
        entryEntityFieldKeys.add("entryentity.qty93");
        entryEntityFieldKeys.add("entryentity.qty94");
        entryEntityFieldKeys.add("entryentity.qty95");
        entryEntityFieldKeys.add("entryentity.qty96");
        entryEntityFieldKeys.add("entryentity.qty97");
        entryEntityFieldKeys.add("entryentity.qty98");
        entryEntityFieldKeys.add("entryentity.qty99");
        entryEntityFieldKeys.add("entryentity.qty100");
        entryEntityFieldKeys.add("entryentity.qty101");
        entryEntityFieldKeys.add("entryentity.qty102");
        entryEntityFieldKeys.add("entryentity.qty103");
        entryEntityFieldKeys.add("entryentity.qty104");
        entryEntityFieldKeys.add("entryentity.qty105");
        entryEntityFieldKeys.add("entryentity.qty106");
        entryEntityFieldKeys.add("entryentity.qty107");
        entryEntityFieldKeys.add("entryentity.qty108");
        entryEntityFieldKeys.add("entryentity.qty109");
        entryEntityFieldKeys.add("entryentity.qty110");
        entryEntityFieldKeys.add("entryentity.qty111");
        entryEntityFieldKeys.add("entryentity.qty112");
        entryEntityFieldKeys.add("entryentity.qty113");
        entryEntityFieldKeys.add("entryentity.qty114");
        entryEntityFieldKeys.add("entryentity.qty115");
        entryEntityFieldKeys.add("entryentity.qty116");
        entryEntityFieldKeys.add("entryentity.qty117");
        entryEntityFieldKeys.add("entryentity.qty118");
        entryEntityFieldKeys.add("entryentity.qty119");
        entryEntityFieldKeys.add("entryentity.qty120");
        entryEntityFieldKeys.add("entryentity.qty121");
        entryEntityFieldKeys.add("entryentity.qty122");
        entryEntityFieldKeys.add("entryentity.qty123");
        entryEntityFieldKeys.add("entryentity.qty124");
        entryEntityFieldKeys.add("entryentity.qty125");
        entryEntityFieldKeys.add("entryentity.qty126");
        entryEntityFieldKeys.add("entryentity.qty127");
        entryEntityFieldKeys.add("entryentity.qty128");
        entryEntityFieldKeys.add("entryentity.qty129");
        entryEntityFieldKeys.add("entryentity.qty130");
        entryEntityFieldKeys.add("entryentity.qty131");
        entryEntityFieldKeys.add("entryentity.qty132");
        entryEntityFieldKeys.add("entryentity.qty133");
        entryEntityFieldKeys.add("entryentity.qty134");
        entryEntityFieldKeys.add("entryentity.qty135");
        entryEntityFieldKeys.add("entryentity.qty136");
        entryEntityFieldKeys.add("entryentity.qty137");
        entryEntityFieldKeys.add("entryentity.qty138");
        entryEntityFieldKeys.add("entryentity.qty139");
        entryEntityFieldKeys.add("entryentity.qty140");
        entryEntityFieldKeys.add("entryentity.qty141");
        entryEntityFieldKeys.add("entryentity.qty142");
        entryEntityFieldKeys.add("entryentity.qty143");
        entryEntityFieldKeys.add("entryentity.qty144");
        entryEntityFieldKeys.add("entryentity.qty145");
        entryEntityFieldKeys.add("entryentity.qty146");
        entryEntityFieldKeys.add("entryentity.qty147");
        entryEntityFieldKeys.add("entryentity.qty148");
        entryEntityFieldKeys.add("entryentity.qty149");
        entryEntityFieldKeys.add("entryentity.qty150");
        return entryEntityFieldKeys;
    }

    /**
     * The three columns every dateentity row carries, the same ones createNewDate copies.
     */
    public static List<String> getDateEntityFieldKeys() {
        List<String> dateEntityFieldKeys = new LinkedList<>();
        dateEntityFieldKeys.add("dateentity.fieldkey");
        dateEntityFieldKeys.add("dateentity.targetdate");
        dateEntityFieldKeys.add("dateentity.deliverycolumn");
        return dateEntityFieldKeys;
    }

    /**
     * <p>
     * 功能描述: 获取计划范围
     * </p><br/>
     *
     * @param orgid 组织ID
     * @param materialid 物料ID
     * @return {@link java.util.List< java.lang.Long> } 计划范围列表<br/>
     */
    public static List<Long> getPlanScopeIds(long orgid, long materialid) {
        // Plan scopes come from enabled, status C material plan scope entries that are in use for
        // this material and org. The org's default scope is appended after them, so the list may
        // hold the same id twice when the default also appears as an entry.
        List<Long> result = new LinkedList<>();
        QFilter filter = new QFilter("material", "=", materialid);
        filter.and("createorg", "=", orgid);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("entrymatplanscop.start_useing", "=", "1");
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("FCPlanDataHelper:getPlanScopeIds",
                "msplan_matplanscop",
                "entrymatplanscop.planscope",
                new QFilter[]{filter}, null)){
            if(dataSet != null){
                for (Row row : dataSet) {
                    result.add(row.getLong("entrymatplanscop.planscope"));
                }
            }
        }
        // A missing default scope adds nothing, so the list may be empty.
        Long defaultPlanScopeId = getDefaultPlanScopeId(orgid);
        if(defaultPlanScopeId != null){
            result.add(defaultPlanScopeId);
        }
        return result;
    }

    /**
     * 批量获取多个组织和物料组合的计划范围信息
     *
     * @param orgMaterialPairs 组织-物料组合Map（key: 组织ID, value: 物料ID集合）
     * @return 组织-物料组合对应的计划范围ID集合Map（key: "orgId_materialId", value: 计划范围ID集合）
     */
    public static Map<String, Set<Long>> getPlanScopeIdsMap(Map<Long, Set<Long>> orgMaterialPairs) {
        // The result maps "orgId_materialId" to plan scope ids. A null or empty input returns an
        // empty map without querying.
        Map<String, Set<Long>> result = new HashMap<>(16);
        if (orgMaterialPairs == null || orgMaterialPairs.isEmpty()) {
            return result;
        }

        Set<Long> allOrgIds = orgMaterialPairs.keySet();
        Set<Long> allMaterialIds = new HashSet<>();
        for (Set<Long> mats : orgMaterialPairs.values()) {
            allMaterialIds.addAll(mats);
        }

        // 1. 批量查询物料计划范围关联表
        QFilter matFilter = new QFilter("material", "in", new ArrayList<>(allMaterialIds));
        // The query crosses all orgs with all materials, so it can return pairs that were not
        // asked for. Example: input {1: [10], 2: [20]} may return a row for org 1 with material
        // 20, which the check below drops.
        matFilter.and("createorg", "in", new ArrayList<>(allOrgIds));
        matFilter.and("enable", "=", "1");
        matFilter.and("status", "=", "C");
        matFilter.and("entrymatplanscop.start_useing", "=", "1");

        try(DataSet dataSet = QueryServiceHelper.queryDataSet("FCPlanDataHelper:getPlanScopeIdsMap",
                "msplan_matplanscop",
                "material,createorg,entrymatplanscop.planscope",
                new QFilter[]{matFilter}, null)){
            if (dataSet != null) {
                for (Row row : dataSet) {
                    long orgId = row.getLong("createorg");
                    long matId = row.getLong("material");
                    long planScopeId = row.getLong("entrymatplanscop.planscope");

                    Set<Long> mats = orgMaterialPairs.get(orgId);
                    if (mats != null && mats.contains(matId)) {
                        String key = orgId + "_" + matId;
                        // Keys look like 1_10. Using a set drops repeated scope ids for the same
                        // pair.
                        result.computeIfAbsent(key, k -> new HashSet<>()).add(planScopeId);
                    }
                }
            }
        }

        // 2. 批量查询默认计划范围
        QFilter defaultFilter = new QFilter("createorg", "in", new ArrayList<>(allOrgIds));
        defaultFilter.and("enable", "=", "1");
        defaultFilter.and("status", "=", "C");
        defaultFilter.and("type", "=", "A");

        DynamicObject[] defaultScopes = BusinessDataServiceHelper.load("msplan_planscope",
                "id,createorg",
                new QFilter[]{defaultFilter});

        Map<Long, Long> orgDefaultMap = new HashMap<>(16);
        if (defaultScopes != null) {
            for (DynamicObject scope : defaultScopes) {
                // If an org has several default scopes, the last one loaded wins here, while
                // batchGetDefaultPlanScopeId keeps the first.
                long orgId = scope.getLong("createorg.id");
                orgDefaultMap.put(orgId, scope.getLong("id"));
            }
        }

        // Every requested pair whose org has a default gets that default added, so a pair without
        // a material-specific scope still appears. A pair whose org has no default and no matching
        // entry stays out of the map.
        for (Map.Entry<Long, Set<Long>> entry : orgMaterialPairs.entrySet()) {
            long orgId = entry.getKey();
            Long defaultId = orgDefaultMap.get(orgId);
            if (defaultId == null) {
                continue;
            }
            for (long matId : entry.getValue()) {
                String key = orgId + "_" + matId;
                result.computeIfAbsent(key, k -> new HashSet<>()).add(defaultId);
            }
        }

        return result;
    }

    /**
     * <p>
     * 功能描述: 获取默认计划范围
     * </p><br/>
     *
     * @param orgid 组织ID
     * @return {@link Long} 默认计划范围ID<br/>
     */
    public static Long getDefaultPlanScopeId(long orgid){
        // A default scope is one of type A that is enabled and in status C for the org. Null is
        // returned when none exists.
        QFilter filter = new QFilter("createorg", "=", orgid);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("type", "=", "A");
        DynamicObject planscope = QueryServiceHelper.queryOne("msplan_planscope",
                "id", new QFilter[]{filter});
        if(planscope != null){
            return planscope.getLong("id");
        }
        return null;
    }

    /**
     * 批量获取组织的默认计划范围ID
     *
     * @param orgIds 组织ID集合
     * @return 组织ID到默认计划范围ID的映射
     */
    public static Map<Long, Long> batchGetDefaultPlanScopeId(Set<Long> orgIds) {
        // The capacity is sized before the null check, so a null set uses 16. A null or empty set
        // returns an empty map without querying.
        Map<Long, Long> result = new HashMap<>(orgIds == null ? 16 : orgIds.size() * 2);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }

        QFilter filterOrg = new QFilter("createorg", "in", orgIds);
        filterOrg.and("enable", "=", "1");
        filterOrg.and("status", "=", "C");
        filterOrg.and("type", "=", "A");

        DynamicObjectCollection planscopes = QueryServiceHelper.query(
                "msplan_planscope",
                "id,createorg",
                new QFilter[]{filterOrg}
        );

        if (planscopes != null) {
            for (DynamicObject planscope : planscopes) {
                // putIfAbsent keeps the first default scope returned for each org and ignores any
                // later ones.
                Long orgId = planscope.getLong("createorg");
                // 使用putIfAbsent确保每个组织只保留第一个默认计划范围
                result.putIfAbsent(orgId, planscope.getLong("id"));
            }
        }

        return result;
    }

    /**
     * 加载默认的配置号
     *
     * @param materialId
     * @return
     */
    public static DynamicObject loadDefaultConfigNo(long materialId) {
        // Looks up, through the cache, the configured code for the material that is enabled, in
        // status C and flagged default. The caller must handle a null result.
        QFilter matFilter = new QFilter("material", "=", materialId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter isDefault = new QFilter("isdefault", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode", new QFilter[]{matFilter, status, enable, isDefault});
    }

    public static void setMaterialDefaultConfig(IFormView view) {
    }

    /**
     * 获取物料的原料替换时间信息
     * @param materialId
     * @return
     *          索引0：新物料最早预发布时间
     *          索引1：新物料 所对应的 原物料集合
     *          索引2：最早预停产时间
     *          索引3：原物料 所对应的 新物料集合
     */
    public static Object[] getMaterialChangeInfo(Long materialId) {
        // Wraps the batch form for a single material. A material without change records yields
        // four nulls, so callers can index the array without a null check.
        List<Long> materialIds = new ArrayList<>(16);
        materialIds.add(materialId);
        Object[] values = getMaterialChangeInfo(materialIds).get(materialId);
        return values == null ? new Object[]{null, null, null, null} : values;
    }

    /**
     * 获取多个物料的原料替换时间信息
     *
     * @param materialIds 物料ID集合
     * @return 物料ID与其替换时间信息的映射
     */
    public static Map<Long, Object[]> getMaterialChangeInfo(List<Long> materialIds) {
        // Each array holds, by index: 0 the earliest prereleasedate and 2 the earliest
        // predelistdate over records where the material is the new one, 1 the list of old
        // materials, and 3 the list of new materials where the material is the old one.
        Map<Long, Object[]> result = new HashMap<>(16);

        // 查询新物料为当前物料的记录
        QFilter isNewQFilter = new QFilter("newmaterial", "in", materialIds);
        QFilter commonQFilter = new QFilter("enable", "=", "1");
        commonQFilter.and("status", "=", "C");

        DynamicObject[] oldProductColl = BusinessDataServiceHelper.load("mds_productchange",
                "newmaterial,prereleasedate,oldmaterial,predelistdate",
                new QFilter[]{isNewQFilter, commonQFilter});

        if (oldProductColl != null) {
            for (DynamicObject oldProduct : oldProductColl) {
                Long newmaterial = oldProduct.getLong("newmaterial.id");
                // A material can gain an entry from either query, so its array may fill slots 0 to
                // 2, slot 3, or all four.
                Object[] item = result.computeIfAbsent(newmaterial, k -> new Object[4]);

                DynamicObject oldmaterial = oldProduct.getDynamicObject("oldmaterial");
                Date curprereleasedate = oldProduct.getDate("prereleasedate");
                Date curpredelistdate = oldProduct.getDate("predelistdate");

                // 更新最早预发布时间
                Date prereleasedate = (Date) item[0];
                // Keeps the earliest date seen: an empty slot takes the first record's date, and
                // later records replace it only with an earlier one.
                if (prereleasedate == null || prereleasedate.compareTo(curprereleasedate) > 0) {
                    item[0] = curprereleasedate;
                }

                // 添加原物料
                List<DynamicObject> oldMaterialList = (List<DynamicObject>) item[1];
                if (oldMaterialList == null) {
                    oldMaterialList = new ArrayList<>();
                    item[1] = oldMaterialList;
                }
                // Old materials are appended once per record, so two records naming the same old
                // material list it twice.
                oldMaterialList.add(oldmaterial);

                // 更新最早预停产时间
                Date predelistdate = (Date) item[2];
                if (predelistdate == null || predelistdate.compareTo(curpredelistdate) > 0) {
                    item[2] = curpredelistdate;
                }
            }
        }

        // 查询原物料为当前物料的记录
        QFilter isOldQFilter = new QFilter("oldmaterial", "in", materialIds);
        // commonQFilter is reused from the first query, so both queries read only enabled records
        // in status C.
        DynamicObject[] newProductColl = BusinessDataServiceHelper.load("mds_productchange",
                "newmaterial,oldmaterial",
                new QFilter[]{isOldQFilter, commonQFilter});

        if (newProductColl != null) {
            for (DynamicObject newProduct : newProductColl) {
                Long thismaterial = newProduct.getLong("oldmaterial.id");
                Object[] item = result.computeIfAbsent(thismaterial, k -> new Object[4]);

                DynamicObject newmaterial = newProduct.getDynamicObject("newmaterial");

                // 添加新物料
                List<DynamicObject> newMaterialList = (List<DynamicObject>) item[3];
                if (newMaterialList == null) {
                    newMaterialList = new ArrayList<>();
                    item[3] = newMaterialList;
                }
                // New materials are collected under the old material's id, filling slot 3 of the
                // same array that the first query may have started.
                newMaterialList.add(newmaterial);
            }
        }

        return result;
    }

}
