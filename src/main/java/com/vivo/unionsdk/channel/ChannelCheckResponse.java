/*
 * Holds the parsed reply of the channel check request: a status code, a message and an allow flag,
 * filled through setters by the requester's parser and read back by its listener, with success
 * meaning a status code of exactly 200.
 */
package com.vivo.unionsdk.channel;

import com.vivo.unionsdk.network.LoadResult;

public class ChannelCheckResponse extends LoadResult {
    /**
     * 接口状态码
     * 200 代表成功
     */
    private int statusCode;
    /**
     * 描述信息
     */
    private String message;
    /**
     * 是否允许
     */
    private boolean allowed;

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getMessage() {
        return message;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isSuccess() {
        return statusCode == 200;
    }
}
