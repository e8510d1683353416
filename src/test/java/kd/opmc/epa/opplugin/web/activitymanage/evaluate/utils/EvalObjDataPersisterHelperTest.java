/*
 * Exercises EvalObjDataPersisterHelper.saveEvalRecord end to end. Each test builds an evaluation
 * page with EvalPage and saves it through the OperateOption variables the helper reads. It then
 * loads the area record tables and the flow task table to check what was written. The cases cover
 * new and edited pages, which header fields each area category keeps from an already stored
 * record, splitting a cross-evaluation record per indicator task, copying a co-task's record to
 * its host, binding custom-area attachments and resetting rollback marks. The tables outlive each
 * test, so signIn empties them first.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils;

import static kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils.EvalPage.entry;
import static kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils.EvalPage.storeTask;
import static kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils.EvalPage.stored;
import static kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils.EvalPage.storedTasks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

class EvalObjDataPersisterHelperTest {
    private static final Long NORM = AssessRuleConstants.NORM_INDCTR_AREA_PK;
    private static final Long ATTACH = AssessRuleConstants.ATTACH_AREA_PK;
    private static final Long CUSTOM = AssessRuleConstants.CUSTOM_AREA_PK;
    private static final Long SUM = AssessRuleConstants.SUM_AREA_PK;
    private static final String SYS_INPUT = EvalModeEnum.SYS_INPUT.getCode();
    /**
     * Any evaluation mode code other than the system-input one; entries with it are kept when a
     * new record is saved.
     */
    private static final String MANUAL = "1";
    /**
     * Most tasks here are stored as waiting, one of the statuses queryTasksByRole counts.
     */
    private static final String WAITING = FlowRuTaskStatusEnum.WAITING.getCode();

    @BeforeEach
    void signIn() {
        // Empties every area record table and the flow task table, so ids and counts from an
        // earlier test do not leak in.
        EvalPage.clearTables();
        // Gives the request a signed-in user before any save runs.
        RequestContext.get().setCurrUserId(9L);
    }

    /** A page of the task that merges only itself. */
    private static EvalPage page(DynamicObject task) {
        // Neither cross evaluation nor co-task; merging the task as its own host with no co-task
        // puts its own id in mergedTaskIds.
        EvalPage page = new EvalPage(task, false, false);
        page.merge(task.getLong("id"), null);
        return page;
    }

    private static List<Long> ids(List<DynamicObject> objects, String property) {
        return objects.stream().map(obj -> obj.getLong(property)).collect(Collectors.toList());
    }

    private static List<Long> indicators(DynamicObject record) {
        return ids(record.getDynamicObjectCollection("entryentity"), "indicator");
    }

    private static DynamicObject ofTask(DynamicObject[] records, long taskId) {
        // If no record belongs to the task, orElseThrow throws NoSuchElementException and the test
        // fails.
        return Arrays.stream(records).filter(record -> record.getLong("flowrutask") == taskId).findFirst().orElseThrow();
    }

    private static void assertScore(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "20" matches 20.00; the failure message is built only when
        // the assertion fails.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
    }

    /** Saves the area's record (ssr 10, indicator 41), then edits it (ssr 20, indicators 42 and 43); the first stored id. */
    private static long saveThenEdit(Long areaRegId) {
        // Task 11 (role 1) is saved under the default ADDNEW status, which stores a new record for
        // the area.
        EvalPage first = page(storeTask(11, 1, WAITING));
        entry(first.area(areaRegId, 21, 31, "10"), 41, MANUAL, null, "10");
        first.save();
        // This is the id the first save produced; the edit must keep it for areas that reuse the
        // stored record.
        long storedId = stored(areaRegId)[0].getLong("id");
        EvalPage second = page(first.task);
        // The second page edits the same task, so the helper finds the record saved above.
        second.operateStatus = "EDIT";
        DynamicObject record = second.area(areaRegId, 21, 31, "20");
        // Content is set only on the edit, so a test can tell whether the stored header or the
        // page's header was kept.
        record.set("content", "edited");
        entry(record, 42, MANUAL, null, "12");
        entry(record, 43, MANUAL, null, "8");
        second.save();
        return storedId;
    }

    /** Cross evaluation of task 11 (role 1, shared with task 13): page ssr 90, indicator 41 under task 11, 42 and 43 under task 12 (role 2). */
    private static EvalPage crossPage(String soe41) {
        // Task 12 has role 2. Task 13 is never merged but shares role 1 with task 11, and the
        // expected ssrec values depend on that.
        DynamicObject otherTask = storeTask(12, 2, WAITING);
        storeTask(13, 1, WAITING);
        // A cross-evaluation page of task 11 that merges both 11 and 12.
        EvalPage page = new EvalPage(storeTask(11, 1, WAITING), true, false);
        page.merge(11L, null);
        page.merge(12L, null);
        DynamicObject record = page.area(NORM, 21, 31, "90");
        entry(record, 41, MANUAL, "40", soe41);
        // Indicators 42 and 43 are evaluated under task 12, so their weights (30 + 30) and scores
        // (40 + 20) belong to task 12's record.
        entry(record, 42, MANUAL, "30", "40").set("indflowrutask", otherTask);
        entry(record, 43, MANUAL, "30", "20").set("indflowrutask", otherTask);
        return page;
    }

    @Test
    void newNormRecordIsSavedAsCloneWithoutSystemInputEntries() {
        EvalPage page = page(storeTask(11, 1, WAITING));
        DynamicObject record = page.area(NORM, 21, 31, "80");
        // A page id that a new save must not reuse.
        record.set("id", 77L);
        // Both system-input entries are expected to be dropped from the saved copy, leaving only
        // indicator 43.
        entry(record, 41, SYS_INPUT, null, "5");
        entry(record, 42, SYS_INPUT, null, "6");
        entry(record, 43, MANUAL, null, "70");
        page.save();

        DynamicObject[] saved = stored(NORM);
        assertEquals(1, saved.length);
        assertNotEquals(77L, saved[0].getLong("id"));
        assertEquals(11L, saved[0].getLong("flowrutask"));
        assertEquals(List.of(43L), indicators(saved[0]));
    }

    @Test
    void otherStatusSavesThePageRecordItself() {
        EvalPage page = page(storeTask(11, 1, WAITING));
        // EDIT with nothing stored for the task, so the page record is saved as is, keeping its id
        // 77.
        page.operateStatus = "EDIT";
        page.area(SUM, 22, 32, "90").set("id", 77L);
        page.save();

        assertEquals(List.of(77L), ids(Arrays.asList(stored(SUM)), "id"));
    }

    @Test
    void storedNormRecordKeepsItsHeaderAndTakesThePageEntriesAndScore() {
        long storedId = saveThenEdit(NORM);

        DynamicObject[] saved = stored(NORM);
        assertEquals(1, saved.length);
        assertEquals(storedId, saved[0].getLong("id"));
        // ssr 20 comes from the edited page. Content is null because the stored header, which
        // never had content, is the one kept.
        assertScore("20", saved[0].getBigDecimal("ssr"));
        assertNull(saved[0].get("content"));
        assertEquals(List.of(42L, 43L), indicators(saved[0]));
    }

    @Test
    void attachAreaKeepsItsStoredScoreAndCustomAreaItsStoredId() {
        long attachId = saveThenEdit(ATTACH);
        DynamicObject attach = stored(ATTACH)[0];
        assertEquals(attachId, attach.getLong("id"));
        // The attach area keeps the first save's ssr 10 while taking the edit's entries.
        assertScore("10", attach.getBigDecimal("ssr"));
        assertEquals(List.of(42L, 43L), indicators(attach));

        long customId = saveThenEdit(CUSTOM);
        DynamicObject custom = stored(CUSTOM)[0];
        assertEquals(customId, custom.getLong("id"));
        // The custom area takes the edited page record whole, including content and ssr 20, under
        // the stored id.
        assertEquals("edited", custom.get("content"));
        assertScore("20", custom.getBigDecimal("ssr"));
        assertEquals(List.of(42L, 43L), indicators(custom));
    }

    @Test
    void crossEvaluationSplitsANewRecordPerIndicatorTask() {
        // With the default score way "0", each task's ssr is the sum of its entries' soe: 30 for
        // task 11 and 40 + 20 = 60 for task 12.
        crossPage("30").save();

        DynamicObject[] saved = stored(NORM);
        assertEquals(2, saved.length);
        DynamicObject own = ofTask(saved, 11);
        assertEquals(List.of(41L), indicators(own));
        assertScore("30", own.getBigDecimal("ssr"));
        // These ssrec values equal ssr × node weight 80% × role weight 50%, divided by the counted
        // tasks of the role. That gives 30 × 0.8 × 0.5 / 2 = 6 for role 1 (tasks 11 and 13), and
        // 60 × 0.8 × 0.5 = 24 for role 2.
        assertScore("6", own.getBigDecimal("ssrec"));
        DynamicObject other = ofTask(saved, 12);
        assertEquals(List.of(42L, 43L), indicators(other));
        assertScore("60", other.getBigDecimal("ssr"));
        assertScore("24", other.getBigDecimal("ssrec"));
        // The split record takes task 12's role for its header and its entries, and each entry
        // gets the norm area's configuration entity.
        assertEquals(2L, other.getLong("flowrurole"));
        DynamicObject entry = other.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(2L, entry.getLong("indflowrurole"));
        assertEquals(AreaConfEnum.NORM_INDCTR_AREA.getAreaConfEntity(), entry.get("areaconfentity"));
    }

    @Test
    void weightedWayScalesThePageScoreForEachTask() {
        EvalPage page = crossPage("30");
        // These equal the page ssr 90 scaled by each task's summed indicator weights: 90 × 40 /
        // 100 = 36 for task 11 and 90 × 60 / 100 = 54 for task 12.
        page.scoreCalcWay = ScoreCalcWayEnum.WEIGHT.getValue();
        page.save();

        assertScore("36", ofTask(stored(NORM), 11).getBigDecimal("ssr"));
        assertScore("54", ofTask(stored(NORM), 12).getBigDecimal("ssr"));
    }

    @Test
    void crossEvaluationUpdatesTheStoredRecordOfEachTask() {
        crossPage("30").save();
        // Ids of task 11's and task 12's records from the first save.
        List<Long> storedIds = ids(Arrays.asList(stored(NORM)), "id");
        EvalPage edit = crossPage("50");
        edit.operateStatus = "EDIT";
        // The edit must update those two records rather than add new ones. Task 11's ssr becomes
        // the new soe 50, and ssrec becomes 50 × 0.8 × 0.5 / 2 = 10.
        edit.save();

        DynamicObject[] saved = stored(NORM);
        assertEquals(storedIds, ids(Arrays.asList(saved), "id"));
        DynamicObject own = ofTask(saved, 11);
        assertEquals(List.of(41L), indicators(own));
        assertScore("50", own.getBigDecimal("ssr"));
        assertScore("10", own.getBigDecimal("ssrec"));
    }

    @Test
    void coTaskRecordIsCopiedToTheHostTaskInPlaceOfItsOldRecord() {
        // Host task 12 (role 2) already has a norm record with ssr 1, which the co-task save must
        // replace.
        DynamicObject host = storeTask(12, 2, WAITING);
        EvalPage old = page(host);
        old.area(NORM, 21, 31, "1");
        old.save();

        // A co-task page of task 11, merged into host task 12.
        EvalPage page = new EvalPage(storeTask(11, 1, WAITING), false, true);
        page.merge(12L, 11L);
        entry(page.area(NORM, 21, 31, "80"), 41, MANUAL, null, "80");
        page.area(SUM, 22, 32, "90");
        page.save();

        DynamicObject[] norm = stored(NORM);
        // Two norm records, not three: task 11's own record and the copy for task 12, which
        // replaces the old one.
        assertEquals(2, norm.length);
        DynamicObject normCopy = ofTask(norm, 12);
        // The norm copy takes the host's role 2, and its entries get indflowrutask 12, while the
        // sum copy below keeps task 11's role 1.
        assertEquals(2L, normCopy.getLong("flowrurole"));
        assertScore("80", normCopy.getBigDecimal("ssr"));
        assertEquals(List.of(12L), ids(normCopy.getDynamicObjectCollection("entryentity"), "indflowrutask"));
        assertEquals(List.of(41L), indicators(ofTask(norm, 11)));
        DynamicObject sumCopy = ofTask(stored(SUM), 12);
        assertEquals(1L, sumCopy.getLong("flowrurole"));
    }

    @Test
    void customAreaAttachmentsAreBoundToTheSavedRecord() {
        EvalPage page = page(storeTask(11, 1, WAITING));
        page.area(CUSTOM, 23, 33, null);
        // Keyed by the area configuration id as a string; the value is the page whose attachments
        // are bound to the saved record.
        page.customPageIds.put("23", "page-23");
        page.save();

        long savedId = stored(CUSTOM)[0].getLong("id");
        assertEquals("page-23", AttachmentFieldServiceHelper.getBoundPageId("epa", "epa_objcustomareains", savedId));
    }

    @Test
    void failedAttachmentBindingIsRethrownBeforeAnyMarkIsReset() {
        EvalPage page = page(storeTask(11, 1, WAITING));
        page.area(CUSTOM, 23, 33, null);
        OperateOption option = page.option();
        // Replaces the map with a serialized String, so reading it as a map throws
        // ClassCastException.
        option.setVariableValue("custom_page_id_map", SerializationUtils.serializeToBase64("not a map"));

        assertThrows(ClassCastException.class, () -> new EvalObjDataPersisterHelper(option).saveEvalRecord());
        // Task 11's mark, set when the task was stored, is still true after the throw.
        assertEquals(true, storedTasks()[0].get("isrollbacked"));
    }

    @Test
    void rollbackMarksOfHostAndCoTasksAreReset() {
        // Task 13 has the host's role but is never merged, so its mark must stay set.
        storeTask(12, 2, WAITING);
        storeTask(13, 2, WAITING);
        EvalPage page = new EvalPage(storeTask(11, 1, WAITING), false, true);
        page.merge(12L, 11L);
        page.area(SUM, 22, 32, "90");
        page.save();

        Map<Long, Object> marks =
            Arrays.stream(storedTasks()).collect(Collectors.toMap(task -> task.getLong("id"), task -> task.get("isrollbacked")));
        assertEquals(Map.of(11L, false, 12L, false, 13L, true), marks);
    }

    @Test
    void tasksAreQueriedByIdAndByRoleInTheCountedStatusesOnly() {
        storeTask(11, 1, WAITING);
        storeTask(12, 1, FlowRuTaskStatusEnum.PROCESSING.getCode());
        storeTask(13, 1, FlowRuTaskStatusEnum.PROCESSED.getCode());
        storeTask(14, 1, FlowRuTaskStatusEnum.RETURNED.getCode());
        storeTask(15, 1, "Z");
        storeTask(16, 2, WAITING);
        EvalObjDataPersisterHelper helper = new EvalObjDataPersisterHelper(OperateOption.create());

        // queryTasks returns the tasks with the given ids, whatever their role.
        assertEquals(List.of(11L, 16L), ids(Arrays.asList(helper.queryTasks(List.of(11L, 16L))), "id"));
        // For role 1, the waiting, processing, processed and returned tasks come back, but not
        // task 15 with status "Z" nor task 16 with role 2.
        assertEquals(List.of(11L, 12L, 13L, 14L), ids(Arrays.asList(helper.queryTasksByRole(List.of(1L))), "id"));
    }

    @Test
    void emptyPageVariableSavesNothingAndResetsNoMark() {
        // Each variable in turn is overwritten with an empty string after option() has serialized
        // the others normally.
        for (String name : List.of("areaEntities", "areaInstances", "areaConfMap", "selectedTask")) {
            EvalPage page = page(storeTask(11, 1, WAITING));
            page.area(SUM, 22, 32, "90");
            OperateOption option = page.option();
            option.setVariableValue(name, "");
            // An empty variable makes saveEvalRecord return without throwing and without saving.
            new EvalObjDataPersisterHelper(option).saveEvalRecord();

            assertEquals(0, stored(SUM).length, name);
            assertEquals(true, storedTasks()[0].get("isrollbacked"), name);
        }
    }
}
