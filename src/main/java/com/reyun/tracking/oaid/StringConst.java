package com.reyun.tracking.oaid;

/**
 * The device vendors' public OAID service identifiers, one array per route in DevicesIDHelper.
 */
public class StringConst {
	/** package, bind action, component package, component class, interface token */
	public static final String[] asusArr = {
			"com.asus.msa.SupplementaryDID",
			"com.asus.msa.action.ACCESS_DID",
			"com.asus.msa.SupplementaryDID",
			"com.asus.msa.SupplementaryDID.SupplementaryDIDService",
			"com.asus.msa.SupplementaryDID.IDidAidlInterface"};
	/** package (also the bind target), bind action, interface token */
	public static final String[] hwArr = {
			"com.huawei.hwid",
			"com.uodis.opendevice.OPENIDS_SERVICE",
			"com.uodis.opendevice.aidl.OpenDeviceIdentifierService"};
	/** package, service class, interface token */
	public static final String[] zukArr = {
			"com.zui.deviceidservice",
			"com.zui.deviceidservice.DeviceidService",
			"com.zui.deviceidservice.IDeviceidInterface"};
	/** package, provider URI, selection argument */
	public static final String[] mzArr = {
			"com.meizu.flyme.openidsdk",
			"content://com.meizu.flyme.openidsdk/",
			"oaid"};
	/** provider URI, call method, result key */
	public static final String[] nubiaArr = {
			"content://cn.nubia.identity/identity",
			"getOAID",
			"id"};
	/** package (also the component package), bind action, component class, interface token, id type */
	public static final String[] oppoArr = {
			"com.heytap.openid",
			"action.com.heytap.openid.OPEN_ID_SERVICE",
			"com.heytap.openid.IdentifyService",
			"com.heytap.openid.IOpenID",
			"OUID"};
	/** package, service class, interface token */
	public static final String[] sumArr = {
			"com.samsung.android.deviceidservice",
			"com.samsung.android.deviceidservice.DeviceIdService",
			"com.samsung.android.deviceidservice.IDeviceIdService"};
	/** provider URI */
	public static final String[] vivoArr = {
			"content://com.vivo.vms.IdProvider/IdentifierId/OAID"};
	/** provider class, method name */
	public static final String[] miArr = {
			"com.android.id.impl.IdProviderImpl",
			"getOAID"};
	/** property key, its value, property key, its unset value, class that reads properties */
	public static final String[] systemKey = {
			"ro.build.freeme.label",
			"FREEMEOS",
			"ro.ssui.product",
			"unknown",
			"android.os.SystemProperties"};
	/** package, service class, bind action, extra key for the caller's package, interface token */
	public static final String[] zteArr = {
			"com.mdid.msa",
			"com.mdid.msa.service.MsaIdService",
			"com.bun.msa.action.bindto.service",
			"com.bun.msa.param.pkgname",
			"com.bun.lib.MsaIdInterface"};
	/** package checked, bind action, bind target package, interface token */
	public static final String[] googleArr = {
			"com.android.vending",
			"com.google.android.gms.ads.identifier.service.START",
			"com.google.android.gms",
			"com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"};
}
