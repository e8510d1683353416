/*
 * Runs one save outside the tests. It stores two role-1 flow tasks and builds a plain page for
 * task 11 with two areas: a norm area holding a manual and a system-input indicator, and a custom
 * area with content and a custom page id. It saves the page through EvalObjDataPersisterHelper. It
 * then prints every stored norm and custom record with its task, scores, indicators and any
 * attachment page bound to it, followed by each flow task's rollback mark.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * The start: does the evaluation-object page's part (which the platform runs and this project does not
 * hold), saves the page's evaluation through EvalObjDataPersisterHelper and prints what the stand-ins'
 * tables then hold. Run with: mvn -q test-compile exec:java
 */
public final class SaveEvalRecordExample {
    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1001L);
        DynamicObject task = EvalPage.storeTask(11, 1, FlowRuTaskStatusEnum.PROCESSING.getCode());
        // Task 12 shares role 1 but is never merged into the page.
        EvalPage.storeTask(12, 1, FlowRuTaskStatusEnum.WAITING.getCode());

        EvalPage page = new EvalPage(task, false, false);
        page.merge(11L, null);
        DynamicObject norm = page.area(AssessRuleConstants.NORM_INDCTR_AREA_PK, 21, 31, "85");
        // An ssrec preset on the page record, so the printout shows what the save does with a
        // given value.
        norm.set("ssrec", new BigDecimal("42.5"));
        EvalPage.entry(norm, 41, "1", "60", "85");
        // System input, which a new save is expected to leave out of the stored record.
        EvalPage.entry(norm, 42, EvalModeEnum.SYS_INPUT.getCode(), "40", "100");
        page.area(AssessRuleConstants.CUSTOM_AREA_PK, 23, 33, null).set("content", "well done");
        // Binds the attachments of page custompage-23 to the record of the custom area with
        // configuration 23.
        page.customPageIds.put("23", "custompage-23");

        OperateOption option = page.option();
        new EvalObjDataPersisterHelper(option).saveEvalRecord();

        for (Long areaRegId : List.of(AssessRuleConstants.NORM_INDCTR_AREA_PK, AssessRuleConstants.CUSTOM_AREA_PK)) {
            for (DynamicObject record : EvalPage.stored(areaRegId)) {
                List<Long> indicators = record.getDynamicObjectCollection("entryentity").stream()
                    .map(entry -> entry.getLong("indicator")).collect(Collectors.toList());
                System.out.printf("%s %d: task %d, ssr %s, ssrec %s, indicators %s%n", AreaConfEnum.get(areaRegId).getAreaRecordEntity(),
                    record.getLong("id"), record.getLong("flowrutask"), record.get("ssr"), record.get("ssrec"), indicators);
                // The binding is looked up under the custom record entity for records of both
                // areas; a null page id prints nothing.
                String pageId = AttachmentFieldServiceHelper.getBoundPageId("epa", "epa_objcustomareains", record.getLong("id"));
                if (pageId != null) {
                    System.out.printf("  attachments of %s bound to record %d%n", pageId, record.getLong("id"));
                }
            }
        }
        // Prints both tasks, although only task 11 was merged into the page.
        for (DynamicObject flowTask : EvalPage.storedTasks()) {
            System.out.printf("flow task %d: rollback mark %s%n", flowTask.getLong("id"), flowTask.get("isrollbacked"));
        }
    }
}
