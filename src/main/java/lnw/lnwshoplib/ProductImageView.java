/*
 * Fragment that shows one product image, built from a URL and page position that newInstance
 * stores in its arguments. Its view is a full-size FrameLayout holding an inner frame inset by
 * padding on every side, which in turn holds a center-cropped ImageView loaded from the URL.
 * Tapping the image reports the position to the host activity.
 */
package lnw.lnwshoplib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import mike.utils.MikeUtils;

public class ProductImageView extends LnwFragment {
	
	String imgurl;
	ImageView mainv;
	int padding = 10;
	FrameLayout imgContainer;
	/**
	 * Stays -1 until onCreate reads the argument; getInt returns 0 if the key is absent.
	 */
	int position = -1;

	public static final ProductImageView newInstance(String url,int pos)
	{
		final ProductImageView f = new ProductImageView();
		// Arguments survive the system recreating the fragment, which is why onCreate reads the
		// values back from them.
		final Bundle bundle = new Bundle(2);
		bundle.putString("imgurl", url);
		bundle.putInt("pos", pos);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.imgurl = getArguments().getString("imgurl");
        this.position = getArguments().getInt("pos");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A container kept from an earlier view creation is detached from its old parent and
		// reused, so the image is not loaded again; a container without a parent falls through,
		// and a fresh tree is built.
		if( imgContainer!=null && imgContainer!=null && imgContainer.getParent()!=null) {
            ((ViewGroup)imgContainer.getParent()).removeView(imgContainer);
			return imgContainer;
		}
		else {
			mainv = new ImageView(getActivity().getApplicationContext());
            mainv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgContainer = new FrameLayout(getActivity().getApplicationContext());
			final FrameLayout ms = new FrameLayout(getActivity().getApplicationContext());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			// Margins are in pixels, so the image is inset 10 px on each side regardless of screen
			// density.
			mlp.setMargins(padding, padding, padding, padding);
            imgContainer.setLayoutParams(lp);
            ms.setLayoutParams(mlp);
			mainv.setLayoutParams(vlp);
			ms.addView(mainv); //2-3 is the container size
			imgContainer.addView(ms); //1 is the padding     FrameLayout(1(2(3)))
			MikeUtils.loadImageTo(imgurl,mainv,null);

			mainv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ProductView)getActivity()).onClickMainImage(position);
				}
			});
			return imgContainer;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Drawables are released before the fields are cleared, while imgContainer still
        // references the tree.
        MikeUtils.unbindDrawables(imgContainer,true); 
        System.gc();

        this.imgurl = null;
        this.mainv = null;
        this.imgContainer = null;
	}
}
