package unnamed;

/**
 * MD5 (RFC 1321) of the UTF-8 bytes of a string, written out for CLDC, which has no digest API.
 */
public final class StringHasher {
    private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] K = new int[64];

    static {
        // K[i] = floor(abs(sin(i + 1)) * 2^32)
        for (int i = 0; i < 64; i++) {
            K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    /** The 16-byte digest. */
    public byte[] hash(String s) {
        return md5(StringUtil.toBytes(s));
    }

    public static byte[] md5(byte[] msg) {
        int n = ((msg.length + 8) / 64 + 1) * 64;
        byte[] buf = new byte[n];
        System.arraycopy(msg, 0, buf, 0, msg.length);
        buf[msg.length] = (byte) 0x80;
        long bits = (long) msg.length * 8;
        for (int i = 0; i < 8; i++) {
            buf[n - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int off = 0; off < n; off += 64) {
            for (int i = 0; i < 16; i++) {
                int p = off + i * 4;
                m[i] = (buf[p] & 0xFF) | ((buf[p + 1] & 0xFF) << 8) | ((buf[p + 2] & 0xFF) << 16) | ((buf[p + 3] & 0xFF) << 24);
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int t = d;
                d = c;
                c = b;
                int x = a + f + K[i] + m[g];
                int r = S[(i >> 4) * 4 + (i & 3)];
                b = b + ((x << r) | (x >>> (32 - r)));
                a = t;
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        byte[] out = new byte[16];
        int[] h = {a0, b0, c0, d0};
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
        }
        return out;
    }
}
