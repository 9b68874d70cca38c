/*
 * Download callback carrying the result as an Object, plus two int ids.
 */
package lnw.lnwshoplib.interfaces;

public interface OnDownloadComplete {

    void onDownloadImageComplete(int shopID, Object callBack, int ID);

}
