/*
 * doInBackground runs off the UI thread and lists the frames. It sizes the encoder from the first
 * frame, then feeds each frame, converted by toNV12, with timestamps at FRAME_RATE. Encoded output
 * goes to the muxer once the encoder has announced its output format, and the loop ends when the
 * end-of-stream flag comes back out. onPostExecute shares the video only when the encode
 * succeeded. frames and video are shared with VideoEncoder so both encoders read and write the
 * same files.
 */
package me.selrorel.unityplugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * From API 18: encodes the frames that the game captured into a folder (PNG or JPEG, in file-name
 * order) to H.264 with MediaCodec, writes them to <folder>/video.mp4 with MediaMuxer, then shares
 * the video.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EncodeAndMux extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Package-private for VideoEncoder. At 15 fps, frame 3 is stamped 3 * 1000000 / 15 = 200000
	 * microseconds.
	 */
	static final int FRAME_RATE = 15;
	/**
	 * Each dequeue waits at most 10 ms before the loop moves on.
	 */
	private static final long TIMEOUT_US = 10000;

	private final String path;

	/**
	 * The video is shared through Base, with the context that the game set there.
	 */
	public EncodeAndMux(String path, Context context) {
		this.path = path;
	}

	/**
	 * The image files in the folder, in file-name order.
	 */
	static File[] frames(String path) {
		// The extension check ignores case, so "A.PNG" is taken.
		File[] files = new File(path).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String lower = name.toLowerCase();
				return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
			}
		});
		// listFiles gives null for a missing folder or a plain file. The empty array then makes
		// doInBackground return false.
		if (files == null)
			return new File[0];
		// Files sort by path as text, so "f10.png" comes before "f2.png"; frame names need
		// fixed-width numbers to play in order.
		Arrays.sort(files);
		return files;
	}

	static File video(String path) {
		return new File(path, "video.mp4");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File[] frames = frames(path);
		if (frames.length == 0)
			return false;
		MediaCodec encoder = null;
		MediaMuxer muxer = null;
		try {
			Bitmap first = BitmapFactory.decodeFile(frames[0].getPath());
			// YUV 4:2:0 takes even sizes.
			int width = first.getWidth() & ~1;
			// Clearing the low bit rounds an odd size down, for example 721 to 720. toNV12 crops
			// from the top-left to match.
			int height = first.getHeight() & ~1;
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
			// toNV12 writes exactly this semi-planar layout.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			// Four bits per pixel per second; 640x480 gives 1,228,800 bits per second.
			format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			encoder = MediaCodec.createEncoderByType("video/avc");
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			muxer = new MediaMuxer(video(path).getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Stays -1 until the encoder reports its output format; the muxer cannot take samples
			// before then.
			int track = -1;
			int next = 0;
			boolean ended = false;
			while (!ended) {
				// next runs one step past the last frame. With 3 frames, inputs 0, 1 and 2 carry
				// images and step 3 queues an empty end-of-stream buffer at 200000 microseconds.
				if (next <= frames.length) {
					int in = encoder.dequeueInputBuffer(TIMEOUT_US);
					// A negative index means no buffer was free in time; next is not advanced, so
					// the same frame is tried on the next pass.
					if (in >= 0) {
						long time = next * 1000000L / FRAME_RATE;
						if (next == frames.length) {
							encoder.queueInputBuffer(in, 0, 0, time, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						} else {
							byte[] yuv = toNV12(BitmapFactory.decodeFile(frames[next].getPath()), width, height);
							ByteBuffer buffer = encoder.getInputBuffers()[in];
							buffer.clear();
							buffer.put(yuv);
							encoder.queueInputBuffer(in, 0, yuv.length, time, 0);
						}
						next++;
					}
				}
				// Output is drained on every pass, whether or not input was queued, so the
				// encoder's buffers keep being freed.
				int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
				if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					track = muxer.addTrack(encoder.getOutputFormat());
					muxer.start();
				} else if (out >= 0) {
					ByteBuffer data = encoder.getOutputBuffers()[out];
					// Codec-config buffers are skipped because the muxer gets that data from the
					// track format. Output that comes before a track exists is dropped too.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
						data.position(info.offset);
						data.limit(info.offset + info.size);
						muxer.writeSampleData(track, data, info);
					}
					encoder.releaseOutputBuffer(out, false);
					// Only an output buffer carrying the end-of-stream flag ends the loop.
					ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				}
			}
			// stop finishes the MP4 file. The finally block releases the encoder and muxer on
			// success and on failure.
			muxer.stop();
			return true;
		} catch (Exception e) {
			Log.e("EncodeAndMux", "encoding failed", e);
			return false;
		} finally {
			if (encoder != null)
				encoder.release();
			if (muxer != null)
				muxer.release();
		}
	}

	/**
	 * The bitmap's top-left width x height as NV12: the Y plane, then interleaved U and V at half
	 * resolution.
	 */
	private static byte[] toNV12(Bitmap bitmap, int width, int height) {
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		// The Y plane takes width*height bytes and the chroma takes half that; 640x480 needs
		// 307200 + 153600 = 460800 bytes.
		byte[] yuv = new byte[width * height * 3 / 2];
		int uv = width * height;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int c = argb[j * width + i];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				// Fixed-point coefficients scaled by 256. White (255,255,255) gives (220*255 +
				// 128) >> 8 = 219, plus 16 = 235, and its chroma comes to 128.
				yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// One U,V pair per 2x2 block, taken from the block's top-left pixel.
				if ((j & 1) == 0 && (i & 1) == 0) {
					yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
		return yuv;
	}

	@Override
	protected void onPostExecute(Boolean written) {
		// Runs on the main thread; EncodeOnly overrides this to skip sharing.
		if (written)
			Base.instance().ShareVid(path);
	}
}
