package util;

/**
 * Writes lengths of time, given in milliseconds, for people to read.
 */
public class TimeCalculator {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * @return the time as hh:mm:ss, with the days in front when there are any, as in
     *         "2d 03:04:05"; a negative time gets a leading '-'
     */
    public static String getDuration(long millis) {
        if (millis < 0) {
            return "-" + getDuration(-millis);
        }
        long days = millis / DAY;
        long hours = (millis % DAY) / HOUR;
        long minutes = (millis % HOUR) / MINUTE;
        long seconds = (millis % MINUTE) / SECOND;
        String hms = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        return days > 0 ? days + "d " + hms : hms;
    }

    /**
     * @return the time in words, largest unit first, leaving out units that are zero, as in
     *         "1 hour 5 minutes 3 seconds"; under a second gives "0 seconds"
     */
    public static String getDurationDetailed(long millis) {
        long[] sizes = {DAY, HOUR, MINUTE, SECOND};
        String[] names = {"day", "hour", "minute", "second"};
        StringBuilder sb = new StringBuilder();
        long rest = Math.abs(millis);
        for (int i = 0; i < sizes.length; i++) {
            long n = rest / sizes[i];
            rest %= sizes[i];
            if (n > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(n).append(' ').append(names[i]);
                if (n != 1) {
                    sb.append('s');
                }
            }
        }
        if (sb.length() == 0) {
            sb.append("0 seconds");
        }
        return (millis < 0 ? "-" : "") + sb;
    }

    /**
     * @return the time in its two largest units, as in "3d 4h", "4h 12m", "12m 5s" or "5s"
     */
    public static String getDurationSimple(long millis) {
        long t = Math.abs(millis);
        String sign = millis < 0 ? "-" : "";
        if (t >= DAY) {
            return sign + (t / DAY) + "d " + ((t % DAY) / HOUR) + "h";
        } else if (t >= HOUR) {
            return sign + (t / HOUR) + "h " + ((t % HOUR) / MINUTE) + "m";
        } else if (t >= MINUTE) {
            return sign + (t / MINUTE) + "m " + ((t % MINUTE) / SECOND) + "s";
        }
        return sign + (t / SECOND) + "s";
    }
}
