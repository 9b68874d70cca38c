/*
 * Callback for a response string, with or without a caller-supplied tag object.
 */
package mike.utils;

public interface mikeHTTPInterf {
    void onResponse(String return_result);
    void onResponse(String return_result, Object onWhat);
}
