/*
 * Builds one row view from its position, reusable view, data object, inflater and parent;
 * implementations may throw.
 */
package lnw.lnwshoplib.interfaces;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface EasyAdapterInterface {
    View getView(int position, View convertView, Object data, LayoutInflater inflater, ViewGroup parent) throws Exception;
}
