/*
 * Callback with no arguments, invoked through its single CallBack method.
 */
package lnw.lnwshoplib.interfaces;

public interface BasicCall {
    void CallBack();
}
