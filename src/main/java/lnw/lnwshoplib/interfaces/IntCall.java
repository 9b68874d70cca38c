/*
 * Callback that hands one int to its CallBack method.
 */
package lnw.lnwshoplib.interfaces;

public interface IntCall {
    void CallBack(int n);
}
