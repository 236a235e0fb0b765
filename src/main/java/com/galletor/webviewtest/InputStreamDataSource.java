package com.galletor.webviewtest;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Serves an ExoPlayer DataSource from an already-open stream; the stream cannot be reopened after
 * close.
 */
public class InputStreamDataSource implements DataSource {

	private InputStream inputStream;
	private long bytesRemaining;
	private boolean opened;
	private Uri uri;
	private WeakReference<Cast> castRef;

	public InputStreamDataSource(InputStream inputStream, WeakReference<Cast> castRef)
	{
		this.inputStream = inputStream;
		this.castRef = castRef;
	}

	@Override
	public void addTransferListener(TransferListener transferListener) { }

	public long open(DataSpec dataSpec)
	{
		try
		{
			uri = dataSpec.uri;

			// One skip call may skip less than requested, and that is treated here as end of
			// stream.
			long skipped = inputStream.skip(dataSpec.position);
			if (skipped < dataSpec.position)
			{
				throw new EOFException();
			}

			if (dataSpec.length != C.LENGTH_UNSET)
			{
				bytesRemaining = dataSpec.length;
			}
			else
			{
				bytesRemaining = C.LENGTH_UNSET;
			}
		} catch (IOException e)
		{
			e.printStackTrace();

			// A failure looks like unknown length.
			return C.LENGTH_UNSET;
		}

		opened = true;

		return bytesRemaining;    // usually -1 for streaming
	}


	public int read(byte[] buffer, int offset, int max)
	{
        if (max == 0)
            return 0;

		if (bytesRemaining == 0)
		{
			return C.RESULT_END_OF_INPUT;
		}

		int readLength;
		try
		{
            if (bytesRemaining == C.LENGTH_UNSET)
            	readLength = max;
            else
                readLength = (int) Math.min(bytesRemaining, max);

			int bytesRead = inputStream.read(buffer, offset, readLength);

			if (bytesRead == C.RESULT_END_OF_INPUT)
			{
				return C.RESULT_END_OF_INPUT;
			}

			if (bytesRemaining != C.LENGTH_UNSET)
			{
				bytesRemaining -= bytesRead;
			}

			// Each successful read records the time on the Cast if it still exists, for stall
			// checks.
			Cast cast = castRef.get();
			if (cast != null)
				cast.lastTimeDataReceived = SystemClock.elapsedRealtime();

			return bytesRead;
		}
		catch (IOException e)
		{
			e.printStackTrace();

			// An I/O error ends playback like normal end of stream.
			return C.RESULT_END_OF_INPUT;
		}
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public void close()
	{
		uri = null;

		try {
			if (inputStream != null)
				inputStream.close();

		} catch (IOException e) {
		}
		finally
		{
			inputStream = null;
			opened = false;
		}
	}
}
