/*
 * Plain holder pairing one id and payload with its target handler.
 */
package com.galmelix.dispatch;

/** One packed image and the handler that receives it. */
final class SingleMessage {
	int          id;
	byte[]       payload;
	ImageHandler handler;
}
