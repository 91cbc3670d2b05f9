package com.lordeza.im.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON utils<br/>
 *
 */
public class JsonUtils {
    /**
     * ERROR MESSAGE
     */
    private static final String FIND_ERROR = "出现异常:";
    /**
     * One mapper is shared by every call; it is configured on each read call rather than once
     * here.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Convert JSON string to java collection
     * @param json  json string
     * @param collection  collection class
     * @param clazz  element class
     * @param <T>
     * @return java collection
     */
    public static <T> List<T> convertCollection(String json,Class<? extends Collection<?>> collection, Class<T> clazz) {
        try {
            // Unknown JSON properties are skipped instead of failing the read, so extra fields in
            // the input are tolerated.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            CollectionType javaType = mapper.getTypeFactory().constructCollectionType(collection, clazz);
            return mapper.readValue(json, javaType);
        } catch (Exception e) {
            log.error(FIND_ERROR + e.getMessage(), e);
        }
        // Any parse error is logged and null returned, so callers cannot tell bad input apart from
        // the JSON literal null.
        return null;
    }

    /**
     * Convert JSON string to java object
     * @param json   json string
     * @param clazz  java class
     * @param <T>
     * @return java object
     */
    public static <T> T convertObject(String json, Class<T> clazz) {
        try {
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(json, clazz);
        } catch (Exception e) {
            log.error(FIND_ERROR + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Convert java object to JSON string
     * @param object   java bean object
     * @return JSON string
     */
    public static String convertObject(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            log.error(FIND_ERROR + e.getMessage(), e);
        }
        // Serialization errors are likewise logged and yield null instead of an exception.
        return null;
    }
}
