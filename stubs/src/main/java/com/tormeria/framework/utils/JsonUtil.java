// Stand-in for the maker's framework class com.tormeria.framework.utils.JsonUtil, which no registry serves.
package com.tormeria.framework.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON helper: serializes an object with Jackson; null when it cannot be serialized.
 */
public class JsonUtil {

    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String convertObject(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            log.error("出现异常:" + e.getMessage(), e);
        }
        return null;
    }
}
