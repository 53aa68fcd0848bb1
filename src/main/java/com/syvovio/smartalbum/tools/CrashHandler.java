/*
 * Process-wide crash handler, kept as a lazily created singleton. init stores the application
 * context and the previous default handler, then installs itself. On a crash, handleException logs
 * the error and shows a toast from its own looper thread. The crashing thread waits two seconds,
 * reports to analytics and kills the process.
 */
package com.syvovio.smartalbum.tools;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.syvovio.smartalbum.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 未捕获异常处理：记录日志，提示用户程序异常退出，然后结束进程
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public final String TAG = getClass().getSimpleName();
	private static CrashHandler instance;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	/**
	 * 设为进程的默认未捕获异常处理器
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The previous handler runs only when handleException declines. When it declines and no
		// previous handler exists, the else branch still kills the process.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// 留出显示提示的时间
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e(TAG, "interrupted", e);
			}
			MobclickAgent.onKillProcess(mContext);
			Process.killProcess(Process.myPid());
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null || mContext == null) {
			return false;
		}
		Log.e(TAG, "uncaught exception", ex);
		new Thread() {
			@Override
			public void run() {
				// A Toast needs a thread with a Looper. This thread prepares its own and loops, so
				// the toast can show while the crashing thread sleeps.
				Looper.prepare();
				Toast.makeText(mContext, R.string.exit_exception, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		return true;
	}
}
