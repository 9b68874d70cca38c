/*
 * Callback that hands one untyped Object to its CallBack method.
 */
package lnw.lnwshoplib.interfaces;

public interface ObjectCall {
    void CallBack(Object obj);
}
