/*
 * Multipart HTTP body that reports upload progress. writeTo wraps the target stream in a
 * CountingOutputStream, which passes every write through and then calls the listener with the
 * running byte total.
 */
package com.garlarex.location.mwmapplib.service.file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public ProgressMultipartEntity(final HttpMultipartMode mode,
			final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public ProgressMultipartEntity(HttpMultipartMode mode,
			final String boundary, final Charset charset,
			final ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counter starting at zero is made on each writeTo call, so writing the entity again
		// reports progress from zero.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static interface ProgressListener {
		void onProgress(long bytesWritten);
	}

	/**
	 * Counts the bytes passed to the wrapped stream. The listener must not be null, because every
	 * write calls it.
	 */
	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long count;

		public CountingOutputStream(final OutputStream out,
				final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.count = 0L;
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			this.count++;
			(this.listener).onProgress(this.count);
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			out.write(buffer, offset, length);
			// The listener receives cumulative totals, not chunk sizes. For example, writes of
			// 1024 and then 300 bytes report 1024 and then 1324.
			this.count += length;
			(this.listener).onProgress(this.count);
		}
	}

}
