/*
 * Adds nothing to the platform controller; LiveVideoView accepts only this type through
 * setmMediaController.
 */
package com.quavinia.tvback;

import android.content.Context;

/**
 * The app's playback controller for the video pane.
 */
public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}

}
