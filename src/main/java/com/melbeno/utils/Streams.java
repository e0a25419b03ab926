package com.melbeno.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class Streams {
	/**
	 * One strongly held buffer plus soft-referenced spares the GC may clear; each 4096-byte buffer
	 * belongs to one caller between get and release.
	 */
	static LinkedList<SoftReference<byte[]>> bufferPool = new LinkedList<SoftReference<byte[]>>();
	static byte[] mainBuffer = new byte[4096];

	private static synchronized byte[] getBuffer() {
		byte[] buf;
		// try to get recycled buffer
		if (mainBuffer == null) {
			// try to get a buffer from the pool
			while (bufferPool.size() > 0) {
				buf = bufferPool.remove().get();
				// A cleared reference yields null, so the search goes on.
				if (buf != null)
					return buf;
			}
			// create a new one, if all else fails
			buf = new byte[4096];
		} else {
			// use main buffer
			buf = mainBuffer;
			mainBuffer = null;
		}
		return buf;
	}

	private static synchronized void releaseBuffer(byte[] buf) {
		if (mainBuffer == null) {
			mainBuffer = buf;
		} else {
			bufferPool.add(new SoftReference<byte[]>(buf));
		}
	}

	public static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte[] buf = getBuffer();
		int len;

		// Neither stream is closed here; only out is flushed.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		out.flush();

		releaseBuffer(buf);
	}
}
