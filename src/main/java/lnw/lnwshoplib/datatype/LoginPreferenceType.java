/*
 * Collects the string keys for stored login cookie, notification back-off and message-count
 * preferences, and holds nothing but constants.
 */
package lnw.lnwshoplib.datatype;

public final class LoginPreferenceType {
    public static final String cookie = "cookie", cookie_time = "cookie_time";
    public static final String notify_backoff_start = "backoff_start";
    public static final String history_mode = "history_mode";
    /**
     * Key strings differ from field names, for example notify_interval maps to "noti_interval", so
     * always use the constant.
     */
    public static final String notify_interval = "noti_interval";
    public static final String notify_fail_times = "noti_fails", msg_count = "msg_count";
    public static final String msg_last_time = "last_msg_time", msg_last_amount = "msg_last_amount";
    public static final String status = "status";

}
