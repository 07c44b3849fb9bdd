package unnamed;

import java.util.Base64;

final class Base64Codec {

    /**
     * Flags 0 is the plain alphabet; line breaks are skipped and missing padding is accepted.
     */
    static byte[] decode(String str, int flags) {
        // flags is not read; any character outside the alphabet is skipped.
        return Base64.getMimeDecoder().decode(str);
    }
}
