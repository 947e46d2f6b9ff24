/*
 * Extends the platform VideoView with a switchable measuring mode and with a pause key that
 * reports to a Handler set by its owner.
 */
package com.quavinia.tvback;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.VideoView;

/**
 * The video pane. In full screen, where it has focus, the centre or Enter key pauses and resumes
 * and tells the pause handler (1 paused, 0 playing).
 */
public class LiveVideoView extends VideoView {

	private Handler pHandler;
	// 3 fills the frame; 7 keeps the video's own aspect in the windowed pane
	private int scale = 7;

	public LiveVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setpHandler(Handler pHandler) {
		this.pHandler = pHandler;
	}

	public void setmMediaController(MediaController mediaController) {
		setMediaController(mediaController);
	}

	public void selectScales(int scale) {
		this.scale = scale;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with a zero minimum takes the size the parent offers, so the pane
		// stretches to its frame whatever the video's shape. Any other scale uses VideoView's own
		// measure, which keeps the aspect.
		if (scale == 3) {
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// setpHandler must have run before this key arrives. Returning true consumes the key, so
		// the activity does not also act on it.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			if (isPlaying()) {
				pause();
				pHandler.sendEmptyMessage(1);
			} else {
				start();
				pHandler.sendEmptyMessage(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
