/*
 * Stand-in for the workflow module's flow task statuses: the ones this project counts.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuTaskStatusEnum {
    WAITING("A"), PROCESSING("B"), PROCESSED("C"), RETURNED("D");

    private final String code;

    FlowRuTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
