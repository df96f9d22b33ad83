/*
 * JSON envelope that Gson serializes for device uploads to the platform.
 */
package com.pritania.onenet.studio.mqtt;

public class Message<T> {
    public String id;
    public String version = "1.0";
    public T params;
    public Long time;
}
