/*
 * Persists the evaluation records built on an evaluation-object page, reading every input as a
 * Base64-serialized variable of an OperateOption. saveEvalRecord walks each area instance and
 * finds the page's record for it. It either merges that record into the stored one or saves it as
 * a new one, through an HRBaseServiceHelper bound to that area type's record entity. In cross
 * evaluation, norm-indicator and plus-minus areas go instead to mergeSplitAndSave, which splits
 * the record by indicator task and recomputes scores per task. For joint tasks,
 * cloneCoTaskAreaRecord appends host-task copies to the same collection before it is saved. Custom
 * areas then have their temporary attachments bound to the saved ids, and the rollback marks of
 * the merged tasks are reset last.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * <p>
 * EvalObjPage页面 持久化 计算数据
 * </p>
 */
public class EvalObjDataPersisterHelper {
    private static final String PREFIX_IND = "ind";
    /**
     * The operation option every method reads its serialized inputs from; saveEvalRecord reads it
     * through getOption while the other methods read the field directly, so setOption changes what
     * all of them see.
     */
    private OperateOption option;

    /**
     * The option must already carry the page variables (areaEntities, areaInstances, areaConfMap,
     * selectedTask, flowrutask and others) before saveEvalRecord is called.
     */
    public EvalObjDataPersisterHelper(OperateOption option) {
        this.option = option;
    }

    /**
     * 保存评价记录
     */
    public void saveEvalRecord() {
        // 评价记录
        OperateOption option = this.getOption();
        // The four inputs nest one inside the next: if areaEntities, areaInstances, areaConfMap or
        // selectedTask is empty, the method returns without saving anything and without resetting
        // rollback marks.
        String areaEntitiesStr = option.getVariableValue("areaEntities");
        if (HRStringUtils.isNotEmpty(areaEntitiesStr)) {
            // One cloner is reused for every area record and entry cloned during this call.
            CloneUtils cloneUtils = new CloneUtils(false, true);

            @SuppressWarnings("unchecked")
            Map<Long, DynamicObject> areaEvalRecordMap = (Map<Long, DynamicObject>)SerializationUtils.deSerializeFromBase64(areaEntitiesStr);

            // 领域(实例)
            String areaInstancesStr = option.getVariableValue("areaInstances");
            if (HRStringUtils.isNotEmpty(areaInstancesStr)) {
                @SuppressWarnings("unchecked")
                List<DynamicObject> areaInsList = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(areaInstancesStr);

                // 领域配置
                String areaConfMapStr = option.getVariableValue("areaConfMap");
                // areaConfMap must be non-empty for the save to proceed at all.
                if (HRStringUtils.isNotEmpty(areaConfMapStr)) {
                    @SuppressWarnings("unchecked")
                    Map<Long, DynamicObject> areaConfMap =
                        (Map<Long, DynamicObject>)SerializationUtils.deSerializeFromBase64(areaConfMapStr);

                    // 任务
                    String selectedTaskStr = option.getVariableValue("selectedTask");
                    // Parsed before the selectedTask check, so the flowrutask variable must hold a
                    // numeric id whenever areaConfMap is set; Long.parseLong throws
                    // NumberFormatException otherwise.
                    Long taskId = Long.parseLong(option.getVariableValue("flowrutask"));
                    if (HRStringUtils.isNotEmpty(selectedTaskStr)) {
                        Map<String, Object> selectedTaskMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(selectedTaskStr);

                        // 是否支持交叉评价
                        boolean isCrossEvaluate = (boolean)selectedTaskMap.get("iscrossevaluate");

                        // 是否联合任务
                        boolean isCoTask = (boolean)selectedTaskMap.get("iscotask");

                        // 读取操作状态
                        String operateStatus = option.getVariableValue("operateStatus");

                        // 遍历: 领域
                        for (DynamicObject areaIns : areaInsList) {
                            // 领域配置ID
                            Long areaConfId = areaIns.getLong("areaconf");
                            // 领域类别ID
                            Long areaRegId = areaIns.getLong("areareg.id");
                            // 领域ID
                            Long areaInsId = areaIns.getLong("areains");

                            // 评价记录
                            DynamicObject areaRecord = areaEvalRecordMap.get(areaConfId);
                            // 体系域，去掉系统录入指标的评价记录
                            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) && areaRecord != null) {
                                // Only the norm-indicator area drops entries whose indicator is
                                // evaluated by system input, so those values are never written by
                                // this save.
                                DynamicObjectCollection entryEntity = areaRecord.getDynamicObjectCollection("entryentity");
                                for (int i = 0; i < entryEntity.size(); i++) {
                                    // 指标评价记录
                                    DynamicObject evalRecord = entryEntity.get(i);
                                    DynamicObject indicator = evalRecord.getDynamicObject("indicator");
                                    String evalMode = indicator.getString("evalmode");
                                    if (EvalModeEnum.SYS_INPUT.getCode().equals(evalMode)) {
                                        // Decrementing after removal re-checks the slot the next
                                        // entry shifted into; with entries [A (system input), B],
                                        // A is removed at i = 0, i becomes -1, the loop increments
                                        // back to 0 and checks B.
                                        entryEntity.remove(i);
                                        i--;
                                    }
                                }
                            }

                            // 评价记录(实例)
                            String areaRecordEntity =
                                AreaConfEnum.get(areaRegId).getAreaRecordEntity();
                            // The record entity is chosen by area type through AreaConfEnum, so
                            // each area is loaded and saved against its own entity.
                            HRBaseServiceHelper service = new HRBaseServiceHelper(areaRecordEntity);

                            // 当前领域下的评价记录，默认每个领域下一条记录
                            DynamicObjectCollection areaRecordCollection = new DynamicObjectCollection();
                            if (areaRecord != null) {
                                // Each merged task map carries a hosttask id and, for joint tasks,
                                // a coTaskId.
                                List<Map<String, Object>> tasks = (List<Map<String, Object>>)selectedTaskMap.get("mergedTasks");
                                List<Long> taskIds;
                                if (isCoTask) {
                                    taskIds = tasks.stream().map(taskMap -> (Long)taskMap.get("coTaskId"))
                                        .collect(Collectors.toList());
                                } else {
                                    taskIds = tasks.stream().map(taskMap -> (Long)taskMap.get("hosttask"))
                                        .collect(Collectors.toList());
                                }

                                // 过滤
                                QFilter filter = new QFilter("flowrutask.id", "=", taskId);
                                if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)// 常规指标领域
                                    || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)// 加减项领域
                                    || AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId))// 独立指标
                                {
                                    filter.and(new QFilter("area.id", "=", areaInsId));
                                } else if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) // 定性指标
                                {
                                    filter.and(new QFilter("areaconf", "=", areaConfId));
                                }

                                Object[] result;
                                // 交叉评价下的常规指标领域、加减项领域
                                if (isCrossEvaluate && (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)
                                    || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId))) {
                                    // 合并评价及关联对象的评价记录后，生成总分记录
                                    result = mergeSplitAndSave(option, areaRegId, areaRecord, isCoTask);
                                } else {
                                    DynamicObject existAreaRecord = service.loadDynamicObject(new QFilter[]{filter});
                                    // With no stored record, an add-new operation clears anything
                                    // matching the filter and saves a clone of the page record; in
                                    // any other status the page record object itself is saved.
                                    if (HRObjectUtils.isEmpty(existAreaRecord)) {
                                        if (HRStringUtils.equals(operateStatus, OperationStatus.ADDNEW.name())) {
                                            service.deleteByFilter(new QFilter[]{filter});
                                            // 此种克隆方式，OneToMany字段则需要更新 id(service.save(areaRecordCollection)) 以保存
                                            DynamicObject newAreaRecord = (DynamicObject)cloneUtils.clone(areaRecord);
                                            areaRecordCollection.add(newAreaRecord);
                                        } else {
                                            areaRecordCollection.add(areaRecord);
                                        }
                                    } else {
                                        // For these three types the stored record is kept and only
                                        // its entry collection is rebuilt from clones of the page
                                        // entries, so the stored header keeps its id and other
                                        // fields.
                                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)// 常规指标领域
                                            || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)// 加减项领域
                                            || AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId))// 独立指标
                                        {
                                            // 更新OneToMany字段，否则跟新不过来
                                            DynamicObjectCollection oldEntries =
                                                existAreaRecord.getDynamicObjectCollection("entryentity");
                                            oldEntries.clear();

                                            // 整理实体(整理后的评价记录)
                                            DynamicObjectCollection newEntries = areaRecord.getDynamicObjectCollection("entryentity");
                                            for (int i = 0; i < newEntries.size(); i++) {
                                                DynamicObject clonedEntry = (DynamicObject)cloneUtils.clone(newEntries.get(i));
                                                oldEntries.add(clonedEntry);
                                            }

                                            // 常规指标领域
                                            if (!AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                                                // Attach areas skip this step, so their stored ssr
                                                // and ssrec are left unchanged.
                                                existAreaRecord.set("ssr", areaRecord.getBigDecimal("ssr"));
                                                existAreaRecord.set("ssrec", areaRecord.getBigDecimal("ssrec"));
                                            }
                                            areaRecordCollection.add(existAreaRecord);
                                        } else {
                                            // For other types, such as custom areas, every
                                            // property except id is copied from the page record,
                                            // so the stored primary key survives while all other
                                            // values are overwritten.
                                            DataEntityPropertyCollection properties = areaRecord.getDataEntityType().getProperties();
                                            for (IDataEntityProperty prop : properties) {
                                                String field = prop.getName();
                                                if (!HRStringUtils.equals("id", field)) {
                                                    existAreaRecord.set(field, areaRecord.get(field));
                                                }
                                            }
                                            areaRecordCollection.add(existAreaRecord);
                                        }
                                    }

                                    // For joint tasks the first element, the record prepared just
                                    // above, is the template for the host-task copies that
                                    // cloneCoTaskAreaRecord appends to the same collection.
                                    if (isCoTask) {
                                        List<Long> coTaskIds =
                                            tasks.stream().map(taskMap -> (Long)taskMap.get("coTaskId")).collect(Collectors.toList());
                                        taskIds.addAll(coTaskIds);
                                        DynamicObject originalAreaRecord = areaRecordCollection.get(0);
                                        cloneCoTaskAreaRecord(areaRegId, areaConfId, originalAreaRecord, areaRecordCollection);
                                    }
                                    // The returned objects are the saved records; the custom-area
                                    // step below reads their ids.
                                    result = service.save(areaRecordCollection);
                                }

                                // 如果为定制的评价领域(自定义页面的评价领域，需要将附件和本地数据关联起来)
                                if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId) && result != null) {
                                    // The map is keyed by area configuration id as a string,
                                    // matching the areaConfId + "" lookup below.
                                    String customPageIdMapStr = option.getVariableValue("custom_page_id_map", "");
                                    if (HRStringUtils.isNotEmpty(customPageIdMapStr)) {
                                        // Attachment saving runs in its own new transaction; any
                                        // exception marks it for rollback and is rethrown, and the
                                        // handle is always closed in finally.
                                        TXHandle txHandle = TX.requiresNew();
                                        try {
                                            for (Object res : result) {
                                                @SuppressWarnings("unchecked")
                                                Map<String, String> customPageIdMap =
                                                    (Map<String, String>)SerializationUtils.deSerializeFromBase64(customPageIdMapStr);
                                                String customPageId = customPageIdMap.get(areaConfId + "");

                                                // 将临时附件真正保存
                                                Map<String, Object> attachmentField = new HashMap<>(16);
                                                attachmentField.put("PageId", customPageId);
                                                attachmentField.put("formId", "epa_objcustomareains");
                                                attachmentField.put("BillNo", "");
                                                attachmentField.put("PkId", ((DynamicObject)res).getLong("id"));
                                                attachmentField.put("appId", "epa");
                                                AttachmentFieldServiceHelper
                                                    .saveTempAttachments(SerializationUtils.toJsonString(attachmentField));
                                            }
                                        } catch (Exception ex) {
                                            txHandle.markRollback();
                                            throw ex;
                                        } finally {
                                            txHandle.close();
                                        }
                                    }
                                }

                            }
                        }

                        // 批量重置任务的打回标记
                        List<Map<String, Object>> tasks = (List<Map<String, Object>>)selectedTaskMap.get("mergedTasks");
                        List<Long> taskIdList = new ArrayList<Long>(10);

                        for (Map<String, Object> taskMap : tasks) {
                            taskIdList.add((Long)taskMap.get("hosttask"));
                            // 联合评价
                            if (isCoTask) {
                                taskIdList.add((Long)taskMap.get("coTaskId"));
                            }
                        }
                        // Only called when at least one id was collected; an empty mergedTasks
                        // list skips the reset.
                        if (!taskIdList.isEmpty()) {
                            ActEvalObjDetailApplicationService actEvalObjDetailApplicationService =
                                new ActEvalObjDetailApplicationService();
                            actEvalObjDetailApplicationService.resetRollBackedMark(taskIdList);
                        }
                    }
                }
            }
        }
    }

    /**
     * 联合评价，并带分拆的总评价，保存数据
     * @param areaRegId
     * @param areaConfId
     * @param originalAreaRecord
     * @param areaRecordCollection
     */
    public void cloneCoTaskAreaRecord(Long areaRegId, Long areaConfId, DynamicObject originalAreaRecord,
        DynamicObjectCollection areaRecordCollection) {
        CloneUtils cloneUtils = new CloneUtils(false, true);
        // 任务
        String selectedTaskStr = option.getVariableValue("selectedTask");
        // Reads the selected task again from the option; with no selectedTask or no merged tasks,
        // nothing is appended.
        if (HRStringUtils.isNotEmpty(selectedTaskStr)) {
            Map<String, Object> selectedTaskMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(selectedTaskStr);
            List<Map<String, Object>> tasks = (List<Map<String, Object>>)selectedTaskMap.get("mergedTasks");
            if (tasks != null && !tasks.isEmpty()) {
                List<Long> hostTaskIds =
                    tasks.stream().map(taskMap -> (Long)taskMap.get("hosttask")).collect(Collectors.toList());
                // Host tasks are loaded in one query and keyed by id; on duplicate ids the later
                // one wins, and a merged task whose host is not found is skipped.
                DynamicObject[] hostTasks = new FlowRuTaskEntityService().queryTaskByPks(hostTaskIds);
                Map<Long, DynamicObject> hostTaskMap =
                    Arrays.stream(hostTasks).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
                if (!hostTaskMap.isEmpty()) {
                    // 评价记录(实例)
                    String areaRecordEntity = AreaConfEnum.get(areaRegId).getAreaRecordEntity();
                    HRBaseServiceHelper service = new HRBaseServiceHelper(areaRecordEntity);
                    for (Map<String, Object> taskMap : tasks) {
                        Long hostTaskId = (Long)taskMap.get("hosttask");
                        DynamicObject hostTask = hostTaskMap.get(hostTaskId);
                        if (hostTask != null) {
                            // 过滤
                            QFilter filter = new QFilter("flowrutask.id", "=", hostTask.getLong("id"));
                            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)// 常规指标领域
                                || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)// 加减项领域
                                || AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId))// 独立指标
                            {
                                // The area instance comes from the template record, so every host
                                // copy refers to the same area as the original.
                                Long areaInsId = originalAreaRecord.getLong("area.id");
                                filter.and(new QFilter("area.id", "=", areaInsId));
                            } else if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) // 定性指标
                            {
                                // mergeSplitAndSave passes null here; without a configuration id,
                                // custom-area records would match on the host task alone.
                                if (areaConfId != null) {
                                    filter.and(new QFilter("areaconf", "=", areaConfId));
                                }
                            }
                            // The delete runs immediately, while the new copies are saved later by
                            // the caller's service.save.
                            service.deleteByFilter(new QFilter[]{filter});

                            // 当前领域下的评价记录，默认每个领域下一条记录
                            // 此种克隆方式，OneToMany字段则需要更新 id(service.save(areaRecordCollection)) 以保存
                            DynamicObject hostAreaRecord = (DynamicObject)cloneUtils.clone(originalAreaRecord);
                            // The copy is always re-pointed to the host task, even for sum and
                            // custom areas.
                            hostAreaRecord.set("flowrutask", hostTask);
                            // 总分领域、定制领域不更新任务相关字段
                            if (!AssessRuleConstants.SUM_AREA_PK.equals(areaRegId)
                                && !AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                                // Other area types also take node, role, process, user and time
                                // fields from the host task, on the header and on every entry.
                                setTaskRelatedAndCommonFields(hostAreaRecord, hostTask);
                                // 更新指标评价记录下的task
                                DynamicObjectCollection entry = hostAreaRecord.getDynamicObjectCollection("entryentity");
                                for (DynamicObject hostEvalRecord : entry) {
                                    setEntryTaskRelatedAndCommonFields(hostEvalRecord, hostTask);
                                }
                            }

                            // Appended to the caller's collection; this method saves nothing
                            // itself.
                            areaRecordCollection.add(hostAreaRecord);
                        }
                    }
                }
            }
        }
    }

    /**
     * 合并评价及关联对象的评价记录后，生成总分记录
     * @param option
     * @param areaRegId
     * @param areaRecord
     * @param isCoTask
     * @return
     */
    public Object[] mergeSplitAndSave(OperateOption option, Long areaRegId, DynamicObject areaRecord, Boolean isCoTask) {
        // Returns null when the record is null, has no entries, or the selected task map is empty;
        // otherwise it returns the saved objects.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        Object[] result = null;
        if (areaRecord != null) {
            // ssr and ssrec are recomputed for each task group below; the weighted ways scale the
            // page's own area score, pageSsr.
            BigDecimal ssr = areaRecord.getBigDecimal("ssr");
            BigDecimal pageSsr = ssr;
            BigDecimal ssrec = areaRecord.getBigDecimal("ssrec");// (细分后)折算后得分
            Long areaInsId = areaRecord.getLong("area.id");
            // 评价记录分录
            DynamicObjectCollection evalRecords = areaRecord.getDynamicObjectCollection("entryentity");
            if (evalRecords != null && !evalRecords.isEmpty()) {
                // 领域记录配置
                String areaRecordEntity = AreaConfEnum.get(areaRegId).getAreaRecordEntity();
                // 评价记录(实例)
                HRBaseServiceHelper service = new HRBaseServiceHelper(areaRecordEntity);
                // 任务
                String selectedTaskStr = option.getVariableValue("selectedTask");
                Map<String, Object> selectedTaskMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(selectedTaskStr);
                if (selectedTaskMap != null && !selectedTaskMap.isEmpty()) {
                    // 领域配置
                    AreaConfEnum areaConfEnum = AreaConfEnum.get(areaRegId);

                    // mergedTaskIds lists every task whose entries may appear in this record; the
                    // tasks are keyed by id, and a later duplicate wins.
                    List<Long> flowRuTaskIds = (List<Long>)selectedTaskMap.get("mergedTaskIds");
                    DynamicObject[] tasks = this.queryTasks(flowRuTaskIds);
                    Map<Long, DynamicObject> taskMap =
                        Arrays.stream(tasks).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
                    List<Long> flowRuRoleIds =
                        Arrays.stream(tasks).map(task -> task.getLong("flowrurole.id")).collect(Collectors.toList());
                    DynamicObject[] roleTasks = this.queryTasksByRole(flowRuRoleIds);
                    // Each role's task weight is one over the number of its tasks in the four
                    // listed statuses, to six decimals; a role with 3 such tasks gets 1/3 =
                    // 0.333333.
                    Map<Long, BigDecimal> taskWeightMap = Arrays.stream(roleTasks)
                        .collect(Collectors.groupingBy(x -> x.getLong("flowrurole.id"),
                            Collectors.collectingAndThen(Collectors.counting(),
                                count -> BigDecimal.ONE.divide(BigDecimal.valueOf(count), 6, BigDecimal.ROUND_HALF_UP))));
                    // Entries are split by the task each indicator was evaluated under, so one
                    // area record is produced per task.
                    Map<Long, List<DynamicObject>> evalGroupRecords =
                        evalRecords.stream().collect(Collectors.groupingBy(obj -> obj.getLong("indflowrutask.id")));

                    // Node and role weights come from the page record and are read as percentages
                    // below, so both must be non-null.
                    BigDecimal nodeWeight = areaRecord.getBigDecimal("flowrunode.nodeweight");
                    BigDecimal roleWeight = areaRecord.getBigDecimal("flowrurole.roleweight");

                    String scoreCalcWay = option.getVariableValue("scorecalcway");
                    option.getVariableValue("scaletype");
                    DynamicObjectCollection areaRecordCollection = new DynamicObjectCollection();
                    for (Map.Entry<Long, List<DynamicObject>> evalGroupRecord : evalGroupRecords.entrySet()) {
                        Long taskId = evalGroupRecord.getKey();
                        List<DynamicObject> evalRecordList = evalGroupRecord.getValue();
                        BigDecimal item_ssr = BigDecimal.ZERO;
                        BigDecimal item_weight = BigDecimal.ZERO;
                        DynamicObjectCollection entrys = new DynamicObjectCollection();
                        DynamicObject taskFlowObj = taskMap.get(taskId);
                        // Under the weighted calculation ways the norm area sums indicator
                        // weights; otherwise each entry's soe score is summed, with null counted
                        // as zero.
                        for (DynamicObject evalRecord : evalRecordList) {
                            // 常规指标领域
                            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
                                    || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                                    BigDecimal weight = evalRecord.getBigDecimal("indicator.weight");
                                    item_weight = item_weight.add(weight == null ? BigDecimal.ZERO : weight);
                                } else {
                                    item_ssr = item_ssr
                                        .add(evalRecord.getBigDecimal("soe") == null ? BigDecimal.ZERO : evalRecord.getBigDecimal("soe"));
                                }
                            } else {
                                item_ssr = item_ssr
                                    .add(evalRecord.getBigDecimal("soe") == null ? BigDecimal.ZERO : evalRecord.getBigDecimal("soe"));
                            }

                            // 评价记录(分摊)
                            // 此种克隆方式，OneToMany字段则需要更新 id(service.save(areaRecordCollection)) 以保存
                            DynamicObject newEvalRecord = (DynamicObject)cloneUtils.clone(evalRecord);
                            // 设定别导航属性
                            if (areaConfEnum != null) {
                                // Each entry is cloned, points its areaconfentity at the area
                                // configuration entity when the area type is known, and then gets
                                // the group's task fields.
                                newEvalRecord.set("areaconfentity", areaConfEnum.getAreaConfEntity());
                            }
                            // 更新指标评价(细分后)-任务
                            setEntryTaskRelatedAndCommonFields(newEvalRecord, taskFlowObj);
                            entrys.add(newEvalRecord);
                        }
                        // The group's task must be among the loaded merged tasks, since its role
                        // selects the task weight used below.
                        Long flowRuRoleId = taskFlowObj.getLong("flowrurole.id");
                        // 角色评分，对体系指标，按指标权重合计，不按指标分值合计
                        if (!AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) ||
                                !ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) &&
                                        !ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                            // Non-norm areas, and norm areas not using a weighted way, take the
                            // group's summed soe as the group score.
                            ssr = item_ssr;
                        } else {
                            // Weighted ways scale the page's ssr by the group's weight sum as a
                            // percentage; ssr 90 with weights 30 + 10 gives 90 × 40 / 100 = 36,
                            // and a null ssr falls back to the summed soe, which is zero here.
                            ssr = pageSsr == null ? item_ssr : pageSsr.multiply(item_weight).divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
                        }

                        //ssrec=（角色任务占用率*被评节点占比）*（被评流程角色评价占比）*ssr
                        BigDecimal taskWeight = taskWeightMap.get(flowRuRoleId);
                        // With task weight 0.25, node weight 80, role weight 50 and ssr 90, this
                        // gives 0.25 × 0.8 × 0.5 × 90 = 9.
                        ssrec = taskWeight.multiply(nodeWeight.divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP))
                            .multiply(roleWeight.divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP)).multiply(ssr);
                        // Looks up the stored record of this task in this area.
                        QFilter filter = new QFilter("flowrutask", "=", taskFlowObj.getLong("id"));
                        filter.and(new QFilter("area", "=", areaInsId));
                        DynamicObject existAreaRecord = service.loadDynamicObject(new QFilter[]{filter});
                        DynamicObject originalAreaRecord = null;
                        // With no stored record, the page record is cloned, pointed at the group's
                        // task and given only that group's entries and scores.
                        if (HRObjectUtils.isEmpty(existAreaRecord)) {
                            service.deleteByFilter(new QFilter[]{filter});
                            // 此种克隆方式，OneToMany字段则需要更新 id(service.save(areaRecordCollection)) 以保存
                            DynamicObject newAreaRecord = (DynamicObject)cloneUtils.clone(areaRecord);
                            // 更新总记(细分后)-任务
                            setTaskRelatedAndCommonFields(newAreaRecord, taskFlowObj);
                            newAreaRecord.set("ssr", ssr);
                            newAreaRecord.set("ssrec", ssrec);
                            // 评价记录分录，替换成当前任务的
                            newAreaRecord.set("entryentity", entrys);

                            originalAreaRecord = newAreaRecord;
                            areaRecordCollection.add(newAreaRecord);
                        } else {
                            // 更新OneToMany字段，否则跟新不过来
                            DynamicObjectCollection oldEntries = existAreaRecord.getDynamicObjectCollection("entryentity");
                            // For a stored record the entry list is cleared and refilled with
                            // clones of the page entries whose indicator task matches this group.
                            oldEntries.clear();

                            // 整理实体(整理后的评价记录)，只取当前任务的分录
                            DynamicObjectCollection entryEntity = areaRecord.getDynamicObjectCollection("entryentity");
                            List<DynamicObject> newEntries = entryEntity.stream()
                                    .filter(obj -> obj.getLong("indflowrutask.id") == taskId).collect(Collectors.toList());
                            for (int i = 0; i < newEntries.size(); i++) {
                                DynamicObject clonedEntry = (DynamicObject)cloneUtils.clone(newEntries.get(i));
                                oldEntries.add(clonedEntry);
                            }

                            // The group's scores and task fields are set on the stored record, and
                            // entryentity is then replaced by the group's prepared entries, which
                            // carry the task fields.
                            existAreaRecord.set("ssr", ssr);
                            existAreaRecord.set("ssrec", ssrec);

                            // 更新总记(细分后)-任务
                            setTaskRelatedAndCommonFields(existAreaRecord, taskFlowObj);
                            existAreaRecord.set("entryentity", entrys);

                            originalAreaRecord = existAreaRecord;
                            areaRecordCollection.add(existAreaRecord);
                        }

                        // For joint tasks each per-task record also gets host-task copies, all
                        // appended to the same collection.
                        if (isCoTask) {
                            cloneCoTaskAreaRecord(areaRegId, null, originalAreaRecord, areaRecordCollection);
                        }
                    }

                    // All per-task records and copies are saved in one call.
                    result = service.save(areaRecordCollection);
                }
            }
        }
        return result;
    }

    /**
     * 填充默认字段值
     * @param newEvalRecord
     * @param taskFlowObj
     */
    private void setEntryTaskRelatedAndCommonFields(DynamicObject newEvalRecord, DynamicObject taskFlowObj) {
        // Stamps an entry with the task and its node, role and process, plus the current user and
        // time; creator and create time are overwritten too, so a reused entry looks newly
        // created.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        newEvalRecord.set("indflowrutask", taskFlowObj);
        newEvalRecord.set("indflowrunode", taskFlowObj.getDynamicObject("flowrunode"));
        newEvalRecord.set("indflowrurole", taskFlowObj.getDynamicObject("flowrurole"));
        newEvalRecord.set("indflowruproc", taskFlowObj.getDynamicObject("flowruproc"));
        newEvalRecord.set("indcreator", userId);
        newEvalRecord.set("indcreatetime", now);
        newEvalRecord.set("indmodifier", userId);
        newEvalRecord.set("indmodifytime", now);
    }

    /**
     * 填充默认字段值
     * @param newAreaRecord
     * @param taskFlowObj
     */
    private void setTaskRelatedAndCommonFields(DynamicObject newAreaRecord, DynamicObject taskFlowObj) {
        // Does the same for the area record header, using the field names without the ind prefix.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        newAreaRecord.set("flowrutask", taskFlowObj);
        newAreaRecord.set("flowrunode", taskFlowObj.getDynamicObject("flowrunode"));
        newAreaRecord.set("flowrurole", taskFlowObj.getDynamicObject("flowrurole"));
        newAreaRecord.set("flowruproc", taskFlowObj.getDynamicObject("flowruproc"));
        newAreaRecord.set("creator", userId);
        newAreaRecord.set("createtime", now);
        newAreaRecord.set("modifier", userId);
        newAreaRecord.set("modifytime", now);
    }

    /**
     * Thin wrapper that mergeSplitAndSave uses to load the merged tasks by id.
     */
    public DynamicObject[] queryTasks(List<Long> flowRuTaskIds) {
        return new FlowRuTaskEntityService().queryTaskByPks(flowRuTaskIds);
    }

    public DynamicObject[] queryTasksByRole(List<Long> flowRuRoleIds) {
        // Only tasks in waiting, processing, processed or returned status count toward a role's
        // task weight; tasks in any other status are left out of the count.
        QFilter qFilter = new QFilter("flowrurole", "in", flowRuRoleIds).and("taskstatus", "in",
            Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), // 待评
                FlowRuTaskStatusEnum.PROCESSING.getCode(), // 评价中
                FlowRuTaskStatusEnum.PROCESSED.getCode(), // 已评完
                FlowRuTaskStatusEnum.RETURNED.getCode() // 已打回
            ));
        return new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Returns the option that saveEvalRecord reads its inputs from.
     */
    public OperateOption getOption() {
        return option;
    }

    /**
     * Replacing the option changes the inputs of every later call on this helper.
     */
    public void setOption(OperateOption option) {
        this.option = option;
    }
}
