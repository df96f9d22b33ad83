/*
 * Routes the library's log messages through one named java.util.logging logger at INFO, WARNING or
 * SEVERE. enable(false) raises its threshold to WARNING, which hides INFO output.
 */
package com.pritania.onenet.studio.mqtt;

import java.util.logging.Level;

public class Logger {
    /**
     * Static, so enable() changes the level for every client in the process.
     */
    private static java.util.logging.Logger delegate = java.util.logging.Logger.getLogger("OneNET-MQTT");

    //是否显示调试信息
    public static void enable(boolean enable) {
        // 关闭时只隐藏调试信息(INFO)，警告与错误仍然输出
        delegate.setLevel(enable ? Level.INFO : Level.WARNING);
    }

    public static void i(String msg) {
        delegate.log(Level.INFO, msg);
    }

    public static void w(String msg) {
        delegate.log(Level.WARNING, msg);
    }

    public static void e(String msg) {
        delegate.log(Level.SEVERE, msg);
    }

    public static void e(String msg, Throwable t) {
        delegate.log(Level.SEVERE, msg, t);
    }
}
