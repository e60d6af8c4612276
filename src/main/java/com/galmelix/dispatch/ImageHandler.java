/*
 * Callback interface through which decoded images are handed to their consumers.
 */
package com.galmelix.dispatch;

import com.galmelix.markup.Image;

/** Takes an image the dispatcher has made from queued data, after being told its id. */
public interface ImageHandler {
	void handleId(int id);
	void handleImage(Image image);
}
