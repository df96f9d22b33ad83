/*
 * Tests the helper and receiver classes generated from three thing models, driven through a
 * gateway device gw of product dp. One broker, one client and two bound helpers are set up once
 * for the class. Typed receiver callbacks write events into a shared recorder that the tests await
 * by prefix. Uplink tests compare the JSON the broker sees, parsed by Gson so numbers appear as
 * doubles such as 3.0. Downlink tests publish platform messages and check both the callback event
 * and any automatic reply.
 */
package com.pritania.onenet.studio.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pritania.onenet.studio.mqtt.annotations.ThingModel;
import com.pritania.onenet.studio.mqtt.annotations.ThingModels;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MqttClientHelper 与 MessageReceiver 由测试编译经jar中注册的处理器从下面的物模型生成。
 */
@ThingModels({
        // Model paths are relative to the working directory; the two subDevice entries yield
        // helpers suffixed with their productId, MqttClientHelperSubPid and
        // MqttClientHelperEventPid.
        @ThingModel(path = "src/test/resources/device-model.json", productId = "dp", productName = "设备"),
        @ThingModel(path = "src/test/resources/sub-model.json", productId = "SubPid", productName = "子设备", subDevice = true),
        @ThingModel(path = "src/test/resources/event-model.json", productId = "EventPid", productName = "无属性子设备", subDevice = true)
})
public class ThingModelTest {
    static Platform platform;
    static MqttClient client;
    static MqttClientHelper helper;
    // Never registered as a client callback; only the receivers below add to its queue, so awaits
    // on it see typed callback events alone.
    static Platform.Recorder received = new Platform.Recorder();
    // Topic names for product dp and device gw, matching the client built below.
    static Topics topics = new Topics("dp", "gw");

    @BeforeClass
    public static void connectGateway() throws Exception {
        platform = new Platform(false);
        client = new MqttClient.Builder().productId("dp").deviceName("gw").accessKey(MqttClientTest.KEY)
                .ssl(false).host("127.0.0.1").port(platform.port).build();
        helper = MqttClientHelper.bind(client);
        // Bound to the same client as helper; both get every message through the callback bridge
        // below.
        final MqttClientHelperSubPid subHelper = MqttClientHelperSubPid.bind(client);
        helper.addMessageReceiver(new MessageReceiver() {
            @Override
            public void onReceiveTemp(String msgId, Integer temp) {
                received.events.add("temp " + msgId + " " + temp);
            }

            @Override
            public void onReceiveOn(String msgId, Boolean on) {
                received.events.add("on " + on);
            }

            @Override
            public void onReceiveLabel(String msgId, String label) {
                received.events.add("label " + label);
            }

            // The model's property with identifier 2 is delivered here, and its event is labelled
            // mode.
            @Override
            public void onReceiveIdentifier2(String msgId, Integer identifier2) {
                received.events.add("mode " + identifier2);
            }

            @Override
            public void onReceivePos(String msgId, Integer x, Float y) {
                received.events.add("pos " + x + " " + y);
            }

            @Override
            public void onReceiveLevels(String msgId, List<Integer> levels) {
                // Records the sum of the first two elements, so [3,4] gives levels 7; a list
                // shorter than two throws.
                received.events.add("levels " + (levels.get(0) + levels.get(1)));
            }

            @Override
            public void onReceivePoints(String msgId, List<Map> points) {
                received.events.add("points " + points);
            }

            @Override
            public void onGetPropertyDesiredReply(String msgId, int code, Map data) {
                received.events.add("desired " + msgId + " " + code + " " + data);
            }

            @Override
            public void onSubDevicesChanged(String msgId, List<Map> data) {
                received.events.add("changed " + msgId + " " + data);
            }

            @Override
            public void onRebootInvoke(String msgId, Integer delay) {
                received.events.add("reboot " + msgId + " " + delay);
            }
        });
        subHelper.addMessageReceiver(new MessageReceiverSubPid() {
            @Override
            public void onReceivePower(String msgId, String deviceName, Boolean power) {
                received.events.add("power " + msgId + " " + deviceName + " " + power);
            }

            @Override
            public void onResetInvoke(String msgId, String productId, String deviceName, Integer mode) {
                received.events.add("reset " + msgId + " " + productId + " " + deviceName + " " + mode);
            }

            @Override
            public void onGetProperties(String msgId, String deviceName, List<String> identifiers) {
                received.events.add("get " + msgId + " " + deviceName + " " + identifiers);
                // Replies with power only, whatever identifiers were requested.
                client.replySubDevicePropertiesGet(msgId, 200, "success", Collections.singletonMap("power", true));
            }
        });
        // connect returns connected URI followed by subscribed topic; replaceAll drops everything
        // up to the last comma and space, so only the subscription is compared, since the URI
        // holds the random port.
        assertEquals("subscribed $sys/dp/gw/#", MqttClientTest.connect(client, new Platform.Recorder() {
            @Override
            public void onReceiveMessage(String topic, byte[] payload) {
                // Every incoming message is passed to both helpers.
                helper.onReceiveMessage(topic, payload);
                subHelper.onReceiveMessage(topic, payload);
            }
        }).replaceAll(".*, ", ""));
    }

    @AfterClass
    public static void closeGateway() throws Exception {
        // The client is closed before the broker is stopped.
        MqttClientTest.close(client);
        platform.close();
    }

    private static Object value(String json, String identifier) {
        // Extracts params.<identifier>.value from an uplink; e.g. {"done":{"value":{"ok":true}}}
        // gives {ok=true}.
        return ((Map) MqttClientTest.params(json).get(identifier)).get("value");
    }

    @Test
    public void deviceHelperUploadsTypedProperties() throws Exception {
        // uploadPos takes x as an int and y as a float; Gson reads the posted value back as
        // {x=3.0, y=1.5}, next to a time field.
        helper.uploadPos("1", 3, 1.5f);
        Map pos = (Map) MqttClientTest.params(platform.await(topics.propertyPost())).get("pos");
        assertEquals("{x=3.0, y=1.5}", pos.get("value").toString());
        // time is a millisecond timestamp and must lie within 10 seconds of now.
        assertEquals(System.currentTimeMillis(), (Double) pos.get("time"), 10000);

        helper.uploadLevels("2", Arrays.asList(1, 2));
        assertEquals("[1.0, 2.0]", value(platform.await(topics.propertyPost()), "levels").toString());
        // packPropertyParamsPoints(5) builds one element with x=5, wrapped in a one-element list.
        helper.uploadPoints("2", Arrays.asList(helper.packPropertyParamsPoints(5)));
        assertEquals("[{x=5.0}]", value(platform.await(topics.propertyPost()), "points").toString());

        helper.uploadAlarm("2", 7, Arrays.asList(1, 2));
        // Event fields such as code and levels sit under value, just as property values do.
        assertEquals("{code=7.0, levels=[1.0, 2.0]}", value(platform.await(topics.eventPost()), "alarm").toString());
        helper.uploadDone("3", true);
        assertEquals("{ok=true}", value(platform.await(topics.eventPost()), "done").toString());

        helper.getAllDesiredProperties("4");
        // Asking for all desired properties sends the identifiers temp through 2 in this order, fw
        // and 2 included.
        assertEquals("[temp, on, label, pos, levels, points, fw, 2]", new Gson().fromJson(platform.await(topics.propertyDesiredGet()), Map.class).get("params").toString());
    }

    @Test
    public void deviceHelperDispatchesDownlinksToTypedCallbacks() throws Exception {
        // One property-set message carries seven properties; each reaches its own typed callback,
        // with JSON numbers converted to the Integer or Float its parameters declare.
        platform.publish(topics.propertySet(), "{\"id\":\"5\",\"version\":\"1.0\",\"params\":{\"temp\":21,\"on\":true,"
                + "\"label\":\"你好\",\"2\":3,\"pos\":{\"x\":1,\"y\":2.5},\"levels\":[3,4],\"points\":[{\"x\":1}]}}");
        assertEquals("temp 5 21", received.await("temp"));
        assertEquals("on true", received.await("on"));
        assertEquals("label 你好", received.await("label"));
        assertEquals("mode 3", received.await("mode"));
        assertEquals("pos 1 2.5", received.await("pos"));
        assertEquals("levels 7", received.await("levels"));
        assertEquals("points [{x=1.0}]", received.await("points"));
        // The receiver sends no reply itself; the helper answers the property set with code 200
        // and success.
        assertEquals("{\"id\":\"5\",\"code\":200,\"msg\":\"success\"}", platform.await(topics.propertySetReply()));

        platform.publish(topics.propertyDesiredGetReply(), "{\"id\":\"6\",\"code\":200,\"msg\":\"success\","
                + "\"data\":{\"temp\":{\"value\":20,\"version\":3}}}");
        // The desired-value data map is passed on as Gson parsed it, so 20 and 3 appear as 20.0
        // and 3.0.
        assertEquals("desired 6 200 {temp={value=20.0, version=3.0}}", received.await("desired"));

        platform.publish(topics.serviceInvoke("reboot"), "{\"id\":\"7\",\"version\":\"1.0\",\"params\":{\"delay\":5}}");
        // The service name in the topic selects onRebootInvoke, and delay comes from params.
        assertEquals("reboot 7 5", received.await("reboot"));

        platform.publish(topics.subTopoChange(), "{\"id\":\"8\",\"version\":\"1.0\",\"params\":{\"subList\":"
                + "[{\"productID\":\"SubPid\",\"deviceName\":\"s1\"}]}}");
        // subList entries are passed as maps, and the helper again replies 200 by itself.
        assertEquals("changed 8 [{productID=SubPid, deviceName=s1}]", received.await("changed"));
        assertEquals("{\"id\":\"8\",\"code\":200,\"msg\":\"success\"}", platform.await(topics.subTopoChangeReply()));
    }

    @Test
    public void subDeviceHelperDispatchesGatewayDownlinks() throws Exception {
        // Sub-device downlinks nest the target's productID, deviceName and its own params inside
        // params; the callback gets deviceName s1 and power true.
        platform.publish(topics.subPropertySet(), "{\"id\":\"9\",\"version\":\"1.0\",\"params\":{\"productID\":\"SubPid\","
                + "\"deviceName\":\"s1\",\"params\":{\"power\":true}}}");
        assertEquals("power 9 s1 true", received.await("power"));
        assertEquals("{\"id\":\"9\",\"code\":200,\"msg\":\"success\"}", platform.await(topics.subPropertySetReply()));

        // For a service invoke, identifier reset selects onResetInvoke and input carries its
        // arguments, so mode is 2.
        platform.publish(topics.subServiceInvoke(), "{\"id\":\"10\",\"version\":\"1.0\",\"params\":{\"productID\":\"SubPid\","
                + "\"deviceName\":\"s1\",\"identifier\":\"reset\",\"input\":{\"mode\":2}}}");
        assertEquals("reset 10 SubPid s1 2", received.await("reset"));

        platform.publish(topics.subPropertyGet(), "{\"id\":\"11\",\"version\":\"1.0\",\"params\":{\"productID\":\"SubPid\","
                + "\"deviceName\":\"s1\",\"params\":[\"power\",\"brightness\"]}}");
        assertEquals("get 11 s1 [power, brightness]", received.await("get"));
        assertEquals("{\"id\":\"11\",\"code\":200,\"msg\":\"success\",\"data\":{\"power\":true}}",
                platform.await(topics.subPropertyGetReply()));
        // The connection must still be up after all these downlinks have been handled.
        assertTrue(client.isConnected());
    }

    @Test
    public void helperIsGeneratedForModelWithoutProperties() throws Exception {
        // The EventPid model has events but no properties, yet its helper still offers uploadDone,
        // which posts on the gateway's event topic.
        MqttClientHelperEventPid.bind(client).uploadDone("12", true);
        assertEquals("{ok=true}", value(platform.await(topics.eventPost()), "done").toString());
    }
}
