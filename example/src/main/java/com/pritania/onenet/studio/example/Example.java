/*
 * Connects one gateway device over plain TCP to the host and port given as the two arguments, and
 * prints each downlink its two helpers dispatch. It also replies to service invocations and to
 * sub-device property reads. Both helpers are bound to the same client and get every incoming
 * message through the client callback, which also releases a latch on connect. Once connected
 * within 30 seconds, it uploads a property and an event, asks for desired values, then binds and
 * logs in one sub-device. It then waits for Enter before disconnecting, and the client is closed
 * either way.
 */
package com.pritania.onenet.studio.example;

import com.pritania.onenet.studio.mqtt.MessageReceiver;
import com.pritania.onenet.studio.mqtt.MessageReceiverSubProduct;
import com.pritania.onenet.studio.mqtt.MqttClient;
import com.pritania.onenet.studio.mqtt.MqttClientCallback;
import com.pritania.onenet.studio.mqtt.MqttClientHelper;
import com.pritania.onenet.studio.mqtt.MqttClientHelperSubProduct;
import com.pritania.onenet.studio.mqtt.annotations.ThingModel;
import com.pritania.onenet.studio.mqtt.annotations.ThingModels;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 *     desc   : 示例：网关设备连接后上报属性和事件、获取期望值、绑定子设备并使其上线，
 *              打印平台下发的属性设置、属性获取、服务调用及各类响应，回车后断开。
 *              用法：Example &lt;host&gt; &lt;port&gt;
 * </pre>
 */
@ThingModels({
        // Both models come from the same JSON file; the entry marked subDevice describes
        // SubProduct, the product of the sub-device bound below.
        @ThingModel(path = "thing-model.json", productId = "GatewayProduct", productName = "网关"),
        @ThingModel(path = "thing-model.json", productId = "SubProduct", productName = "子设备", subDevice = true)
})
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] and args[1] are read without checks, so fewer than two arguments or a
        // non-numeric port throws before any connection is tried.
        final MqttClient mqttClient = new MqttClient.Builder()
                .productId("GatewayProduct")
                .deviceName("gateway-001")
                .accessKey("ZXwkxTRrJV0hGXZly2E3MDfotJ==")
                .ssl(false)
                .host(args[0])
                .port(Integer.parseInt(args[1]))
                .showDebugLog(false)
                .build();

        final MqttClientHelper helper = MqttClientHelper.bind(mqttClient);
        helper.addMessageReceiver(new MessageReceiver() {
            @Override
            public void onReceivePower(String msgId, Boolean power) {
                System.out.println("设置电源: " + power);
            }

            @Override
            public void onReceiveBrightness(String msgId, Integer brightness) {
                System.out.println("设置亮度: " + brightness);
            }

            @Override
            public void onRebootInvoke(String msgId, Integer delay) {
                System.out.println("调用重启服务, 延时: " + delay);
                // The service name must match the invoked service, and msgId echoes the request id
                // so the platform can pair the reply with its request; an empty map is sent as the
                // data.
                mqttClient.replyInvoke("reboot", msgId, 200, "success", new HashMap());
            }

            @Override
            public void onUploadPropertiesReply(String msgId, int code, String msg) {
                System.out.println("属性上报响应: " + code + " " + msg);
            }

            @Override
            public void onUploadEventsReply(String msgId, int code, String msg) {
                System.out.println("事件上报响应: " + code + " " + msg);
            }

            @Override
            public void onGetPropertyDesiredReply(String msgId, int code, Map data) {
                System.out.println("期望值: " + code + " " + data);
            }

            @Override
            public void onBindSubDevice(String msgId, int code, String msg) {
                System.out.println("绑定子设备响应: " + code + " " + msg);
            }
        });

        final MqttClientHelperSubProduct subHelper = MqttClientHelperSubProduct.bind(mqttClient);
        subHelper.addMessageReceiver(new MessageReceiverSubProduct() {
            @Override
            public void onReceivePower(String msgId, String deviceName, Boolean power) {
                System.out.println("子设备 " + deviceName + " 设置电源: " + power);
            }

            @Override
            public void onRebootInvoke(String msgId, String productId, String deviceName, Integer delay) {
                System.out.println("子设备 " + deviceName + " 调用重启服务, 延时: " + delay);
                // Unlike replyInvoke, the sub-device reply names no service; the request is
                // identified by msgId alone.
                mqttClient.replySubDeviceServiceInvoke(msgId, 200, "success", new HashMap());
            }

            @Override
            public void onGetProperties(String msgId, String deviceName, List<String> identifiers) {
                System.out.println("获取子设备 " + deviceName + " 属性: " + identifiers);
                // The reply ignores which identifiers were asked for and returns these two fixed
                // values.
                Map<String, Object> data = new HashMap<>();
                data.put("power", true);
                data.put("brightness", 80);
                mqttClient.replySubDevicePropertiesGet(msgId, 200, "success", data);
            }
        });

        final CountDownLatch connected = new CountDownLatch(1);
        mqttClient.addCallback(new MqttClientCallback() {
            @Override
            public void onConnected(String serverURI) {
                System.out.println("已连接: " + serverURI);
                // Releases the main thread blocked on the latch; a connect that fails never counts
                // down, so that thread waits out the full timeout.
                connected.countDown();
            }

            @Override
            public void onConnectFailed(String serverURI, Throwable cause) {
                System.out.println("连接失败: " + serverURI + " " + cause);
            }

            @Override
            public void onConnectionLost(Throwable cause) {
                System.out.println("连接断开: " + cause);
            }

            @Override
            public void onReceiveMessage(String topic, byte[] payload) {
                // Every message is handed to both helpers in turn, so gateway and sub-device
                // downlinks arrive through this one callback.
                helper.onReceiveMessage(topic, payload);
                subHelper.onReceiveMessage(topic, payload);
            }
        });
        // The callback is registered before connect so the onConnected event cannot be missed.
        mqttClient.connect();

        // await returns false after 30 seconds without a connection; nothing is then sent and the
        // client is only closed.
        if (connected.await(30, TimeUnit.SECONDS)) {
            // The string arguments are message ids, echoed back in the matching reply callbacks
            // such as onUploadPropertiesReply.
            helper.uploadTemperature("1", 25.5f);
            helper.uploadOverheat("2", 80.5f);
            helper.getAllDesiredProperties("3");
            // The sub-device is bound with its own access key, from which the bind request's
            // sasToken is signed, and is then logged in through the gateway.
            mqttClient.bindSubDevice("4", "SubProduct", "sub-001", "ZXhhbXBsZS1zdWItZGV2aWNlLWtleQ==");
            mqttClient.subDeviceLogin("5", "SubProduct", "sub-001");

            System.out.println("按回车键退出");
            // Blocks until a line is entered; meanwhile the callbacks above keep printing
            // downlinks.
            new BufferedReader(new InputStreamReader(System.in)).readLine();
            mqttClient.disconnect();
        }
        mqttClient.close();
    }
}
