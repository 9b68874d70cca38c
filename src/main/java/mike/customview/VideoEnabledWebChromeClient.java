package mike.customview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient that plays a page's full-screen video in videoLayout: the video view goes into
 * it, the normal content is hidden, and the callback hears toggledFullscreen(true). Hiding the
 * video, from the page or by calling onHideCustomView, reverses this and reports false.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private final View nonVideoView;
	private final ViewGroup videoLayout;
	private final View loadingView;
	private View videoView;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	/**
	 * @param nonVideoView the view hidden while a video is full screen
	 * @param videoLayout the container that shows the video
	 * @param loadingView shown while the video loads; null for the WebView's default
	 * @param webView the WebView this client is set on
	 */
	public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
		this.nonVideoView = nonVideoView;
		this.videoLayout = videoLayout;
		this.loadingView = loadingView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one video at a time: a second one is refused at once.
		if (videoView != null) {
			callback.onCustomViewHidden();
			return;
		}
		videoView = view;
		videoViewCallback = callback;
		nonVideoView.setVisibility(View.INVISIBLE);
		videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		videoLayout.setVisibility(View.VISIBLE);
		if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(true);
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		onShowCustomView(view, callback);
	}

	/** Leaves full screen; does nothing when no video is shown. */
	@Override
	public void onHideCustomView() {
		if (videoView == null) return;
		videoLayout.setVisibility(View.GONE);
		videoLayout.removeView(videoView);
		nonVideoView.setVisibility(View.VISIBLE);
		CustomViewCallback callback = videoViewCallback;
		videoView = null;
		videoViewCallback = null;
		if (callback != null) callback.onCustomViewHidden();
		if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(false);
	}

	@Override
	public View getVideoLoadingProgressView() {
		return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
	}
}
