/*
 * Stand-in for the workflow module's flow task service: the flow tasks' table.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowRuTaskEntityService extends HRBaseServiceHelper {
    public FlowRuTaskEntityService() {
        super("pbs_flowrutask");
    }

    public DynamicObject[] queryTaskByPks(List<Long> pks) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pks)});
    }
}
