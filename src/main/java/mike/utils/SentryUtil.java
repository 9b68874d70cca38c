/*
 * Creates a new Sentry guest User, id "0" and username "GUEST", on every call.
 */
package mike.utils;

import io.sentry.event.User;

public class SentryUtil {
    public static User getGuestUser() {
        return new User("0","GUEST",null,"");
    }
}
