/*
 * Integration tests for the device client, run against a local broker started by Platform, with a
 * second client acting as the platform. Most tests share one broker, started and stopped once per
 * class; the TLS, refused-port and broker-restart tests start their own. Each test uses its own
 * device name, so topics on the shared broker don't collide. The tests then compare the exact JSON
 * the broker sees, or the callback events recorded in order.
 */
package com.pritania.onenet.studio.mqtt;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MqttClientTest {
    /**
     * Device access key, also used by ThingModelTest; SUB_KEY is the sub-device key that the bind
     * and unbind sasTokens are checked against.
     */
    static final String KEY = "c2VjcmV0LWFjY2Vzcy1rZXk=";
    static final String SUB_KEY = "c3ViLWRldmljZS1rZXk=";
    static Platform platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = new Platform(false);
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.close();
    }

    /**
     * All test devices belong to product p1 over plain TCP to localhost, so each client subscribes
     * to $sys/p1/<deviceName>/#, as asserted below.
     */
    static MqttClient.Builder builder(String deviceName, int port) {
        return new MqttClient.Builder().productId("p1").deviceName(deviceName).accessKey(KEY)
                .ssl(false).host("127.0.0.1").port(port);
    }

    /**
     * 连接并等待订阅成功，返回onConnected与onSubscribeSuccess事件
     */
    static String connect(MqttClient client, Platform.Recorder recorder) throws Exception {
        client.addCallback(recorder);
        client.connect();
        return recorder.await("connected") + ", " + recorder.await("subscribed");
    }

    /**
     * Disconnects first and then releases the client; after close it can no longer connect, as the
     * failure test checks.
     */
    static void close(MqttClient client) {
        client.disconnect();
        client.close();
    }

    @Test
    public void connectsAndSubscribesToItsTopics() throws Exception {
        MqttClient client = builder("d1", platform.port).build();
        assertEquals("connected tcp://127.0.0.1:" + platform.port + ", subscribed $sys/p1/d1/#",
                connect(client, new Platform.Recorder()));
        assertTrue(client.isConnected());
        close(client);
    }

    @Test
    public void connectsOverTlsWithCertFileAndWithBundledCertificate() throws Exception {
        Platform tls = new Platform(true);
        try {
            MqttClient withFile = builder("t1", tls.port).ssl(true)
                    .cert(new File(Platform.resource("/MQTTS-certificate.pem"))).build();
            assertEquals("connected ssl://127.0.0.1:" + tls.port + ", subscribed $sys/p1/t1/#",
                    connect(withFile, new Platform.Recorder()));
            MqttClient bundled = builder("t2", tls.port).ssl(true).build();
            assertEquals("connected ssl://127.0.0.1:" + tls.port + ", subscribed $sys/p1/t2/#",
                    connect(bundled, new Platform.Recorder()));
            close(withFile);
            close(bundled);
        } finally {
            tls.close();
        }
    }

    @Test
    public void receivesDownlinkWithTopicAndPayload() throws Exception {
        MqttClient client = builder("r1", platform.port).build();
        Platform.Recorder recorder = new Platform.Recorder();
        connect(client, recorder);
        // The platform client publishes on the device's property-set topic; the device callback
        // must get topic and payload unchanged.
        platform.publish("$sys/p1/r1/thing/property/set", "{\"id\":\"1\",\"params\":{\"temp\":20}}");
        assertEquals("message $sys/p1/r1/thing/property/set {\"id\":\"1\",\"params\":{\"temp\":20}}",
                recorder.await("message "));
        close(client);
    }

    @Test
    public void postsUplinksAndRepliesOnTheirTopics() throws Exception {
        MqttClient client = builder("u1", platform.port).build();
        Platform.Recorder recorder = new Platform.Recorder();
        connect(client, recorder);
        // Builds the expected topic names for product p1 and device u1, which platform.await
        // filters by.
        Topics topics = new Topics("p1", "u1");

        // 中文字符串按UTF-8发出(测试JVM的默认字符集为US-ASCII)
        client.postProperties("1", singletonMap("label", singletonMap("value", "温度")));
        assertEquals("{\"id\":\"1\",\"version\":\"1.0\",\"params\":{\"label\":{\"value\":\"温度\"}}}", platform.await(topics.propertyPost()));
        // Checks that the delivery callback fires for the first post before moving on.
        recorder.await("delivered");
        client.postEvents("2", singletonMap("alarm", singletonMap("value", singletonMap("code", 7))));
        assertEquals("{\"id\":\"2\",\"version\":\"1.0\",\"params\":{\"alarm\":{\"value\":{\"code\":7}}}}", platform.await(topics.eventPost()));
        client.postPackData("3", singletonMap("a", 1), singletonMap("b", 2));
        assertEquals("{\"id\":\"3\",\"version\":\"1.0\",\"params\":[{\"a\":1},{\"b\":2}]}", platform.await(topics.packPost()));
        client.postHistoryData("4", singletonMap("a", 1));
        assertEquals("{\"id\":\"4\",\"version\":\"1.0\",\"params\":[{\"a\":1}]}", platform.await(topics.historyPost()));
        client.getDesiredProperties("5", "a", "b");
        assertEquals("{\"id\":\"5\",\"version\":\"1.0\",\"params\":[\"a\",\"b\"]}", platform.await(topics.propertyDesiredGet()));
        client.deleteDesiredProperties("6", "a");
        assertEquals("{\"id\":\"6\",\"version\":\"1.0\",\"params\":{\"a\":{}}}", platform.await(topics.propertyDesiredDelete()));
        // The float overload adds a version to the deleted property, so 2f appears as 2.0, while
        // the plain overload sends an empty object.
        client.deleteDesiredProperties("7", 2f, "a");
        assertEquals("{\"id\":\"7\",\"version\":\"1.0\",\"params\":{\"a\":{\"version\":2.0}}}", platform.await(topics.propertyDesiredDelete()));
        client.replyPropertiesSet("8", 200, "ok");
        assertEquals("{\"id\":\"8\",\"code\":200,\"msg\":\"ok\"}", platform.await(topics.propertySetReply()));
        client.replyPropertiesGet("9", 200, "ok", singletonMap("a", 1));
        assertEquals("{\"id\":\"9\",\"code\":200,\"msg\":\"ok\",\"data\":{\"a\":1}}", platform.await(topics.propertyGetReply()));
        // A null msg is left out of the JSON rather than sent as null, as the expected payload
        // shows.
        client.replyInvoke("reboot", "10", 500, null, singletonMap("r", 1));
        assertEquals("{\"id\":\"10\",\"code\":500,\"data\":{\"r\":1}}", platform.await(topics.invokeReply("reboot")));
        close(client);
    }

    @Test
    public void sendsGatewayRequestsForSubDevices() throws Exception {
        MqttClient client = builder("g1", platform.port).build();
        connect(client, new Platform.Recorder());
        Topics topics = new Topics("p1", "g1");

        // Bind and unbind carry productID, deviceName and a sasToken signed with the sub-device
        // key, checked by assertSubDeviceSigned.
        client.bindSubDevice("1", "sp", "sd", SUB_KEY);
        assertSubDeviceSigned(platform.await(topics.subTopoAdd()));
        client.unbindSubDevice("2", "sp", "sd", SUB_KEY);
        assertSubDeviceSigned(platform.await(topics.subTopoDelete()));
        client.getSubDevices("3");
        // Listing sub-devices sends only id and version, with no params.
        assertEquals("{\"id\":\"3\",\"version\":\"1.0\"}", platform.await(topics.subTopoGet()));
        client.subDeviceLogin("4", "sp", "sd");
        // Login and logout params are compared as parsed maps, so key order in the JSON does not
        // matter.
        assertEquals(subDevice(), params(platform.await(topics.subLogin())));
        client.subDeviceLogout("5", "sp", "sd");
        assertEquals(subDevice(), params(platform.await(topics.subLogout())));
        client.replySubDeviceChange("6", 200, "ok");
        assertEquals("{\"id\":\"6\",\"code\":200,\"msg\":\"ok\"}", platform.await(topics.subTopoChangeReply()));
        client.replySubDevicePropertiesGet("7", 200, "ok", singletonMap("a", 1));
        assertEquals("{\"id\":\"7\",\"code\":200,\"msg\":\"ok\",\"data\":{\"a\":1}}", platform.await(topics.subPropertyGetReply()));
        client.replySubDevicePropertiesSet("8", 200, "ok");
        assertEquals("{\"id\":\"8\",\"code\":200,\"msg\":\"ok\"}", platform.await(topics.subPropertySetReply()));
        client.replySubDeviceServiceInvoke("9", 200, "ok", singletonMap("r", 1));
        assertEquals("{\"id\":\"9\",\"code\":200,\"msg\":\"ok\",\"data\":{\"r\":1}}", platform.await(topics.subServiceInvokeReply()));
        close(client);
    }

    static Map params(String json) {
        // Gson parses into maps whose numbers are Double, so callers compare against parsed maps
        // or strings such as 3.0.
        return (Map) new Gson().fromJson(json, Map.class).get("params");
    }

    private static Map subDevice() {
        return new Gson().fromJson("{\"productID\":\"sp\",\"deviceName\":\"sd\"}", Map.class);
    }

    /**
     * sasToken 须以子设备的 accessKey 为 products/sp/devices/sd 签名
     */
    private static void assertSubDeviceSigned(String json) throws Exception {
        Map params = params(json);
        // The token changes with its expiry, so it is removed before the remaining params are
        // compared exactly.
        String sasToken = (String) params.remove("sasToken");
        assertEquals(subDevice(), params);
        // Extracts the et digits; the pattern needs another parameter after et, which the token's
        // fixed order provides with method.
        String et = sasToken.replaceAll(".*&et=(\\d+)&.*", "$1");
        // et is in seconds, so it is compared with the current millisecond time divided by 1000
        // and must lie in the future.
        assertTrue(Long.parseLong(et) > System.currentTimeMillis() / 1000);
        // Rebuilding from the same et, resource and SUB_KEY must give the identical string, which
        // proves the client signed with the sub-device key.
        assertEquals(Token.assembleToken("2018-10-31", "products/sp/devices/sd", et, "sha1", SUB_KEY), sasToken);
    }

    @Test
    public void reportsConnectFailureAndReconnectsAfterBrokerRestart() throws Exception {
        int unused;
        // Binding port 0 and then closing the socket yields a free port with nothing listening, so
        // the connect below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        MqttClient refused = builder("f1", unused).build();
        Platform.Recorder failures = new Platform.Recorder();
        refused.addCallback(failures);
        refused.connect();
        // A refused connect is reported through onConnectFailed with the tcp URI.
        assertEquals("failed tcp://127.0.0.1:" + unused, failures.await("failed"));
        refused.close();

        Platform own = new Platform(false);
        try {
            // A separate broker is used because this test stops it, which would break the shared
            // one for the other tests.
            MqttClient client = builder("f2", own.port).autoReconnect(true).build();
            Platform.Recorder recorder = new Platform.Recorder();
            connect(client, recorder);
            // Stopping the broker process drops the connection; start reuses the same config and
            // port, so auto-reconnect can reach it again.
            own.stop();
            recorder.await("lost");
            own.start();
            assertEquals("reconnected tcp://127.0.0.1:" + own.port, recorder.await("reconnected"));
            // After reconnecting, the client subscribes to its topic filter again.
            recorder.await("subscribed $sys/p1/f2/#");
            close(client);
            try {
                // After close, connect must throw IllegalStateException; reaching fail means it
                // did not.
                client.connect();
                fail("close() 之后 connect() 应抛出 IllegalStateException");
            } catch (IllegalStateException expected) {
            }
        } finally {
            own.close();
        }
    }

    @Test
    public void connectsAgainRightAfterDisconnect() throws Exception {
        MqttClient client = builder("x1", platform.port).build();
        Platform.Recorder recorder = new Platform.Recorder();
        connect(client, recorder);
        // Disconnecting and at once reconnecting the same client must work; the recorder added
        // earlier receives the new connected and subscribed events.
        client.disconnect();
        client.connect();
        recorder.await("connected");
        recorder.await("subscribed $sys/p1/x1/#");
        close(client);
    }

    @Test
    public void debugLogOffStillShowsErrors() {
        final List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler captures each message logged under the OneNET-MQTT name.
        java.util.logging.Logger.getLogger("OneNET-MQTT").addHandler(handler);
        // The builder is never built; calling showDebugLog(false) on it is expected on its own to
        // change what Logger emits.
        new MqttClient.Builder().showDebugLog(false);
        Logger.i("调试");
        Logger.e("错误");
        Logger.enable(true);
        java.util.logging.Logger.getLogger("OneNET-MQTT").removeHandler(handler);
        // Only the error message is expected, because the info message is dropped while debug
        // logging is off.
        assertEquals(Collections.singletonList("错误"), logged);
    }
}
