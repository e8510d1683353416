/*
 * Pairs each area category id in AssessRuleConstants with two entities: the one that stores that
 * area's evaluation records and the one that holds its configuration. Callers resolve a category
 * id with get, then read either entity name.
 */
package kd.opmc.epa.common.enums.assessrule;

import java.util.Arrays;

import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * <p>
 * 领域类别: 评价记录实体、领域配置实体
 * </p>
 */
public enum AreaConfEnum {
    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_objnormareains", "epa_normareaconf"),
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_objplusminusareains", "epa_plusminusareaconf"),
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_objattachareains", "epa_attachareaconf"),
    CUSTOM_AREA(AssessRuleConstants.CUSTOM_AREA_PK, "epa_objcustomareains", "epa_customareaconf"),
    SUM_AREA(AssessRuleConstants.SUM_AREA_PK, "epa_objsumareains", "epa_sumareaconf");

    private final Long areaRegId;
    private final String areaRecordEntity;
    private final String areaConfEntity;

    AreaConfEnum(Long areaRegId, String areaRecordEntity, String areaConfEntity) {
        this.areaRegId = areaRegId;
        this.areaRecordEntity = areaRecordEntity;
        this.areaConfEntity = areaConfEntity;
    }

    /** The area type of this 领域类别 id, null for an unknown id. */
    public static AreaConfEnum get(Long areaRegId) {
        // A linear scan that calls equals on each constant's id, so a null or unknown id gives
        // null, which callers must check before reading an entity name.
        return Arrays.stream(values()).filter(area -> area.areaRegId.equals(areaRegId)).findFirst().orElse(null);
    }

    /** 评价记录实体 */
    public String getAreaRecordEntity() {
        return areaRecordEntity;
    }

    /** 领域配置实体 */
    public String getAreaConfEntity() {
        return areaConfEntity;
    }
}
