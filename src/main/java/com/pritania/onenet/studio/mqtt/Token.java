/*
 * Builds the authentication token: an HMAC over expiry, method, resource and version, keyed with
 * the Base64-decoded access key. The signature is then joined with those fields as URL query
 * parameters.
 */
package com.pritania.onenet.studio.mqtt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 *     desc   : 按平台协议生成安全鉴权token，用作连接密码及子设备绑定/解绑的sasToken。
 * </pre>
 */
public class Token {

    /**
     * 签名算法
     */
    public enum SignatureMethod {
        SHA1
    }

    /**
     * 生成token
     *
     * @param version         参数组版本号，例如 2018-10-31
     * @param resourceName    访问资源，例如 products/{productId}/devices/{deviceName}
     * @param expirationTime  过期时间，Unix秒数
     * @param signatureMethod 签名算法，例如 sha1
     * @param accessKey       Base64编码的访问密钥
     * @return token
     */
    public static String assembleToken(String version, String resourceName, String expirationTime, String signatureMethod, String accessKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // The four fields are joined by newlines in this fixed order; anyone checking the token
        // must rebuild the same string, so reordering changes the signature.
        String stringForSignature = expirationTime + "\n" + signatureMethod + "\n" + resourceName + "\n" + version;

        // 算法名由签名方法得出：sha1 对应 HmacSHA1
        String algorithm = "Hmac" + signatureMethod.toUpperCase();
        // An unknown method name fails here with NoSuchAlgorithmException.
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(accessKey), algorithm));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringForSignature.getBytes("UTF-8")));

        // res and sign are URL-encoded because the resource has slashes and a Base64 signature may
        // contain +, / and =; for example products/sp/devices/sd becomes
        // products%2Fsp%2Fdevices%2Fsd.
        return "version=" + version
                + "&res=" + URLEncoder.encode(resourceName, "UTF-8")
                + "&et=" + expirationTime
                + "&method=" + signatureMethod
                + "&sign=" + URLEncoder.encode(signature, "UTF-8");
    }
}
