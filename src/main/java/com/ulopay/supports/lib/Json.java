/*
 * Static helpers around one shared Jackson ObjectMapper: they convert objects to trees, parse
 * text, bind trees to classes and write trees back to text. Any exception thrown while parsing,
 * binding or writing is rethrown wrapped in a RuntimeException, so callers need no throws clause.
 */
package com.ulopay.supports.lib;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Json {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static JsonNode toJson(Object data) {
        return mapper.valueToTree(data);
    }

    public static JsonNode parse(String src) {
        try {
            return mapper.readTree(src);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T fromJson(JsonNode json, Class<T> cls) {
        try {
            return mapper.treeToValue(json, cls);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String stringify(JsonNode json) {
        try {
            return mapper.writeValueAsString(json);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
