/*
 * Stand-in for the platform's attachment service: saveTempAttachments binds the temporary
 * attachments that a page uploaded under its PageId to a saved record (PkId of form formId, app
 * appId); getBoundPageId reads that binding back.
 */
package kd.bos.servicehelper.attachment;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class AttachmentFieldServiceHelper {
    private static final Map<String, String> BOUND_PAGE_IDS = new HashMap<>();

    public static void saveTempAttachments(String json) {
        Map<?, ?> field;
        try {
            field = new ObjectMapper().readValue(json, Map.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
        BOUND_PAGE_IDS.put(field.get("appId") + "/" + field.get("formId") + "/" + field.get("PkId"), (String)field.get("PageId"));
    }

    /** The page whose temporary attachments now belong to the record, or null. */
    public static String getBoundPageId(String appId, String formId, long pkId) {
        return BOUND_PAGE_IDS.get(appId + "/" + formId + "/" + pkId);
    }
}
