/*
 * Builds a TLS socket factory that trusts the supplied X.509 certificates from an in-memory trust
 * store and can also present a client key from a second key store. Any failure is printed and
 * yields null, so callers must check the result.
 */
package com.pritania.onenet.studio.mqtt;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * <pre>
 *     desc   : 生成MQTTs连接所用的SSLSocketFactory，信任给定的X.509证书。
 * </pre>
 */
public class SslUtils {

    /**
     * @param certificates 受信任的证书输入流
     * @param keyStore     客户端密钥库，可为null
     * @param password     密钥库密码
     * @return SSLSocketFactory，失败时返回null
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream keyStore, String password) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, so the certificates added below are the
            // ones trusted and the JVM's default trust store is not consulted.
            trustStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                // Aliases are the indexes 0, 1, 2 and so on, giving each certificate a distinct
                // entry; each stream is closed once parsed.
                trustStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificate));
                certificate.close();
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            // With no key store the key managers stay null and no client certificate is offered.
            KeyManager[] keyManagers = null;
            if (keyStore != null) {
                KeyStore clientStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // The same password unlocks the store and its keys; a null password is passed on
                // as null, not as an empty array.
                clientStore.load(keyStore, password == null ? null : password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(clientStore, password == null ? null : password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the platform's default source.
            sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
