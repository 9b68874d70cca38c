/*
 * Callback that reports a measured width and height as two ints.
 */
package lnw.lnwshoplib.interfaces;

public interface ReSizableImageViewInterface {
    void onMeasureDone(int w, int h);
}
