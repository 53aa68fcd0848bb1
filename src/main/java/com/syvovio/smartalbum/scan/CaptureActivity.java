/*
 * Runs a QR scanner over the camera preview with two threads. The UI thread owns the camera and
 * asks for one preview frame at a time. Each frame goes to a decode thread that runs ZXing on its
 * brightness data. The decode thread sends success or failure back to the UI-thread handler. A
 * failure asks for the next frame, and a success beeps, vibrates, acts on the text and closes the
 * screen. The camera is opened when both the surface exists and the activity is resumed, and it is
 * released on pause.
 */
package com.syvovio.smartalbum.scan;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.widget.MyToast;

/**
 * 扫一扫: 相机预览, 每次取一帧交给解码线程识别二维码; 识别出网址时用浏览器打开, 否则提示其内容
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed, so onResume knows whether it can open the
	 * camera at once or must wait for the surface.
	 */
	private boolean hasSurface;
	private HandlerThread decodeThread;
	/**
	 * Bound to decodeThread's looper, so decoding never blocks the UI thread.
	 */
	private Handler decodeHandler;
	private MediaPlayer beepPlayer;

	/** 界面线程: 解码结果 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread and is the only place that asks for another frame, so at most
			// one frame is being decoded at a time.
			switch (msg.what) {
			case R.id.decode_succeeded:
				handleDecode((String) msg.obj);
				break;
			case R.id.decode_failed:
			case R.id.restart_preview:
				// restart_preview starts the loop after the camera opens, and decode_failed keeps
				// it going one frame at a time.
				requestPreviewFrame();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.center_text)).setText(R.string.scan_title);
		findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// create can return null, which is why the beep is null-checked before use.
		beepPlayer = MediaPlayer.create(this, R.raw.beep);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			// Created once and used only on the decode thread, and reset after each frame.
			private final QRCodeReader reader = new QRCodeReader();

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode(reader, (byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// Camera opening is left to surfaceCreated, which runs once the surface is ready.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before the preview stops and the camera is released, so no
			// frame reaches a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the decode looper; messages still queued to it are not handled afterwards.
		decodeThread.quit();
		if (beepPlayer != null) {
			beepPlayer.release();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated again instead of opening the camera.
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Starts the frame loop through the same path a failed decode uses.
			mHandler.sendEmptyMessage(R.id.restart_preview);
		} catch (Exception e) {
			e.printStackTrace();
			MyToast.show(mContext, R.string.scan_fail);
			finish();
		}
	}

	private void requestPreviewFrame() {
		if (camera != null) {
			// A one-shot callback delivers a single frame and then stops, so the next frame comes
			// only after the UI thread asks again.
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Width and height go in arg1 and arg2 so the decode thread does not touch the camera.
		Camera.Size size = camera.getParameters().getPreviewSize();
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/** 解码线程: 预览帧 (YUV) 的亮度平面交给 ZXing */
	private void decode(QRCodeReader reader, byte[] data, int width, int height) {
		// The crop covers the whole frame (offset 0,0 at full size) and is not mirrored, so a code
		// anywhere in view can be read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			mHandler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
		} catch (ReaderException e) {
			mHandler.sendEmptyMessage(R.id.decode_failed);
		} finally {
			// Runs after success or failure so state from one frame never carries into the next.
			reader.reset();
		}
	}

	private void handleDecode(String text) {
		if (beepPlayer != null) {
			beepPlayer.start();
		}
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
		if (text.startsWith("http://") || text.startsWith("https://")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
		} else {
			MyToast.show(mContext, text);
		}
		// Closes the scanner after every result, so one scan yields one action.
		finish();
	}
}
