package com.lanvatix.wmrestlib.entity;

/**
 * One parameter of a call. paramType is one of "PayloadParam", "QueryParam", "PathParam",
 * "FilePath" and "HeaderParam".
 */
public class RequestParam {
    private String paramName;
    private String paramValue;
    private String paramType;

    public RequestParam(String paramName, String paramValue, String paramType) {
        this.paramName = paramName;
        this.paramValue = paramValue;
        this.paramType = paramType;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getParamType() {
        return paramType;
    }
}
