/*
 * Full-screen activity that pages through the product image URLs passed in its launching Intent,
 * starting at a given position. A fragment-based adapter supplies the pages, and a row of dots
 * follows the current page: swiping updates the dots, and tapping a dot moves the pager. The title
 * frame and action bar slide away three seconds after start and toggle on taps. The shared
 * titleStatus flag, changed only when a slide animation ends, decides whether the next toggle
 * opens or closes. On back or Up, the current page index is returned to the caller as the result.
 */
package lnw.lnwshoplib;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchViewPager;

import mike.utils.MikeUtils;
import mike.utils.ProductFullImageAdapter;

public class ProductImageFullView extends LnwFragmentActivity {

	ImageViewTouchViewPager myPager;
	ProductFullImageAdapter myAdapter;
	ViewGroup titleView,mainView;
	/**
	 * True while the title is shown; it flips only in the animation end callbacks, so a toggle
	 * during a running slide repeats the same direction.
	 */
	boolean titleStatus = true;

    @Override
    protected void onDestroy() {
        // Drawables are released while the view tree still exists; the fields are cleared
        // afterwards, so a delayed closeTitle runnable finds mainView null and returns.
        MikeUtils.unbindDrawables(findViewById(android.R.id.content),true);
        System.gc();
        super.onDestroy();
        this.myPager = null;
        this.myAdapter = null;
        this.titleView = null;
        this.mainView = null;
    }

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		mainView = (ViewGroup) getLayoutInflater().inflate(R.layout.product_full_pager, null);
		myPager = (ImageViewTouchViewPager) mainView.findViewById(R.id.product_full_pager);
		setContentView(mainView);

		Intent prodIntent = getIntent();
		// All three extras come from the same launching Intent; position defaults to 0, and
		// imageurls may be null, which the dot count below treats as zero pages.
		final int pos = prodIntent.getIntExtra("position", 0);

		Intent prodTitleIntent = getIntent();
		final String productname = prodTitleIntent.getStringExtra("image_name");

		Intent imageurlIntent = getIntent();
		final String urls[] = imageurlIntent.getStringArrayExtra("imageurls");

		myAdapter = new ProductFullImageAdapter(getSupportFragmentManager(),urls);
		myPager.setAdapter(myAdapter);
		// Set after the adapter is attached so that the requested page exists.
		myPager.setCurrentItem(pos);

		titleView = (ViewGroup)mainView.findViewById(R.id.product_full_title_frame);
		MikeUtils.setTextView(titleView, R.id.product_full_name, productname);
		setTitle(productname);

		final LinearLayout dotContainer= (LinearLayout) mainView.findViewById(R.id.product_dots);
		// One dot per URL, with the dot at pos highlighted in white to match the page selected
		// above.
		MikeUtils.initDots(dotContainer,MikeUtils.getDisplaySize(this),(urls!=null)?urls.length:0,Color.WHITE,pos);

		myPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				MikeUtils.changeDots(dotContainer, position, Color.WHITE);
				// Resets the newly selected page to zoom 1 over 300 ms, but only if a view tagged
				// "image#" plus its index is currently attached to the pager.
				final ImageViewTouch imageViewTouch=(ImageViewTouch)myPager.findViewWithTag("image#"+position);
				if(imageViewTouch!=null)imageViewTouch.zoomTo(1f, 300);
				super.onPageSelected(position);
			}
		});

		// Each dot stores its own index as its tag, so its listener can jump the pager to it; for
		// example, tapping the third dot reads tag 2 and selects page 2.
		for (int i = 0; i < dotContainer.getChildCount(); i++) {
			final View dot = dotContainer.getChildAt(i);
			dot.setTag(i);
			dot.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
                    int currPos = (Integer)(v.getTag());
					MikeUtils.changeDots(dotContainer, currPos, Color.WHITE);
					myPager.setCurrentItem(currPos);
				}
			});
		}

		// Hide title after 3 secs
		Handler hideTitle = new Handler();
        // First automatic hide; closeTitle does nothing if a tap has already hidden the title.
        hideTitle.postDelayed(new Runnable()
        {
            @Override 
            public void run() {
                closeTitle();
            }
        }, 3000);  
        
        mainView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	toggleTitle();
            }
		});
	}

	public void toggleTitle(){
		if(titleStatus==true) //Slide down
		{
			this.closeTitle();
		}
		else //Slide up
		{
			this.openTitle();
		}
	}

	private void openTitle(){
		// Title is currently hide... will show first
        if( titleStatus!=true) {
        	// The action bar is used only from Honeycomb on, so older devices animate just the
        	// title frame.
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        		this.getActionBar().show();

            // Starts one title height below its resting place and slides up; fill-after keeps the
            // final position.
            TranslateAnimation slideUp = new TranslateAnimation(
                    0,  // fromXDelta
                    0,  // toXDelta
                    titleView.getHeight(),  // fromYDelta
                    0); // toYDelta
            slideUp.setDuration(400);
            slideUp.setFillAfter(true);
            titleView.startAnimation(slideUp);
            titleView.setVisibility(View.VISIBLE);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) { titleStatus = true; }
            });
        }
	}

	private void closeTitle() {
		// Guards the delayed runnables, which can fire after onDestroy has cleared mainView.
		if ( mainView==null)
			return;
		// ACTION : Hide title
        if( titleStatus==true) { //Title is currently show
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				this.getActionBar().hide();

            // Slides the frame down by its own height; it stays VISIBLE and is kept out of view
            // only by fill-after.
            TranslateAnimation slideDown = new TranslateAnimation(
                    0, // fromXDelta
                    0, // toXDelta
                    0, // fromYDelta
                    titleView.getHeight()); // toYDelta
            slideDown.setDuration(400);
            slideDown.setFillAfter(true);
            titleView.startAnimation(slideDown);
            titleView.setVisibility(View.VISIBLE);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                	// A new close is scheduled after each hide; if the title is reopened within 3
                	// seconds, that pending call hides it again, and otherwise it returns because
                	// titleStatus is false.
                	titleStatus = false;
                	// Hide title after 3 secs
            		Handler hideTitle = new Handler();
                    hideTitle.postDelayed(new Runnable() {
                        @Override 
                        public void run() {
                            closeTitle();
                        }
                    }, 3000);  
                }
            });
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation records the current page as the result, and the superclass still handles
		// the item.
		if(item.getItemId() == android.R.id.home) {
			setOutput();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity.
		setOutput();
		super.onBackPressed();
	}

	private void setOutput() {
		Intent output = new Intent();
		// The caller gets back the page the user ended on, under the same key it passed in.
		output.putExtra("position", myPager.getCurrentItem());
		setResult(RESULT_OK, output);
	}
}
