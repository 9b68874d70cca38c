/*
 * Callback that hands one boolean result to its CallBack method.
 */
package lnw.lnwshoplib.interfaces;

public interface BooleanCall {
    void CallBack(boolean b);
}
