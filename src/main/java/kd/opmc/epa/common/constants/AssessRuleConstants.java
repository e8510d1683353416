package kd.opmc.epa.common.constants;

/**
 * <p>
 * 评价规则常量
 * </p>
 */
public interface AssessRuleConstants {
    /** 领域类别: 常规指标领域 */
    Long NORM_INDCTR_AREA_PK = 1010L;
    /** 领域类别: 加减项领域 */
    Long PLUS_MINUS_AREA_PK = 1020L;
    /** 领域类别: 独立指标领域 */
    Long ATTACH_AREA_PK = 1030L;
    /** 领域类别: 定制领域 */
    Long CUSTOM_AREA_PK = 1040L;
    /** 领域类别: 总分领域 */
    Long SUM_AREA_PK = 1050L;
}
