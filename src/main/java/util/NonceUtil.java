package util;

import java.util.UUID;

public class NonceUtil {

    /**
     * A fresh nonce for one shake request of the given tag: 32 hex digits, never repeated.
     */
    public static String generate(String tag) {
        return Md5Util.md5(tag + ":" + UUID.randomUUID() + ":" + System.nanoTime());
    }
}
