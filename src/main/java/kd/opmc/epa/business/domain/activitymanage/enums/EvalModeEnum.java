/*
 * Indicator evaluation modes with their stored codes; system input, code "2", is the only mode
 * defined.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * <p>
 * 指标评价方式
 * </p>
 */
public enum EvalModeEnum {
    /** 系统录入 */
    SYS_INPUT("2");

    private final String code;

    EvalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
