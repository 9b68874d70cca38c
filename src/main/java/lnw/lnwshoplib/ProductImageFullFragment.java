/*
 * Shows one product image full screen with pinch zoom, for a pager in `ProductImageFullView`. The
 * image comes either as a bitmap, carried in the arguments as PNG bytes, or as a URL. `onCreate`
 * unpacks the arguments and `onCreateView` builds an `ImageViewTouch` once and reuses it
 * afterwards. A single tap asks the host activity to toggle its title.
 */
package lnw.lnwshoplib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.ByteArrayOutputStream;

import mike.utils.MikeUtils;

public class ProductImageFullFragment extends LnwFragment {

    ImageViewTouch mainView;
    String imgurl = null;
    int position;
    Bitmap tmpimg = null;

    /**
     * A bitmap takes priority: it is stored as lossless PNG bytes and the URL is dropped. Only
     * without a bitmap is the URL stored.
     */
    public static final ProductImageFullFragment newInstance(Bitmap bitmap,String url,int pos)
    {
        ProductImageFullFragment f = new ProductImageFullFragment();
        Bundle bundle = new Bundle(2);
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bitmap != null) {
                // change bitmap to byte array
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] arr = stream.toByteArray();
                stream.close();
                bundle.putByteArray("image", arr);
            } else {
                bundle.putString("imgurl", url);
            }

            bundle.putInt("position",pos);
            f.setArguments(bundle);
        }catch(Exception e){
            MikeUtils.mikeHandleError(e,"ProductImageFullFragment:convert bitmap to byte array fail");
        }
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A URL means the image is loaded over the network, so the byte array is decoded only when
        // no URL was stored.
        position = getArguments().getInt("position");

        // get url
        imgurl = getArguments().getString("imgurl");

        if(imgurl == null){
            byte[] arr = getArguments().getByteArray("image");
            if(arr != null) {
                // An empty or missing byte array leaves `tmpimg` null, so `setImage` falls back to
                // the placeholder drawable.
                if (arr.length > 0) {
                    tmpimg = BitmapFactory.decodeByteArray(arr, 0, arr.length);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mainView != null) {
            if(mainView.getParent() != null) {
                ((ViewGroup) mainView.getParent()).removeView(mainView);
            }
            return mainView;
        }


        mainView = new ImageViewTouch(container.getContext(),null);
        mainView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mainView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // The tap can arrive after the fragment is detached, when there is no activity
                // whose title could be toggled.
                if(getActivity() != null) {
                    ((ProductImageFullView) getActivity()).toggleTitle();
                }
            }
        });


        // The tag carries the pager position, so the view for a given page can be found by the tag
        // "image#" plus that position.
        mainView.setTag("image#" + position);
        setImage();

        return mainView;
    }

    /**
     * The order is a decoded bitmap, then a URL, then the `no_image` drawable.
     */
    private void setImage(){
        if(tmpimg != null) {
            mainView.setImageBitmap(tmpimg);
        }else if(imgurl != null) {
            MikeUtils.loadImageTo(imgurl, mainView,new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    // A loaded bitmap is kept in `tmpimg`, so a later `setImage` reuses it without
                    // loading again. Returning false lets the loader display the image as usual.
                    if(resource instanceof Bitmap){
                        tmpimg = (Bitmap)resource;
                    }
                    return false;
                }
            });
        }else{
            mainView.setImageResource(R.drawable.no_image);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view and the bitmap when the fragment is destroyed.
        mainView = null; imgurl=null; tmpimg=null;
    }
}
