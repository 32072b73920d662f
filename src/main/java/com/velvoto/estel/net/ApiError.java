/*
 * Holds a reply's code, message and typed data. parse fills all three from one JSON object, and
 * subclasses override parseData to build T.
 */
package com.velvoto.estel.net;

import com.alibaba.fastjson.JSONObject;

/**
 * A reply envelope {"code":0,"msg":"","data":{...}}; parseData turns the data object into T.
 */
public class ApiError<T> {
    private int code;
    private String msg;
    private T data;

    public T parseData(JSONObject dataObject) {
        // The base returns null, so a plain ApiError keeps data null.
        return null;
    }

    public void parse(JSONObject jsonObject) {
        // getIntValue yields 0 when code is absent, so a missing code reads the same as code 0.
        code = jsonObject.getIntValue("code");
        msg = jsonObject.getString("msg");
        JSONObject dataObject = jsonObject.getJSONObject("data");
        // A missing data object skips parseData and leaves data at its earlier value.
        if (dataObject != null) {
            data = parseData(dataObject);
        }
    }

    public void parseResponse(JSONObject jsonObject) {
        parse(jsonObject);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public static <T> ApiError<T> fromMessage(String msg) {
        // Only msg is set; code stays 0 and data stays null.
        ApiError<T> error = new ApiError<T>();
        error.setMsg(msg);
        return error;
    }
}
