/*
 * Low-level helpers for the OAID lookups: reflective system-property reads, cursor parsing, a
 * blocking ServiceConnection, a raw Binder proxy and the SHA-1 hex of the app's signing
 * certificate. A caller binds with SerConnect and calls getBinder to wait for the connection. It
 * then wraps the binder in myInterface, whose getId sends one transaction and reads back a string.
 */
package com.reyun.tracking.oaid;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;

public class OaidUntil {
	private static String TAG = "OAIDInfo";

	/**
	 * 反射获取厂商的属性
	 */
	public static String getMyProperty(String key, String className) {
		if (key == null) {
			return null;
		}

		String value = null;
		try {
			Class<?> cls = Class.forName(className);
			// This looks up a get(String, String) method and passes "unknown" as the default. Any
			// exception, such as a missing class or method, leaves the result null.
			Method method = cls.getMethod("get", String.class, String.class);
			value = (String) method.invoke(cls, key, "unknown");
		} catch (Exception ignored) {
		}

		return value;
	}

	/**
	 * 获取 OAID
	 */
	public static String getOaid(Cursor cursor) {
		String value = null;
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			// Only the first row is read. No row or a missing "value" column gives null.
			int idx = cursor.getColumnIndex("value");
			if (idx >= 0) {
				value = cursor.getString(idx);
			}
		}
		return value;
	}

	public static class SerConnect implements ServiceConnection {
		boolean retrieved = false;
		/**
		 * This capacity-one queue carries the binder from onServiceConnected to the thread waiting
		 * in getBinder. retrieved is never reset, so each SerConnect yields a binder only once.
		 */
		LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);

		public IBinder getBinder() {
			try {
				if (!retrieved) {
					retrieved = true;
					// take blocks with no timeout until a binder is queued; an interrupt is caught
					// and gives null.
					return queue.take();
				}
			} catch (Throwable tr) {
				Log.d(TAG, "serConnect error: " + tr.toString());
			}

			return null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// put blocks if an earlier binder is still queued and has not been taken.
				queue.put(service);
			} catch (Throwable tr) {
				Log.d(TAG, "onServiceConnected error: " + tr.toString());
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	}

	public static class myInterface implements IInterface {
		private String token = "";
		private IBinder iBinder;
		private int code;

		public myInterface(IBinder iBinder, String token, int code) {
			this.iBinder = iBinder;
			this.token = token;
			this.code = code;
		}

		public IBinder asBinder() {
			return this.iBinder;
		}

		public String getId() {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			String id = null;
			try {
				// A null token or a negative code skips the transaction and returns null.
				if ((this.token != null) && (this.code >= 0)) {
					data.writeInterfaceToken(this.token);
					// Flags 0 makes a synchronous call. readException rethrows any exception the
					// service wrote into the reply; it is caught and logged, so the id stays null.
					this.iBinder.transact(this.code, data, reply, 0);
					reply.readException();
					id = reply.readString();
				}
			} catch (Throwable tr) {
				Log.d(TAG, "getId error: " + tr.toString());
			} finally {
				data.recycle();
				reply.recycle();
			}

			return id;
		}

		public String getId(String packName, String mark, String md5) {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				// The package name, mark and md5 follow the interface token in this order, and the
				// service must read them in the same order.
				data.writeInterfaceToken(this.token);
				data.writeString(packName);
				data.writeString(mark);
				data.writeString(md5);
				this.iBinder.transact(this.code, data, reply, 0);
				reply.readException();
				return reply.readString();
			} catch (Exception ep) {
				ep.printStackTrace();
			} finally {
				data.recycle();
				reply.recycle();
			}

			return null;
		}
	}

	@SuppressLint("WrongConstant")
	public static String packSign(Context context) {
		String packageName = context.getPackageName();
		Signature[] sign = null;

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			sign = info.signatures;
		} catch (Exception e) {
			e.printStackTrace();
		}

		String keys = "";
		// Only the first signature is hashed. No signatures, or a failed package lookup, returns
		// an empty string.
		if (sign != null && sign.length > 0) {
			byte[] bys = sign[0].toByteArray();
			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				if (md != null) {
					byte[] publicKey = md.digest(bys);
					StringBuilder hex = new StringBuilder();
					for (byte aPublicKey : publicKey) {
						// OR-ing with 0x100 forces three hex digits and substring(1, 3) keeps the
						// low two, which gives zero padding: byte 0x0A becomes "10a", then "0a".
						String appendString = Integer.toHexString(0xFF & aPublicKey | 0x100).substring(1, 3);
						hex.append(appendString);
					}
					keys = hex.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return keys;
	}
}
