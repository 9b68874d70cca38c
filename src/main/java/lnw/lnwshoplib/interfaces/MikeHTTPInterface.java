/*
 * Both onResponse overloads have empty bodies, so a subclass overrides only the one it needs.
 */
package lnw.lnwshoplib.interfaces;

import mike.utils.mikeHTTPInterf;

public class MikeHTTPInterface implements mikeHTTPInterf {
    @Override
    public void onResponse(String s) {

    }

    @Override
    public void onResponse(String s, Object obj) {

    }
}
