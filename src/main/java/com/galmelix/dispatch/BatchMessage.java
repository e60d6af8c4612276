/*
 * Plain holder of parallel id and handler arrays that share one payload.
 */
package com.galmelix.dispatch;

/** Several images packed in one payload; handlers[i] receives the image of ids[i]. */
final class BatchMessage {
	int[]          ids;
	byte[]         payload;
	ImageHandler[] handlers;
}
