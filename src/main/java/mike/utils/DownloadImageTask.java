/*
 * Downloads one image off the main thread as an AsyncTask. The result goes either to a listener,
 * along with the position given at construction, or straight into the ImageView when no listener
 * is set.
 */
package mike.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import lnw.lnwshoplib.interfaces.OnDownloadComplete;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    String url;
    int position;
    private OnDownloadComplete listener=null;
    public DownloadImageTask(ImageView bmImage) {
        myDownloadImageTask(bmImage,0,null);
    }

    public DownloadImageTask(ImageView bmImage, int position,OnDownloadComplete listener) {
        myDownloadImageTask(bmImage,position,listener);
    }
    public DownloadImageTask(ImageView bmImage, OnDownloadComplete listener) {
        myDownloadImageTask(bmImage,0,listener);
    }

    /**
     * All three constructors come here. position defaults to 0 and the listener to null.
     */
    public void myDownloadImageTask(ImageView bmImage, int position,OnDownloadComplete listener){
        this.bmImage = bmImage;
        this.listener = listener;
        this.position = position;
    }



    /**
     * Only the first argument is used as the URL. A null URL, or a failed download or decode,
     * returns a null bitmap; failures are passed to mikeHandleError.
     */
    protected Bitmap doInBackground(String... strAddress) {
        Bitmap bmImage = null;
        this.url = strAddress[0];
        if(url==null)
            return null;
        Log.d("load image", url);
        try (InputStream in = new URL(url).openStream()) {
            bmImage = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e, "Load Image fail " + url);
        }
        return bmImage;
    }

    /**
     * With a listener, the ImageView is left untouched and the third argument is always 0; an
     * exception from the listener is caught and logged with the URL. Without a listener, a null
     * bitmap clears the image.
     */
    protected void onPostExecute(Bitmap bitmap) {
        if(listener!=null){
            try {
                listener.onDownloadImageComplete(position,bitmap,0);
            }catch(Exception e){
                Log.e("lnw", "load image done but can't send message (" + url + ")");
                MikeUtils.mikeHandleError(e);
            }
        }else {
            bmImage.setImageBitmap(bitmap);
        }
    }
}
