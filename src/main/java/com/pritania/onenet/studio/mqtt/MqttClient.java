/*
 * Wraps a Paho MqttAsyncClient as one device's connection to the platform. The nested Builder
 * takes the broker URI from brokers.properties or from a custom host and port, sets up TLS and
 * connect options, and returns an unconnected client with its topic set. connect() signs a fresh
 * password token and connects asynchronously. On each completed connect or reconnect,
 * connectComplete subscribes to the device's wildcard topic and then notifies callbacks. Upload
 * and reply methods wrap their arguments in a Message or Reply envelope, serialize it with Gson
 * and publish it at QoS 1 to the matching Topics string.
 */
package com.pritania.onenet.studio.mqtt;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * <pre>
 *     desc   : MQTT Client的封装类，根据属性兼容MQTT与MQTTs，按协议进行参数构建生成MQTT的连接信息。
 *              暴露连接/重连/断连/发送消息(属性/事件/服务/子设备管理)/接收功能，隐藏订阅等操作。
 * </pre>
 */
public class MqttClient implements MqttCallbackExtended {
    /**
     * Null after close(); connect() and publish() then throw IllegalStateException, and
     * isConnected() reports false.
     */
    private MqttAsyncClient mqttDelegate;      // mqtt-client实例

    /**
     * Callbacks run on Paho's threads in registration order. One added twice is called twice, and
     * remove() drops one entry. Copy-on-write, so callbacks may be added or removed while
     * another thread, or a callback itself, is iterating.
     */
    private List<MqttClientCallback> callbacks = new CopyOnWriteArrayList<>();  //事件回调集合

    /**
     * Built once by the Builder; connect() rewrites only its password before each attempt, so the
     * other settings stay as built.
     */
    private MqttConnectOptions options;  // 连接参数

    private String productId;

    private String accessKey;

    private String deviceName;

    /**
     * Added to the current epoch second to form each token's expiry; the Builder default 86400 *
     * 100 is 8,640,000 s, a hundred days.
     */
    private int expireTimeInSeconds;

    /**
     * Copied into every Message envelope; Reply envelopes carry no version.
     */
    private String version;

    /**
     * Its strings decide where each post and reply is published, and which wildcard
     * connectComplete subscribes to.
     */
    Topics topics;

    /**
     * Reused for every envelope; by default Gson omits null fields, so Message.time, never set
     * here, and any null params or data are left out of the JSON.
     */
    private Gson gson;

    /**
     * Private, so instances come only from Builder.build(), which fills the remaining fields
     * directly.
     */
    private MqttClient() {
        gson = new Gson();
    }

    /**
     * 发起连接
     *
     * @throws MqttException ...
     */
    public void connect() throws MqttException {
        // The delegate is null only after close(), so a closed client cannot be reconnected.
        if (mqttDelegate == null) {
            throw new IllegalStateException("MqttClient 初始化失败");
        }

        // Signed again on every connect() so the token's expiry counts from this moment.
        options.setPassword(getPassword(productId, deviceName, accessKey).toCharArray());
        // Set before connecting so that connectComplete, which subscribes, also fires for this
        // first connect.
        mqttDelegate.setCallback(this);
        // Returns at once; success is reported through connectComplete and failure through
        // connectListener.
        mqttDelegate.connect(options, null, connectListener);
    }

    /**
     * onSuccess is empty because connectComplete already handles success; a failure reaches each
     * callback with the server URI taken from the token's client.
     */
    private IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {

        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            for (MqttClientCallback callback : callbacks) {
                callback.onConnectFailed(asyncActionToken.getClient().getServerURI(), exception);
            }
        }
    };

    /**
     * 监听事件
     *
     * @param callback 事件回调
     */
    public void addCallback(MqttClientCallback callback) {
        callbacks.add(callback);
    }

    /**
     * 移除事件监听
     *
     * @param callback 事件回调
     */
    public void removeCallback(MqttClientCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * 是否处于连接状态
     *
     * @return true:已连接，false: 未连接
     */
    public boolean isConnected() {
        // False after close(), and also while the delegate is still connecting or has lost its
        // connection.
        return mqttDelegate != null && mqttDelegate.isConnected();
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Skips the call when not connected, so calling disconnect twice, or before connect, does
        // nothing.
        if (isConnected()) {
            try {
                // 等待断开完成，之后可立即重新连接或关闭
                mqttDelegate.disconnect().waitForCompletion();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭MqttClient
     */
    public void close() {
        // close(true) forces shutdown. Afterwards this instance cannot connect or publish, and a
        // new one must be built. Closing again does nothing.
        if (mqttDelegate == null) {
            return;
        }
        try {
            mqttDelegate.close(true);
            // If close(true) throws, the delegate stays set and close() can be tried again.
            mqttDelegate = null;
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发布原始消息
     *
     * @param topic   主题名称
     * @param qos     服务质量
     * @param payload 消息载荷
     */
    void publish(String topic, int qos, byte[] payload) {
        // Rejects publishing after close(); before that, Paho accepts the message even while
        // disconnected, into the buffer configured in build().
        if (mqttDelegate == null) {
            throw new IllegalStateException("MqttClient 没有初始化");
        }

        MqttMessage message = new MqttMessage();
        // Paho accepts only 0, 1 or 2 here; any other value makes setQos throw
        // IllegalArgumentException.
        message.setQos(qos);
        message.setPayload(payload);

        // Paho failures, such as a full offline buffer, are printed and swallowed, so this method
        // returns normally either way.
        try {
            mqttDelegate.publish(topic, message);
            // Logged once Paho has accepted the message, not on delivery; deliveryComplete reports
            // delivery.
            Logger.i("topic = " + topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: postProperties("1", {temp=25}) with version "1.0" publishes
     * {"id":"1","version":"1.0","params":{"temp":25}} as UTF-8 to .../thing/property/post at QoS
     * 1.
     */
    private <T> void postMessage(String topic, String msgId, T params) {
        Message<T> message = new Message<T>();
        message.id = msgId;
        // Replaces the class default "1.0" with the builder's version; a null version is dropped
        // from the JSON.
        message.version = version;
        message.params = params;
        String json = gson.toJson(message);

        publish(topic, 1, json.getBytes(StandardCharsets.UTF_8));
        Logger.i(json);
    }

    /**
     * Same path as postMessage but with a Reply envelope; the set and topology-change replies pass
     * null data, which leaves data out of the JSON.
     */
    private <T> void reply(String topic, String msgId, int code, String msg, T data) {
        Reply<T> reply = new Reply<T>();
        reply.id = msgId;
        reply.code = code;
        reply.msg = msg;
        reply.data = data;
        String json = gson.toJson(reply);

        publish(topic, 1, json.getBytes(StandardCharsets.UTF_8));
        Logger.i(json);
    }

    /**
     * 设备发送属性数据
     *
     * @param msgId
     * @param params
     */
    public void postProperties(String msgId, Map params) {
        Logger.i("设备上报属性：");
        postMessage(topics.propertyPost(), msgId, params);
    }

    /**
     * 响应平台属性设置请求
     *
     * @param msgId
     * @param code
     * @param msg
     */
    public void replyPropertiesSet(String msgId, int code, String msg) {
        Logger.i("设备属性设置响应：");
        reply(topics.propertySetReply(), msgId, code, msg, null);
    }

    /**
     * 响应平台属性获取请求
     *
     * @param msgId
     * @param code
     * @param msg
     */
    public void replyPropertiesGet(String msgId, int code, String msg, Map data) {
        Logger.i("设备属性获取响应：");
        reply(topics.propertyGetReply(), msgId, code, msg, data);
    }

    public void postEvents(String msgId, Map params) {
        Logger.i("设备事件上报：");
        postMessage(topics.eventPost(), msgId, params);
    }

    /**
     * 批量上报数据
     *
     * @param msgId
     * @param params
     */
    public void postPackData(String msgId, Map... params) {
        Logger.i("批量上报数据：");
        // The varargs array becomes a JSON array in params, one element per map; calling with no
        // maps sends an empty array.
        postMessage(topics.packPost(), msgId, params);
    }

    /**
     * 上报历史数据
     *
     * @param msgId
     * @param params
     */
    public void postHistoryData(String msgId, Map... params) {
        Logger.i("历史数据上报：");
        // Same array shape as postPackData, sent to the history topic instead.
        postMessage(topics.historyPost(), msgId, params);
    }

    /**
     * 响应平台的服务调用请求
     *
     * @param msgId
     * @param code
     * @param msg
     */
    public void replyInvoke(String identifier, String msgId, int code, String msg, Map data) {
        Logger.i("设备服务调用响应：");
        // identifier fills the service segment of the topic, so it must match the service being
        // answered.
        reply(topics.invokeReply(identifier), msgId, code, msg, data);
    }

    /**
     * 获取设备端保存的期望值
     *
     * @param msgId
     * @param identifiers
     */
    public void getDesiredProperties(String msgId, String... identifiers) {
        Logger.i("属性期望值获取：");
        // params is the identifiers array itself, serialized as a JSON array of strings.
        postMessage(topics.propertyDesiredGet(), msgId, identifiers);
    }

    /**
     * 清除属性的期望值
     *
     * @param msgId
     * @param identifiers
     */
    public void deleteDesiredProperties(String msgId, String... identifiers) {
        // Passes a null version, so each identifier maps to an empty object.
        deleteDesiredProperties(msgId, null, identifiers);
    }

    public void deleteDesiredProperties(String msgId, Float version, String... identifiers) {
        Logger.i("属性期望值清除：");
        // Example: identifiers "a","b" with version 2.0 give
        // {"a":{"version":2.0},"b":{"version":2.0}}; without a version each is {}. A repeated
        // identifier keeps one entry.
        Map params = new HashMap();
        for (String identifier : identifiers) {
            Map param = new HashMap();
            if (version != null) {
                param.put("version", version);
            }
            params.put(identifier, param);
        }
        postMessage(topics.propertyDesiredDelete(), msgId, params);
    }

    /**
     * 网关绑定子设备请求
     *
     * @param msgId
     * @param subProductId
     * @param subDeviceName
     * @param subAccessKey
     */
    public void bindSubDevice(String msgId, String subProductId, String subDeviceName, String subAccessKey) {
        Logger.i("绑定子设备：");
        Map params = new HashMap();
        params.put("productID", subProductId);
        params.put("deviceName", subDeviceName);
        // The sub-device token is signed with the sub-device's own access key, using the same
        // expiry rule as the gateway's connect password.
        params.put("sasToken", getPassword(subProductId, subDeviceName, subAccessKey));
        postMessage(topics.subTopoAdd(), msgId, params);
    }

    /**
     * 网关解绑子设备请求
     *
     * @param msgId
     * @param subProductId
     * @param subDeviceName
     * @param subAccessKey
     */
    public void unbindSubDevice(String msgId, String subProductId, String subDeviceName, String subAccessKey) {
        Logger.i("解绑子设备：");
        Map params = new HashMap();
        params.put("productID", subProductId);
        params.put("deviceName", subDeviceName);
        // Signs a token exactly as bindSubDevice does; login and logout send none.
        params.put("sasToken", getPassword(subProductId, subDeviceName, subAccessKey));
        postMessage(topics.subTopoDelete(), msgId, params);
    }

    /**
     * 查询网关拓扑关系
     *
     * @param msgId
     */
    public void getSubDevices(String msgId) {
        Logger.i("获取网关拓扑关系：");
        // The null params is dropped by Gson, so the request carries only id and version.
        postMessage(topics.subTopoGet(), msgId, null);
    }

    /**
     * 返回网关拓扑关系变化通知
     *
     * @param msgId
     * @param code
     * @param msg
     */
    public void replySubDeviceChange(String msgId, int code, String msg) {
        Logger.i("网关拓扑关系变化通知响应：");
        reply(topics.subTopoChangeReply(), msgId, code, msg, null);
    }

    /**
     * 子设备上线
     *
     * @param msgId
     * @param subProductId
     * @param subDeviceName
     */
    public void subDeviceLogin(String msgId, String subProductId, String subDeviceName) {
        Logger.i("子设备上线");
        Map params = new HashMap();
        params.put("productID", subProductId);
        params.put("deviceName", subDeviceName);
        postMessage(topics.subLogin(), msgId, params);
    }

    /**
     * 子设备下线
     *
     * @param msgId
     * @param subProductId
     * @param subDeviceName
     */
    public void subDeviceLogout(String msgId, String subProductId, String subDeviceName) {
        Logger.i("子设备下线");
        Map params = new HashMap();
        params.put("productID", subProductId);
        params.put("deviceName", subDeviceName);
        postMessage(topics.subLogout(), msgId, params);
    }

    /**
     * 子设备属性获取请求响应
     *
     * @param msgId
     * @param code
     * @param msg
     */
    public void replySubDevicePropertiesGet(String msgId, int code, String msg, Map data) {
        Logger.i("子设备属性获取响应：");
        reply(topics.subPropertyGetReply(), msgId, code, msg, data);
    }

    /**
     * 子设备属性设置请求响应
     *
     * @param msgId
     * @param code
     * @param msg
     */
    public void replySubDevicePropertiesSet(String msgId, int code, String msg) {
        Logger.i("子设备属性设置响应：");
        reply(topics.subPropertySetReply(), msgId, code, msg, null);
    }

    /**
     * 子设备服务调用请求响应
     *
     * @param msgId
     * @param code
     * @param msg
     */
    public void replySubDeviceServiceInvoke(String msgId, int code, String msg, Map data) {
        Logger.i("子设备服务调用响应：");
        reply(topics.subServiceInvokeReply(), msgId, code, msg, data);
    }

    /**
     * Token fields are the resource "products/{productId}/devices/{deviceName}", an absolute
     * expiry second and the method "sha1". Example: at epoch second 1,000,000 with the default
     * lifetime, expirationTime is "9640000". Returns null if Token.assembleToken throws; the
     * exception is printed.
     */
    private String getPassword(String productId, String deviceName, String accessKey) {
        String version = "2018-10-31";
        String resourceName = "products/" + productId + "/devices/" + deviceName;
        // long arithmetic, so even a large expireTimeInSeconds cannot overflow here.
        String expirationTime = (System.currentTimeMillis() / 1000 + expireTimeInSeconds) + "";
        String signatureMethod = Token.SignatureMethod.SHA1.name().toLowerCase();

        String password = null;
        try {
            password = Token.assembleToken(version, resourceName, expirationTime, signatureMethod, accessKey);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return password;
    }

    /**
     * Does nothing while disconnected, so in practice it runs from connectComplete. Results arrive
     * asynchronously through the listener, which logs them and notifies every callback.
     */
    private void subscribe(final String topic) {
        if (!isConnected()) {
            return;
        }

        // 先解除订阅
        try {
            // Not awaited, and an error here is only printed; the subscribe below is issued
            // regardless.
            mqttDelegate.unsubscribe(topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }

        try {
            // Under MQTT rules, subscribing at QoS 0 caps messages from the platform to this
            // device at QoS 0, whatever QoS they were published with.
            mqttDelegate.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Logger.i("订阅成功, topic = " + topic);
                    for (MqttClientCallback callback : callbacks) {
                        callback.onSubscribeSuccess(topic);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Logger.e("订阅失败, topic = " + topic);
                    if (exception != null) {
                        exception.printStackTrace();
                    }

                    for (MqttClientCallback callback : callbacks) {
                        callback.onSubscribeFailed(topic, exception);
                    }
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void subscribe(String[] topics) {
        if (!isConnected()) {
            return;
        }
        for (String topic : topics) {
            subscribe(topic);
        }
    }

    /**
     * all() returns one wildcard string, so this picks the single-topic overload; that one
     * subscription covers every topic under the device prefix.
     */
    private void subscribeTopics() {
        subscribe(topics.all());
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Logger.i(reconnect ? "设备重连成功" : "设备连接成功");
        // Paho's connect options default to a clean session, so the broker drops subscriptions on
        // each connect and they are renewed here. The request is asynchronous, so
        // onSubscribeSuccess can arrive after onConnected.
        subscribeTopics();
        for (MqttClientCallback callback : callbacks) {
            // Paho sets reconnect for its own reconnects; the first successful connect() reports
            // onConnected.
            if (reconnect) {
                callback.onReconnected(serverURI);
            } else {
                callback.onConnected(serverURI);
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // With autoReconnect off, nothing reconnects after this; a caller can invoke connect()
        // again, which signs a new token.
        Logger.e("设备连接断开", cause);
        for (MqttClientCallback callback : callbacks) {
            callback.onConnectionLost(cause);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Callbacks get the raw payload bytes; only this log line decodes them as UTF-8. An
        // exception thrown by a callback leaves this method, and Paho treats that as a failure and
        // drops the connection.
        Logger.i("收到消息，topic = " + topic + ", payload = " + new String(message.getPayload(), "utf-8"));
        for (MqttClientCallback callback : callbacks) {
            callback.onReceiveMessage(topic, message != null ? message.getPayload() : null);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Logger.i("消息送达");
        for (MqttClientCallback callback : callbacks) {
            try {
                // Callbacks receive null when the token or its message is null. If getMessage
                // throws, the error is printed and only that callback is skipped.
                callback.onMessageDelivered(token != null && token.getMessage() != null ? token.getMessage().getPayload() : null);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults are TLS on, a hundred-day token lifetime, no automatic reconnect, a 15 s connect
     * timeout, a 120 s keep-alive and message version "1.0". build() turns these into an
     * unconnected client.
     */
    public static class Builder {
        private String deviceName;
        private String accessKey;
        private String productId;
        private boolean ssl = true;
        private int expireTimeInSeconds = 86400 * 100;
        private boolean autoReconnect = false;
        private int connectionTimeout = 15;
        private int keepAliveInterval = 120;

        private String version = "1.0";
        private String host;
        /**
         * 0 means unset; a custom broker URI is used only when host is non-null and port is
         * positive.
         */
        private int port;
        private File cert;

        /**
         * 设置需要连接云平台进行数据传输的设备名称。
         *
         * @param deviceName 设备在平台上的名称，例如“ > bike-001 ”
         * @return MqttClient.Builder
         */
        public Builder deviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        /**
         * 设置设备在平台上的accessKey
         *
         * @param accessKey 设备的accessKey
         * @return MqttClient.Builder
         */
        public Builder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        /**
         * 设置产品ID
         *
         * @param productId 设备的产品ID
         * @return MqttClient.Builder
         */
        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * 设置当前是否是SSL连接
         *
         * @param ssl 是否是SSL连接
         * @return MqttClient.Builder
         */
        public Builder ssl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        /**
         * Lifetime in seconds of each signed token, counted from signing; applies to the connect
         * password and to sub-device tokens.
         */
        public Builder expireTime(int expireTimeInSeconds) {
            this.expireTimeInSeconds = expireTimeInSeconds;
            return this;
        }

        /**
         * 设置是否自动重连
         *
         * @param autoReconnect true表示自动重连，否则false
         * @return MqttClient.Builder
         */
        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        /**
         * 设置连接超时时间。默认15秒
         *
         * @param connectionTimeout 连接超时时间(秒)
         * @return MqttClient.Builder
         */
        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * 设置保持连接的时间。默认为120秒，在指定时间未收到mqtt消息则发起ping请求以验证连接状态。
         *
         * @param keepAliveInterval 保持连接的时间(秒)
         * @return MqttClient.Builder
         */
        public Builder keepAliveInterval(int keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        /**
         * 设置是否输出调试日志
         *
         * @param showDebugLog true启动
         * @return MqttClient.Builder
         */
        public Builder showDebugLog(boolean showDebugLog) {
            // Changes the shared static logger level at once, for every client, not just the one
            // being built.
            Logger.enable(showDebugLog);
            return this;
        }

        /**
         * 设置消息协议版本，默认1.0
         *
         * @param version 协议版本
         * @return MqttClient.Builder
         */
        public Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * 默认使用配置文件中的服务地址，在此设置以使用自己定制的Broker。
         *
         * @param host 主机地址
         * @return MqttClient.Builder
         */
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        /**
         * 默认使用配置文件中的服务地址，在此设置以使用自己定制的Broker。
         *
         * @param port 端口号，大于0且已设置host时生效
         * @return MqttClient.Builder
         */
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * 为空时使用JAR包内置的证书
         *
         * @param cert 证书文件
         * @return MqttClient.Builder
         */
        public Builder cert(File cert) {
            this.cert = cert;
            return this;
        }

        private MqttConnectOptions buildOptions() {
            MqttConnectOptions options = new MqttConnectOptions();
            // The password is set later, in connect(), so that each connection gets a freshly
            // signed token.
            options.setUserName(productId); //用户名，产品ID
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            options.setAutomaticReconnect(autoReconnect);
            options.setKeepAliveInterval(keepAliveInterval);
            options.setConnectionTimeout(connectionTimeout);

            if (ssl) {
                InputStream inputStream = null;
                if (cert != null) {
                    try {
                        inputStream = new FileInputStream(cert);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The leading slash makes the path absolute on the classpath instead of
                    // relative to this package.
                    inputStream = MqttClient.class.getResourceAsStream("/MQTTS-certificate.pem");
                }

                // Set only under TLS; with ssl false, Paho's default plain socket is used.
                options.setSocketFactory(SslUtils.getSslSocketFactory(new InputStream[]{inputStream}, null, null));
            }

            return options;
        }

        /**
         * Returns null instead of throwing when the properties file cannot be read or the Paho
         * client cannot be created, so callers must check the result.
         */
        public MqttClient build() {
            try {
                InputStream inputStream = MqttClient.class.getResourceAsStream("/brokers.properties");
                Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();

                String broker;
                if (host != null && port > 0) {
                    String scheme = ssl ? "ssl" : "tcp";
                    broker = scheme + "://" + host + ":" + port;
                } else {
                    broker = properties.getProperty(ssl ? "mqtts-broker" : "mqtt-broker");
                }

                // The device name is the MQTT client ID. Memory persistence means in-flight QoS 1
                // messages do not survive a process exit.
                MqttAsyncClient mqttAsyncClient = new MqttAsyncClient(broker, deviceName, new MemoryPersistence());

                // Up to 100 messages published while disconnected are held in memory until the
                // connection returns. With deleteOldest off, one more publish fails instead, and
                // publish() prints that error.
                DisconnectedBufferOptions option = new DisconnectedBufferOptions();
                option.setBufferEnabled(true);
                option.setBufferSize(100);
                option.setPersistBuffer(false);
                option.setDeleteOldestMessages(false);
                mqttAsyncClient.setBufferOpts(option);

                MqttClient mqttClient = new MqttClient();
                mqttClient.mqttDelegate = mqttAsyncClient;
                mqttClient.productId = productId;
                mqttClient.accessKey = accessKey;
                mqttClient.deviceName = deviceName;
                mqttClient.expireTimeInSeconds = expireTimeInSeconds;
                mqttClient.options = buildOptions();
                mqttClient.topics = new Topics(productId, deviceName);
                mqttClient.version = version;

                return mqttClient;
            } catch (MqttException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
