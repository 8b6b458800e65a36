package unnamed;

/**
 * The password as sent at login and stored as PASSWORDMD5_<user>: its MD5, 32 lower-case hex digits.
 */
public final class PasswordHasher {
    public String hash(String password) {
        byte[] d = new StringHasher().hash(password);
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < d.length; i++) {
            sb.append("0123456789abcdef".charAt((d[i] >> 4) & 15)).append("0123456789abcdef".charAt(d[i] & 15));
        }
        return sb.toString();
    }
}
