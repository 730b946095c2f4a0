/*
 * Forwards MediaPlayer completion to the overlay view: it first stops the view's drawing loop,
 * then calls the view's listener with the view itself as the media argument.
 */
package com.belrizo.utils.view;

import android.media.MediaPlayer;

final class CompletionRelay implements MediaPlayer.OnCompletionListener {
	private PreVideoSurfaceView surfaceView;
	CompletionRelay(final PreVideoSurfaceView media) {
		surfaceView = media;
	}

	public final void onCompletion(final MediaPlayer media) {
		surfaceView.stop();
		if (surfaceView.completionListener != null) {
			surfaceView.completionListener.onCompletion(surfaceView);
		}
	}
}
