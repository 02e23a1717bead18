package com.vivo.unionsdk.network;

/**
 * What a parser makes of a server answer: a status code, a message and the parsed data.
 */
public class LoadResult {
    /**
     * Fields keep their defaults, 0 and null, unless the parser sets them.
     */
    private int statusCode;
    private String message;
    /**
     * Callers cast this to whatever type their parser puts in.
     */
    private Object data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
