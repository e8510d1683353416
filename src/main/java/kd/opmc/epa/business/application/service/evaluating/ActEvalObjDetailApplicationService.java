/*
 * Clears the rollback mark of a batch of flow tasks. It loads them by id through
 * FlowRuTaskEntityService, sets isrollbacked to false on each one and writes them all back in a
 * single save.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * <p>
 * 评价对象明细 应用服务
 * </p>
 */
public class ActEvalObjDetailApplicationService {
    /**
     * 批量重置任务的打回标记
     * @param taskIds
     */
    public void resetRollBackedMark(List<Long> taskIds) {
        FlowRuTaskEntityService service = new FlowRuTaskEntityService();
        DynamicObjectCollection tasks = new DynamicObjectCollection();
        // The array from queryTaskByPks is copied into a collection because save takes a
        // collection.
        tasks.addAll(Arrays.asList(service.queryTaskByPks(taskIds)));
        for (DynamicObject task : tasks) {
            task.set("isrollbacked", false);
        }
        service.save(tasks);
    }
}
