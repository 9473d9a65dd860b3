package net;

import org.json.JSONObject;

/**
 * One server reply: the HTTP status code and the JSON body (an empty object when the body was
 * empty).
 */
public final class ApiResponse {
    public final int code;
    public final JSONObject body;

    public ApiResponse(int code, JSONObject body) {
        this.code = code;
        this.body = body;
    }
}
