/*
 * Callback that receives the object whose playback has finished, passed as a plain Object.
 */
package com.belrizo.utils.listener;

public interface OnCompletionListener {
	public void onCompletion(Object media);

}
