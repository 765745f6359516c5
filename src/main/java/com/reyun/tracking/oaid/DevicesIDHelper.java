/*
 * Looks up the device's OAID on a worker thread, stores the result in shared preferences and
 * reports it through IdsUpdate. It picks one vendor-specific route from the upper-cased
 * manufacturer name. getOAID is the entry point: it reports a stored value directly and calls
 * findOAID only when nothing is stored. Each getOaidForm* method writes its result into the shared
 * field mOaid, which findOAID checks afterwards. The routes that bind a service all reuse the
 * single SerConnect in mConnect, wait on it for the binder and unbind afterwards; their parameters
 * come from the StringConst arrays.
 */
package com.reyun.tracking.oaid;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.reyun.tracking.common.ReYunConst;
import com.reyun.tracking.sdk.ReYunWorkHandler;

import java.lang.reflect.Method;
import java.util.Locale;

public class DevicesIDHelper {
	private String TAG = "OAIDInfo";
	/**
	 * The string "null" is the not-found sentinel; findOAID turns it, or a null result, into
	 * "unknown" with success false.
	 */
	private String mOaid = "null";
	private IdsUpdate mCallBack;
	/**
	 * One connection object is shared by every bind route. Its getBinder hands out a binder only
	 * on its first call, so later binds through this same helper get null.
	 */
	private OaidUntil.SerConnect mConnect = new OaidUntil.SerConnect();
	private Context mContext;

	public interface IdsUpdate {
		/**
		 * oaid is the stored or found value, or "unknown" when nothing was found; success tells
		 * whether a real value was obtained.
		 */
		void isAsynOaid(String oaid, boolean success);
	}

	public DevicesIDHelper(IdsUpdate idsUpdate, Context context) {
		this.mCallBack = idsUpdate;
		this.mContext = context;
	}

	public void findOAID() {
		// All work runs as a runnable posted to the Tracking work handler, so the blocking binder
		// waits happen there and the callback fires from that runnable rather than from this call.
		ReYunWorkHandler.getInstance(ReYunConst.BusinessType.Tracking).postRunnableSafely(new Runnable() {

			@Override
			public void run() {
				String BRAND;
				// Locale.ROOT keeps upper-casing independent of the device locale, so the exact
				// comparisons below match; for example "Xiaomi" becomes "XIAOMI".
				BRAND = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
				Log.e("tete", BRAND);
				// Only one route runs per call. An unmatched brand leaves mOaid unchanged and
				// falls through to the failure handling below.
				if ("ASUS".equals(BRAND)) {
					getOaidFormComponent(
							StringConst.asusArr[0],
							StringConst.asusArr[1],
							StringConst.asusArr[2],
							StringConst.asusArr[3],
							StringConst.asusArr[4], 3);
				} else if ("HUAWEI".equals(BRAND)) {
					// hwArr[0] serves both as the package that must be installed and as the
					// package the bind intent targets.
					getOaidFormPackage(StringConst.hwArr[0],
							StringConst.hwArr[1], StringConst.hwArr[0],
							StringConst.hwArr[2], 1);

				} else if ("LENOVO".equals(BRAND) || "MOTOROLA".equals(BRAND)) {

					getOaidFormClass(StringConst.zukArr[0],
							StringConst.zukArr[1], StringConst.zukArr[2], 1);

				} else if ("MEIZU".equals(BRAND)) {
					getOaidFormQuery(StringConst.mzArr[0], StringConst.mzArr[1],
							StringConst.mzArr[2]);
				} else if ("NUBIA".equals(BRAND)) {
					getOaidFormCall(StringConst.nubiaArr[0],
							StringConst.nubiaArr[1], StringConst.nubiaArr[2]);
				} else if ("OPPO".equals(BRAND) || "ONEPLUS".equals(BRAND) || "REALME".equals(BRAND)) {
					// The OPPO-family route sends the SHA-1 hex of this app's signing certificate,
					// together with its package name, in the request to the service.
					String packs = OaidUntil.packSign(mContext);
					getOaidFormComponent(StringConst.oppoArr[0],
							StringConst.oppoArr[1], StringConst.oppoArr[0],
							StringConst.oppoArr[2], packs,
							StringConst.oppoArr[3],
							StringConst.oppoArr[4], 1);
				} else if ("SAMSUNG".equals(BRAND)) {
					getOaidFormClass(StringConst.sumArr[0],
							StringConst.sumArr[1], StringConst.sumArr[2], 1);
				} else if ("VIVO".equals(BRAND)) {
					// An empty package skips the installed-package check and an empty key passes
					// no selection arguments, so only the URI is used.
					getOaidFormQuery("", StringConst.vivoArr[0], "");
				} else if ("XIAOMI".equals(BRAND) || "BLACKSHARK".equals(BRAND)) {
					// This route binds no service: it reflectively calls a method that takes this
					// Context.
					getOaidFormInvoke(StringConst.miArr[0],
							StringConst.miArr[1], mContext);
				} else if ("ZTE".equals(BRAND)
						|| "FERRMEOS".equals(BRAND)
						|| isZTEChild(StringConst.systemKey[0],
								StringConst.systemKey[1],
								StringConst.systemKey[2],
								StringConst.systemKey[3])) {
					// Reached either by brand name or when the system properties checked by
					// isZTEChild match; this bind passes the app's package name as an intent
					// extra.
					getOaidFormClass(
							StringConst.zteArr[0],
							StringConst.zteArr[1],
							StringConst.zteArr[2],
							StringConst.zteArr[3],
							mContext.getPackageName(), StringConst.zteArr[4], 3);
				} else if ("GOOGLE".equals(BRAND)) {
					getOaidFormPackage(StringConst.googleArr[0],
							StringConst.googleArr[1],
							StringConst.googleArr[2],
							StringConst.googleArr[3], 1);
				}

				// Both the "null" sentinel and a null result become "unknown". That stored value
				// makes later getOAID calls report failure directly instead of searching again.
				boolean success = true;
				if (TextUtils.equals(mOaid, "null") || mOaid == null) {
					success = false;
					mOaid = "unknown";
				}
				// The preferences name is the package name plus "oaid", with key "devid". getOAID
				// reads the same pair, so both must change together.
				String devId = mContext.getPackageName()+"oaid";
				SaveUtil.writeDateToShared(mContext, devId, "devid", mOaid);
				// The failure value is persisted before the callback, so getOAID does not retry a
				// failed lookup.
				mCallBack.isAsynOaid(mOaid, success);
			}
		});
	}

	/**
	 * A lookup starts only when nothing is stored yet. Otherwise the callback fires at once on the
	 * calling thread with the stored value, and success false only when that is "unknown".
	 */
	public void getOAID() {
		String devId = mContext.getPackageName()+"oaid";
		String devid = SaveUtil.readDateFromShared(mContext, devId, "devid");
		if(TextUtils.isEmpty(devid)){
			findOAID();
		}else{
			mCallBack.isAsynOaid(devid, !TextUtils.equals(devid, "unknown"));
		}
	}

	/**
	 * Returns true when the first property equals value1 ignoring case, or when the second
	 * property is set and differs from value2. Properties are read through the class named in
	 * systemKey[4].
	 */
	public boolean isZTEChild(String key1,String value1,String key2,String value2){
		String className = StringConst.systemKey[4];
		String myProperty = OaidUntil.getMyProperty(key1,className);
		if (!TextUtils.isEmpty(myProperty) && myProperty.equalsIgnoreCase(value1)){
			return true;
		}
		String myProperty2 = OaidUntil.getMyProperty(key2,className);
		// A null property, for example when the class or method is missing, counts as empty, so
		// this check then yields false.
		return !TextUtils.isEmpty(myProperty2) && !myProperty2.equalsIgnoreCase(value2);
	}

	public void getOaidFormQuery(String pkg, String uriStr, String key) {
		// A non-empty pkg must be installed; otherwise the method returns and mOaid keeps its
		// value.
		if (!TextUtils.isEmpty(pkg)) {
			try {
				mContext.getPackageManager().getPackageInfo(pkg, 0);
			} catch (Throwable e) {
				Log.d(TAG, "check package error: " + e.toString());
				return;
			}
		}
		Uri uri = Uri.parse(uriStr);
		ContentResolver resolver = mContext.getContentResolver();
		String[] keys = null;
		// The key, when given, is passed as the query's selectionArgs with no selection string.
		if (!TextUtils.isEmpty(key)) {
			keys = new String[] { key };
		}

		try {
			Cursor cursor = resolver.query(uri, null, null, keys, null);
			// OaidUntil.getOaid reads the "value" column of the first row. A null cursor yields
			// null, which findOAID later maps to "unknown".
			mOaid = OaidUntil.getOaid(cursor);
		} catch (Throwable throwable) {
			Log.d(TAG, "getOaidFormResolver error: " + throwable.toString());
		}
	}

	public void getOaidFormComponent(String pkg, String app, String comPkg,
			String comCls, String token, int index) {
		try {
			// getPackageInfo throws when pkg is absent, which ends this route without binding.
			mContext.getPackageManager().getPackageInfo(pkg, 0);
		} catch (Throwable e) {
			Log.d(TAG, "check component package error: " + e.toString());
			return;
		}

		Intent intent = new Intent();
		intent.setAction(app);
		ComponentName comName = new ComponentName(comPkg, comCls);
		intent.setComponent(comName);
		// If bindService returns false, the read and the unbind are both skipped. When it returns
		// true, getBinder blocks until onServiceConnected delivers the binder.
		if (mContext.bindService(intent, mConnect, Context.BIND_AUTO_CREATE)) {
			try {
				IBinder iBinder = mConnect.getBinder();
				if (iBinder != null) {
					mOaid = new OaidUntil.myInterface(iBinder, token, index)
							.getId();
				}
			} catch (Throwable throwable) {
				Log.d(TAG, "getOaidFormComponent error: " + throwable.toString());
			}
			// Unbinding still happens when reading the id fails, because the try above catches any
			// Throwable.
			mContext.unbindService(mConnect);
		}
	}

	/**
	 * This variant is for services that also expect the caller's package name, a mark and a
	 * signature digest in the request parcel. token and index select the interface token and the
	 * transaction code.
	 */
	public void getOaidFormComponent(String pkg, String app, String comPkg,
			String comCls, String mark, String token, String md5, int index) {
		try {
			mContext.getPackageManager().getPackageInfo(pkg, 0);
		} catch (Throwable e) {
			Log.d(TAG, "check component2 package error: " + e.toString());
			return;
		}

		Intent intent = new Intent();
		intent.setAction(app);
		ComponentName comName = new ComponentName(comPkg, comCls);
		intent.setComponent(comName);
		if (mContext.bindService(intent, mConnect, Context.BIND_AUTO_CREATE)) {
			try {
				IBinder iBinder = mConnect.getBinder();
				if (iBinder != null) {
					mOaid = new OaidUntil.myInterface(iBinder, token, index)
							.getId(mContext.getPackageName(), mark, md5);
				}
			} catch (Throwable throwable) {
				Log.d(TAG, "getOaidFormComponent error: " + throwable.toString());
			}
			mContext.unbindService(mConnect);
		}
	}

	/**
	 * Loads the class named pkg, creates it with its no-argument constructor and calls method cma
	 * with object as the single Context argument. Any reflective failure is logged and leaves
	 * mOaid unchanged.
	 */
	public void getOaidFormInvoke(String pkg, String cma, Object object) {
		try {
			Class<?> cls = Class.forName(pkg);
			Object obj = cls.newInstance();
			Method localMethod = cls.getMethod(cma, Context.class);
			if (obj != null && localMethod != null) {
				mOaid = (String) localMethod.invoke(obj, object);
			}
		} catch (Throwable throwable) {
			Log.d(TAG, "getOaidFormInvoke error: " + throwable.toString());
		}

	}

	public void getOaidFormPackage(String pkg, String app, String apkPkg,
			String token, int index) {
		try {
			mContext.getPackageManager().getPackageInfo(pkg, 0);
		} catch (Throwable e) {
			Log.d(TAG, "check package error: " + e.toString());
			return;
		}

		// Here the intent names only an action and a target package, so the system resolves the
		// service within apkPkg.
		Intent intent = new Intent(app);
		intent.setPackage(apkPkg);
		if (mContext.bindService(intent, mConnect, Context.BIND_AUTO_CREATE)) {
			try {
				IBinder iBinder = mConnect.getBinder();
				if (iBinder != null) {
					mOaid = new OaidUntil.myInterface(iBinder, token, index)
							.getId();
				}
			} catch (Throwable throwable) {
				Log.d(TAG, "getOaidFormComponent error: " + throwable.toString());
			}
			mContext.unbindService(mConnect);
		}

	}

	/**
	 * Binds by explicit class name inside pkg, the same package that was checked for installation.
	 */
	public void getOaidFormClass(String pkg, String cls, String token,
			int index) {
		try {
			mContext.getPackageManager().getPackageInfo(pkg, 0);
		} catch (Throwable e) {
			Log.d(TAG, "check getOaidFormClass package error: " + e.toString());
			return;
		}

		Intent intent = new Intent();
		intent.setClassName(pkg, cls);
		if (mContext.bindService(intent, mConnect, Context.BIND_AUTO_CREATE)) {
			try {
				IBinder iBinder = mConnect.getBinder();
				if (iBinder != null) {
					mOaid = new OaidUntil.myInterface(iBinder, token, index)
							.getId();
				}
			} catch (Throwable throwable) {
				Log.d(TAG, "getOaidFormComponent error: " + throwable.toString());
			}
			mContext.unbindService(mConnect);
		}

	}

	/**
	 * This extended form adds action ap and the string extra mark → mData to the explicit intent
	 * before binding.
	 */
	public void getOaidFormClass(String pkg, String cls, String ap, String mark,
			String mData, String token, int index) {
		try {
			mContext.getPackageManager().getPackageInfo(pkg, 0);
		} catch (Throwable e) {
			Log.d(TAG, "check getOaidFormClass package error: " + e.toString());
			return;
		}

		Intent intent = new Intent();
		intent.setClassName(pkg, cls);
		intent.setAction(ap);
		intent.putExtra(mark, mData);
		if (mContext.bindService(intent, mConnect, Context.BIND_AUTO_CREATE)) {
			try {
				IBinder iBinder = mConnect.getBinder();
				if (iBinder != null) {
					mOaid = new OaidUntil.myInterface(iBinder, token, index)
							.getId();
				}
			} catch (Throwable throwable) {
				Log.d(TAG, "getOaidFormComponent2 error: " + throwable.toString());
			}
			mContext.unbindService(mConnect);
		}

	}

	/**
	 * The OAID is read from bundle key resultKey only when the int "code" is 0. A missing code reads
	 * as -1.
	 */
	public void getOaidFormCall(String uriString, String callMethod, String resultKey) {
		Uri uri = Uri.parse(uriString);
		try {
			Bundle bundle = null;
			// API levels above 17 go through a ContentProviderClient, which the finally block
			// closes on API 24 and later and releases on older levels. Lower levels call the
			// resolver directly.
			if (Build.VERSION.SDK_INT > 17) {
				ContentProviderClient client = mContext.getContentResolver()
						.acquireContentProviderClient(uri);
				if (client != null) {
					try {
						bundle = client.call(callMethod, null, null);
					} finally {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							client.close();
						} else {
							client.release();
						}
					}
				}
			} else {
				bundle = mContext.getContentResolver().call(uri, callMethod, null,
						null);
			}

			// A null bundle, as when no provider client was acquired, throws here and is caught
			// below, leaving mOaid unchanged.
			int result = bundle.getInt("code", -1);
			if (result == 0) {
				mOaid = bundle.getString(resultKey);
			}
		} catch (Exception e) {
			Log.d(TAG, "getOaidFormCall error: " + e.toString());
		}
	}
}
