/*
 * Builds MQTT topic strings for one device. Each lies under $sys/{productId}/{deviceName}/thing/,
 * except all(), which returns the wildcard $sys/{productId}/{deviceName}/#. Most methods come in
 * pairs of a topic and its reply topic. Reply topics end in either /reply or _reply, and the
 * string must match exactly. MqttClient publishes to the upload and reply topics and subscribes
 * only to all(), so downlink topics such as property/set and sub/topo/change arrive through that
 * one subscription.
 */
package com.pritania.onenet.studio.mqtt;

public class Topics {
    private String productId;
    private String deviceName;

    /**
     * Values are concatenated unchecked: a null becomes the text "null" in every topic, and a '/'
     * inside either one adds topic levels.
     */
    public Topics(String productId, String deviceName) {
        this.productId = productId;
        this.deviceName = deviceName;
    }

    /**
     * Example: productId "p1" and deviceName "d1" give "$sys/p1/d1/thing/property/post".
     */
    public String propertyPost() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/post";
    }

    public String propertyPostReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/post/reply";
    }

    public String propertySet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/set";
    }

    /**
     * Ends in set_reply, unlike the /reply suffix of the post topics; get, sub/topo/change and the
     * service invoke replies also use the underscore form.
     */
    public String propertySetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/set_reply";
    }

    public String propertyGet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/get";
    }

    public String propertyGetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/get_reply";
    }

    public String eventPost() {
        return "$sys/" + productId + "/" + deviceName + "/thing/event/post";
    }

    public String eventPostReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/event/post/reply";
    }

    public String packPost() {
        return "$sys/" + productId + "/" + deviceName + "/thing/pack/post";
    }

    public String packPostReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/pack/post/reply";
    }

    public String historyPost() {
        return "$sys/" + productId + "/" + deviceName + "/thing/history/post";
    }

    public String historyPostReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/history/post/reply";
    }

    /**
     * identifier becomes its own topic level, e.g. "reboot" gives .../thing/service/reboot/invoke;
     * invokeReply builds the matching .../reboot/invoke_reply.
     */
    public String serviceInvoke(String identifier) {
        return "$sys/" + productId + "/" + deviceName + "/thing/service/" + identifier + "/invoke";
    }

    public String invokeReply(String identifier) {
        return "$sys/" + productId + "/" + deviceName + "/thing/service/" + identifier + "/invoke_reply";
    }

    public String propertyDesiredGet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/desired/get";
    }

    public String propertyDesiredGetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/desired/get/reply";
    }

    public String propertyDesiredDelete() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/desired/delete";
    }

    public String propertyDesiredDeleteReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/desired/delete/reply";
    }

    public String subTopoAdd() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/add";
    }

    public String subTopoAddReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/add/reply";
    }

    public String subTopoDelete() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/delete";
    }

    public String subTopoDeleteReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/delete/reply";
    }

    public String subTopoGet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/get";
    }

    public String subTopoGetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/get/reply";
    }

    /**
     * 用于网关下绑定的子设备发生变化(添加/删除)时，平台推送变化的拓扑关系。
     *
     * @return 主题名称
     */
    public String subTopoChange() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/change";
    }

    public String subTopoChangeReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/change_reply";
    }

    /**
     * 当子设备上线时，通过网关以该主题上报子设备上线。
     *
     * @return 主题名称
     */
    public String subLogin() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/login";
    }

    public String subLoginReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/login/reply";
    }

    /**
     * 当子设备下线时，通过网关以该主题上报子设备下线。
     *
     * @return 主题名称
     */
    public String subLogout() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/logout";
    }

    public String subLogoutReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/logout/reply";
    }

    public String subPropertyGet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/property/get";
    }

    public String subPropertyGetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/property/get_reply";
    }

    public String subPropertySet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/property/set";
    }

    public String subPropertySetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/property/set_reply";
    }

    /**
     * 通过网关下发子设备的服务调用请求
     *
     * @return 主题名称
     */
    public String subServiceInvoke() {
        // Unlike serviceInvoke, it takes no identifier: every sub-device service call shares this
        // one topic.
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/service/invoke";
    }

    /**
     * 子设备响应网关下发的平台服务调用请求。
     * @return 主题名称
     */
    public String subServiceInvokeReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/service/invoke_reply";
    }

    /**
     * In MQTT, a trailing # matches this level and every level below it, so one subscription
     * covers every topic above for this device, including the reply topics the device publishes
     * to.
     */
    public String all() {
        return "$sys/" + productId + "/" + deviceName + "/#";
    }
}
