package com.pritania.onenet.studio.mqtt;

/**
 * <pre>
 *      desc: 连接, 消息, 订阅等的相关事件回调抽象类
 *  </pre>
 */
public abstract class MqttClientCallback {

    /**
     * 首次连接成功回调
     *
     * @param serverURI 当前连接的服务器地址
     */
    public void onConnected(String serverURI) {

    }

    /**
     * 连接失败回调
     *
     * @param serverURI 失败的服务器地址
     * @param cause     异常信息
     */
    public void onConnectFailed(String serverURI, Throwable cause) {

    }

    /**
     * 连接断开回调
     *
     * @param cause 异常信息
     */
    public void onConnectionLost(Throwable cause) {

    }

    /**
     * 收到消息回调
     *
     * @param topic   消息主题
     * @param payload 消息载荷
     */
    public abstract void onReceiveMessage(String topic, byte[] payload);

    /**
     * 重新连接成功回调
     *
     * @param serverURI 当前连接的服务器地址
     */
    public void onReconnected(String serverURI) {

    }

    /**
     * 消息送达回调
     *
     * @param payload 已送达的消息报文
     */
    public void onMessageDelivered(byte[] payload) {

    }

    /**
     * 订阅成功回调
     *
     * @param topic 已订阅的主题名称
     */
    public void onSubscribeSuccess(String topic) {

    }

    /**
     * 订阅失败回调
     *
     * @param topic 尝试订阅的主题名称
     * @param cause 异常信息
     */
    public void onSubscribeFailed(String topic, Throwable cause) {

    }
}
