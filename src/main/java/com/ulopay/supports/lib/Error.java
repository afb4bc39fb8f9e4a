/*
 * Immutable error value holding a numeric code, a message and optional JSON detail, which is null
 * when built with two arguments. equals is not overridden, so comparisons with OK and
 * EXPECTATION_FAILED match by identity.
 */
package com.ulopay.supports.lib;

import com.fasterxml.jackson.databind.JsonNode;

public class Error {

    public static final Error OK = new Error(200, "OK");
    public static final Error EXPECTATION_FAILED = new Error(417, "EXPECTATION FAILED");

    public final int code;
    public final String message;
    public final JsonNode errors;

    public Error(int code, String message) {
        this(code, message, null);
    }

    public Error(int code, String message, JsonNode errors) {
        this.code = code;
        this.message = message;
        this.errors = errors;
    }
}
