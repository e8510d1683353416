/*
 * Builds an evaluation page in memory for EvalObjDataPersisterHelper. Flow tasks go straight into
 * the flow task table, while area instances, area configurations and per-area records collect in
 * the page's maps. option() serializes those, together with the task id, operate status and score
 * way, into the OperateOption variables the helper reads. A caller stores tasks, builds a page for
 * one of them, records merged tasks with merge, adds areas and entries, calls save, then reads the
 * tables back through stored and storedTasks. clearTables empties those tables.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * The evaluation-object page's part, for the tests and the example: the page's data as
 * DynamicObjects, serialized into the OperateOption that EvalObjDataPersisterHelper reads.
 */
final class EvalPage {
    /**
     * The properties each kind of object may hold; DynamicObject.set rejects any other name with
     * IllegalArgumentException.
     */
    static final DynamicObjectType REF = new DynamicObjectType("id");
    static final DynamicObjectType NODE = new DynamicObjectType("id", "nodeweight");
    static final DynamicObjectType ROLE = new DynamicObjectType("id", "roleweight");
    static final DynamicObjectType TASK =
        new DynamicObjectType("id", "flowrunode", "flowrurole", "flowruproc", "taskstatus", "isrollbacked");
    static final DynamicObjectType INDICATOR = new DynamicObjectType("id", "evalmode", "weight");
    static final DynamicObjectType ENTRY = new DynamicObjectType("id", "indicator", "soe", "areaconfentity", "indflowrutask",
        "indflowrunode", "indflowrurole", "indflowruproc", "indcreator", "indcreatetime", "indmodifier", "indmodifytime");
    static final DynamicObjectType RECORD = new DynamicObjectType("id", "flowrutask", "flowrunode", "flowrurole", "flowruproc",
        "area", "areaconf", "ssr", "ssrec", "content", "creator", "createtime", "modifier", "modifytime", "entryentity");
    /**
     * An area instance row: areaconf and areains hold plain ids, while areareg is a reference
     * whose id is the area category.
     */
    static final DynamicObjectType AREA_INS = new DynamicObjectType("areaconf", "areareg", "areains");

    final DynamicObject task;
    /**
     * The page's record for each area, keyed by area configuration id.
     */
    final Map<Long, DynamicObject> areaEntities = new HashMap<>();
    /**
     * Area instances in the order area() added them.
     */
    final List<DynamicObject> areaInstances = new ArrayList<>();
    final Map<Long, DynamicObject> areaConfMap = new HashMap<>();
    final Map<String, Object> selectedTask = new HashMap<>();
    final Map<String, String> customPageIds = new HashMap<>();
    /**
     * ADDNEW by default; tests set "EDIT" to take the edit path.
     */
    String operateStatus = OperationStatus.ADDNEW.name();
    /**
     * Matches no ScoreCalcWayEnum code; tests set WEIGHT's code to change it.
     */
    String scoreCalcWay = "0";

    /** The page of the signed-in user's flow task. */
    EvalPage(DynamicObject task, boolean crossEvaluate, boolean coTask) {
        this.task = task;
        // The helper reads these from the serialized selectedTask map; merge appends to the two
        // lists created here.
        selectedTask.put("iscrossevaluate", crossEvaluate);
        selectedTask.put("iscotask", coTask);
        selectedTask.put("mergedTasks", new ArrayList<Map<String, Object>>());
        selectedTask.put("mergedTaskIds", new ArrayList<Long>());
    }

    static DynamicObject object(DynamicObjectType type, Object... namesAndValues) {
        DynamicObject obj = new DynamicObject(type);
        // Arguments alternate name and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a name outside the type throws IllegalArgumentException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String)namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    /** Puts a flow task, rollback mark set, into the flow task table: node weight 80, role weight 50. */
    static DynamicObject storeTask(long id, long roleId, String status) {
        // Every stored task has node 1 and process 1. Only the role id varies, and every role
        // carries weight 50.
        DynamicObject task = object(TASK, "id", id, "flowrunode", object(NODE, "id", 1L, "nodeweight", new BigDecimal("80")),
            "flowrurole", object(ROLE, "id", roleId, "roleweight", new BigDecimal("50")), "flowruproc", object(REF, "id", 1L),
            "taskstatus", status, "isrollbacked", true);
        DynamicObjectCollection tasks = new DynamicObjectCollection();
        tasks.add(task);
        // Saved at once, so the helper's queries by id and by role can find the task.
        new FlowRuTaskEntityService().save(tasks);
        return task;
    }

    @SuppressWarnings("unchecked")
    void merge(Long hostTask, Long coTaskId) {
        Map<String, Object> merged = new HashMap<>();
        // merge(12L, 11L) adds 11 to mergedTaskIds, while merge(11L, null) adds the host, 11.
        merged.put("hosttask", hostTask);
        merged.put("coTaskId", coTaskId);
        ((List<Map<String, Object>>)selectedTask.get("mergedTasks")).add(merged);
        ((List<Long>)selectedTask.get("mergedTaskIds")).add(coTaskId == null ? hostTask : coTaskId);
    }

    /** An area instance with its configuration and the page's record for it, under this page's task. */
    DynamicObject area(Long areaRegId, long areaConfId, long areaInsId, String ssr) {
        // Each call adds an instance, but a second area with the same configuration id replaces
        // the earlier record in areaEntities.
        areaInstances.add(object(AREA_INS, "areaconf", areaConfId, "areareg", object(REF, "id", areaRegId), "areains", areaInsId));
        areaConfMap.put(areaConfId, object(REF, "id", areaConfId));
        // The record copies node, role and process from the page's task. A null ssr, as given for
        // custom areas, leaves the score unset rather than zero.
        DynamicObject record = object(RECORD, "flowrutask", task, "flowrunode", task.get("flowrunode"), "flowrurole",
            task.get("flowrurole"), "flowruproc", task.get("flowruproc"), "area", object(REF, "id", areaInsId), "areaconf",
            areaConfId, "ssr", ssr == null ? null : new BigDecimal(ssr));
        areaEntities.put(areaConfId, record);
        return record;
    }

    /** An indicator's entry of the record, evaluated under the record's task. */
    static DynamicObject entry(DynamicObject record, long indicatorId, String evalMode, String weight, String soe) {
        // Weight and soe may be null. indflowrutask starts as the record's task, and a test may
        // point it at another task for cross evaluation.
        DynamicObject entry = object(ENTRY, "indicator", object(INDICATOR, "id", indicatorId, "evalmode", evalMode, "weight",
            weight == null ? null : new BigDecimal(weight)), "soe", soe == null ? null : new BigDecimal(soe), "indflowrutask",
            record.get("flowrutask"));
        // getDynamicObjectCollection creates the entry collection on first use, and entries keep
        // the order they were added in.
        record.getDynamicObjectCollection("entryentity").add(entry);
        return entry;
    }

    OperateOption option() {
        // Serializes the page as it is now; changes made after this call do not reach an option
        // already built.
        OperateOption option = OperateOption.create();
        option.setVariableValue("areaEntities", SerializationUtils.serializeToBase64(areaEntities));
        option.setVariableValue("areaInstances", SerializationUtils.serializeToBase64(areaInstances));
        option.setVariableValue("areaConfMap", SerializationUtils.serializeToBase64(areaConfMap));
        option.setVariableValue("selectedTask", SerializationUtils.serializeToBase64(selectedTask));
        // The task id as a decimal string, for example "11".
        option.setVariableValue("flowrutask", String.valueOf(task.getLong("id")));
        option.setVariableValue("operateStatus", operateStatus);
        option.setVariableValue("scorecalcway", scoreCalcWay);
        // Left unset when there are no custom page ids.
        if (!customPageIds.isEmpty()) {
            option.setVariableValue("custom_page_id_map", SerializationUtils.serializeToBase64(customPageIds));
        }
        return option;
    }

    void save() {
        // Builds a fresh option on every call, so a page can be changed and saved again.
        new EvalObjDataPersisterHelper(option()).saveEvalRecord();
    }

    /** What the stand-in table of that area type holds. */
    static DynamicObject[] stored(Long areaRegId) {
        // All records of that category's record entity. An unknown category id makes
        // AreaConfEnum.get return null, and this line then throws NullPointerException.
        return new HRBaseServiceHelper(AreaConfEnum.get(areaRegId).getAreaRecordEntity()).loadDynamicObjectArray(new QFilter[0]);
    }

    static DynamicObject[] storedTasks() {
        return new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[0]);
    }

    static void clearTables() {
        for (AreaConfEnum area : AreaConfEnum.values()) {
            // Clears each area category's record entity, then the flow tasks.
            new HRBaseServiceHelper(area.getAreaRecordEntity()).deleteByFilter(new QFilter[0]);
        }
        new FlowRuTaskEntityService().deleteByFilter(new QFilter[0]);
    }
}
