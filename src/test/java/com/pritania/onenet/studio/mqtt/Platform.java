/*
 * Plays the platform in tests. It picks a free local port and writes a broker config listening
 * there, with TLS files if asked, then launches the broker process and waits until the port
 * accepts connections. In plain mode a second Paho client subscribes to all $sys topics, queues
 * each arriving topic and payload, and can publish downlinks. await discards messages on other
 * topics, so messages must be awaited in the order they are sent. Recorder does the same for
 * device-side callback events.
 */
package com.pritania.onenet.studio.mqtt;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 测试用：在127.0.0.1的空闲端口上启动mosquitto作为平台的替身，并以第二个Paho客户端扮演平台，
 * 收取设备的上行消息、下发消息。
 */
class Platform implements MqttCallback {
    final int port;
    private final File config;
    private Process process;
    private org.eclipse.paho.client.mqttv3.MqttClient client;
    private final BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();

    Platform(boolean tls) throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // broker can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        config = File.createTempFile("mosquitto", ".conf");
        config.deleteOnExit();
        String text = "user root\nlistener " + port + " 127.0.0.1\nallow_anonymous true\n";
        if (tls) {
            // In TLS mode no platform client is created below, so publish and await cannot be used
            // and close skips the client.
            text += "cafile " + resource("/MQTTS-certificate.pem") + "\ncertfile " + resource("/server.pem")
                    + "\nkeyfile " + resource("/server.key") + "\n";
        }
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
        start();
        if (!tls) {
            client = new org.eclipse.paho.client.mqttv3.MqttClient("tcp://127.0.0.1:" + port, "platform", new MemoryPersistence());
            client.setCallback(this);
            client.connect();
            // Subscribing to $sys/# at QoS 1 captures the device uplinks; the platform's own
            // downlinks are also under $sys and land in the queue, where await skips them by
            // topic.
            client.subscribe("$sys/#", 1);
        }
    }

    static String resource(String name) throws Exception {
        // Turns the resource URL into a file path for the broker config, which needs the resource
        // to sit on disk rather than inside a jar.
        return new File(Platform.class.getResource(name).toURI()).getPath();
    }

    void start() throws Exception {
        // Uses the absolute binary path when it exists, otherwise relies on a PATH lookup.
        String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        // Broker output goes to a .log file next to the config, which the error below points to.
        process = new ProcessBuilder(binary, "-c", config.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(config.getPath() + ".log")).start();
        // Readiness is polled by opening a socket, up to 100 tries 100 ms apart, about 10 seconds,
        // before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("mosquitto 未能启动，见 " + config.getPath() + ".log");
    }

    void stop() throws InterruptedException {
        // waitFor makes sure the process has exited and freed the port before start is called
        // again, as the reconnect test does.
        process.destroy();
        process.waitFor();
    }

    void close() throws Exception {
        if (client != null) {
            // Forcible disconnect with no quiesce time and a one-second limit avoids waiting on
            // the broker.
            client.disconnectForcibly(0, 1000);
            client.close();
        }
        stop();
    }

    void publish(String topic, String json) throws Exception {
        // Published at QoS 1 without the retain flag, so only current subscribers receive it.
        client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /**
     * 等待设备在该主题上发出的消息，返回其载荷；其间其他主题的消息被跳过。
     */
    String await(final String topic) throws InterruptedException {
        return poll(messages, 10000, "消息, topic = " + topic, new Predicate<String[]>() {
            @Override
            public boolean test(String[] message) {
                // Exact topic match; messages on other topics, including the platform's own
                // publishes, are removed from the queue for good.
                return message[0].equals(topic);
            }
        })[1];
    }

    /**
     * 在timeout毫秒内取出队列中第一个符合条件的元素，其间不符合的被丢弃。
     */
    static <T> T poll(BlockingQueue<T> queue, long timeout, String what, Predicate<T> wanted) throws InterruptedException {
        // Each poll waits only for the time left, e.g. 10000 ms minus what has passed; after the
        // deadline the wait is non-positive, so poll returns null once the queue is empty and the
        // loop ends.
        long deadline = System.currentTimeMillis() + timeout;
        T item;
        while ((item = queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (wanted.test(item)) {
                return item;
            }
        }
        // Thrown as AssertionError so JUnit reports a missing message as a test failure.
        throw new AssertionError("未收到" + what);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Payloads are decoded as UTF-8, matching how the tests encode Chinese text.
        messages.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * 测试用：记录设备侧回调的事件，测试线程按顺序等待。
     */
    static class Recorder extends MqttClientCallback {
        /**
         * Filled from the client's callbacks and drained by the test thread; the blocking queue
         * carries events between those threads.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /**
         * 等待以prefix开头的事件并返回它；其间其他事件被跳过。
         */
        String await(final String prefix) throws InterruptedException {
            // Waits up to 15 seconds; events that don't start with prefix are discarded.
            return poll(events, 15000, "事件: " + prefix, new Predicate<String>() {
                @Override
                public boolean test(String event) {
                    return event.startsWith(prefix);
                }
            });
        }

        @Override
        public void onConnected(String serverURI) {
            events.add("connected " + serverURI);
        }

        @Override
        public void onConnectFailed(String serverURI, Throwable cause) {
            events.add("failed " + serverURI);
        }

        @Override
        public void onConnectionLost(Throwable cause) {
            events.add("lost");
        }

        @Override
        public void onReconnected(String serverURI) {
            events.add("reconnected " + serverURI);
        }

        @Override
        public void onReceiveMessage(String topic, byte[] payload) {
            // The topic and the UTF-8-decoded payload form one event string, so tests match both
            // together.
            events.add("message " + topic + " " + new String(payload, StandardCharsets.UTF_8));
        }

        @Override
        public void onMessageDelivered(byte[] payload) {
            // QoS 1 的消息送达后，Paho 不再保留其载荷
            events.add("delivered");
        }

        @Override
        public void onSubscribeSuccess(String topic) {
            events.add("subscribed " + topic);
        }
    }
}
