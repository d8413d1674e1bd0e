/*
 * Defines a shared string constant used as a tag for log messages.
 */
package zesty.pinout;

public class Constants {

    public static final String LogTAG = "PINOUT";
}
