/*
 * Uses the same frame listing and output file as EncodeAndMux, so the frame order and the video
 * path match. Each frame is decoded and handed to the encoder in turn at the same FRAME_RATE, and
 * the video is shared only when encoding finished without an exception.
 */
package me.selrorel.unityplugin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;

/**
 * Below API 18, where MediaMuxer is missing: encodes the folder's frames to <folder>/video.mp4
 * with jcodec's pure-Java encoder, then shares the video.
 */
public class VideoEncoder extends AsyncTask<Void, Void, Boolean> {
	private String path;

	/**
	 * Must be called before the task runs, since doInBackground reads path.
	 */
	public void setRequiredData(Context context, String path) {
		this.path = path;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File[] frames = EncodeAndMux.frames(path);
		if (frames.length == 0)
			return false;
		try {
			AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(EncodeAndMux.video(path),
					EncodeAndMux.FRAME_RATE);
			for (File frame : frames)
				encoder.encodeImage(BitmapFactory.decodeFile(frame.getPath()));
			// finish writes out the file; a failure before or during it returns false, so nothing
			// is shared.
			encoder.finish();
			return true;
		} catch (Exception e) {
			Log.e("VideoEncoder", "encoding failed", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean written) {
		if (written)
			Base.instance().ShareVid(path);
	}
}
