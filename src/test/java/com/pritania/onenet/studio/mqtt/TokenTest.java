/*
 * Checks that Token.assembleToken joins fixed inputs into one query string, percent-encoding the
 * resource path and signature.
 */
package com.pritania.onenet.studio.mqtt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TokenTest {

    @Test
    public void assemblesThePlatformTestVector() throws Exception {
        // Lowercasing the enum name SHA1 gives the method value sha1 seen in the expected string.
        assertEquals("version=2018-10-31&res=products%2Fp1%2Fdevices%2Fd1&et=1893456000&method=sha1&sign=6rY2zrhIMcgRHwZAM1mwzLSTiTo%3D",
                Token.assembleToken("2018-10-31", "products/p1/devices/d1", "1893456000",
                        Token.SignatureMethod.SHA1.name().toLowerCase(), "c2VjcmV0LWFjY2Vzcy1rZXk="));
    }
}
