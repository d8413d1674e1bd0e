package zesty.pinout.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are Unix milliseconds, shown in the phone's time zone; getTimezoneData names that zone.
 */
public class DateUtils {

    public static String formatGMTUnixTime(long timeMillis, String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(timeMillis));
    }

    /**
     * The current offset of the phone's time zone, e.g. "GMT+08:00".
     */
    public static String getTimezoneData() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+',
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
