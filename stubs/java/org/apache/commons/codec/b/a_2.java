// Stand-in for commons-codec under shrunk names (org.apache.commons.codec.b.a_2, b probably = digest):
// c(String) hands on to the real DigestUtils from commons-codec 1.16.0. Which hash the original used
// cannot be read from the source: md5Hex is a guess (it only matters for the server's sign check).
package org.apache.commons.codec.b;

import org.apache.commons.codec.digest.DigestUtils;

public final class a_2 {

    private a_2() {
    }

    public static String c(String data) {
        return DigestUtils.md5Hex(data);
    }
}
