/*
 * JSON envelope for replies to platform requests, serialized by Gson.
 */
package com.pritania.onenet.studio.mqtt;

public class Reply<T> {
    public String id;
    public int code;
    public String msg;
    public T data;
}
