package unnamed;

import java.util.TimeZone;

/**
 * Local clock: UTC plus one offset in ms, the time zone's at start and the user's after "Set clock".
 */
public final class TimeUtil {
    private static int clockOffset = Integer.parseInt(ConfigStore.getValueOrDefault("CLOCK_OFFSET", String.valueOf(TimeZone.getDefault().getRawOffset())));

    public static int getTimeZoneOffset() {
        return clockOffset;
    }

    public static void setClockOffset(int ms) {
        clockOffset = ms;
    }

    private static long local(long t) {
        return t + clockOffset;
    }

    private static int floorDiv(long a, long b) {
        long q = a / b;
        return (int) (a % b < 0 ? q - 1 : q);
    }

    private static String pad2(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** HH:MM, 24-hour. */
    public static String formatTime(long t) {
        int minutes = floorDiv(local(t), 60000L);
        int m = ((minutes % 1440) + 1440) % 1440;
        return pad2(m / 60) + ":" + pad2(m % 60);
    }

    public static String format(long t) {
        return formatTime(t);
    }

    /** MM-DD of the local date. */
    public static String formatDate(long t) {
        // civil date from days since 1970-01-01
        int z = floorDiv(local(t), 86400000L) + 719468;
        int era = (z >= 0 ? z : z - 146096) / 146097;
        int doe = z - era * 146097;
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        int mp = (5 * doy + 2) / 153;
        int d = doy - (153 * mp + 2) / 5 + 1;
        int month = mp < 10 ? mp + 3 : mp - 9;
        return pad2(month) + "-" + pad2(d);
    }

    public static boolean isSameDay(long a, long b) {
        return floorDiv(local(a), 86400000L) == floorDiv(local(b), 86400000L);
    }
}
