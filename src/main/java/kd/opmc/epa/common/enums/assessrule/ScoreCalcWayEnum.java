/*
 * Ways of computing an area's score, each keyed by a string code; any other code matches neither
 * constant.
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * <p>
 * 领域得分计算方式
 * </p>
 */
public enum ScoreCalcWayEnum {
    /** 按权重 */
    WEIGHT("1"),
    /** 按平均权重 */
    AVG_WEIGHT("2");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
