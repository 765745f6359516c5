package com.reyun.tracking.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.reyun.tracking.common.ReYunConst;

import java.util.EnumMap;
import java.util.Map;

/**
 * One worker thread per business. Work posted here runs off the main thread, in posting order.
 */
public class ReYunWorkHandler extends Handler {
	private static final String TAG = "ReYunWorkHandler";
	private static final Map<ReYunConst.BusinessType, ReYunWorkHandler> sHandlers =
			new EnumMap<>(ReYunConst.BusinessType.class);

	private ReYunWorkHandler(Looper looper) {
		super(looper);
	}

	public static synchronized ReYunWorkHandler getInstance(ReYunConst.BusinessType type) {
		ReYunWorkHandler handler = sHandlers.get(type);
		if (handler == null) {
			HandlerThread thread = new HandlerThread("reyun-" + type.name());
			thread.start();
			handler = new ReYunWorkHandler(thread.getLooper());
			sHandlers.put(type, handler);
		}
		return handler;
	}

	/**
	 * Runs the runnable on this worker's thread; whatever it throws is logged, not rethrown.
	 */
	public void postRunnableSafely(final Runnable runnable) {
		post(new Runnable() {

			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable tr) {
					Log.e(TAG, "task error: " + tr.toString());
				}
			}
		});
	}
}
