/*
 * Performs one blocking HTTP exchange with HttpURLConnection and returns the body as text. execute
 * builds a connection from the Request (timeouts, caching, redirects, headers, content type),
 * connects, writes the body for POST, then reads the response stream on 200 or the error stream
 * otherwise. The connection is disconnected and the output stream closed whether or not the call
 * succeeds.
 */
package com.zenrira.warrior.core.http;

import android.net.http.HttpResponseCache;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import exception.HttpResponseException;
import utils.IoUtils;
import util.Logger;

class HttpUtils {

	public static String readStream(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1; the stream is closed in finally
			// even if a read fails.
			int read = is.read(buffer);
			while(read != -1) {
				bo.write(buffer, 0, read);
				read = is.read(buffer);
			}
			byte[] data = bo.toByteArray();
			// new String without a charset decodes with the platform default charset.
			return new String(data);
		} finally {
			IoUtils.closeQuietly(is);
		}
	}

	private static HttpURLConnection createConnection(Request request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
//		HTTP_HEADER 请求超时
		connection.setConnectTimeout(15000);
//		读取超时
		connection.setReadTimeout(15000);
//		设置是否使用caches中缓存
		connection.setUseCaches(true);
		connection.setDefaultUseCaches(true);
//		是否自动处理重定向
		connection.setInstanceFollowRedirects(true);
//		设置GET POST
		connection.setRequestMethod(request.method);
//		设置公共请求参数
		setHeaders(connection,request.headers);
//		设置发送不同的请求体
		if(request.method.equals("POST")) {
			// Output must be enabled before connect so that execute can write the POST body.
			connection.setDoOutput(true);
		}
		RequestBody requestBody=request.body;
		if(requestBody!=null&&!TextUtils.isEmpty(requestBody.getContentType())) {
			// Set after the custom headers, so the body's content type replaces any Content-Type
			// header the caller added, since setRequestProperty overwrites an existing key.
			connection.setRequestProperty("Content-Type", request.body.getContentType());
		}
		connection.addRequestProperty("Connection","Keep-Alive");
		return connection;
	}

//	 Http Response 缓存
	public static void installCache(File dir,long size) {
		try {
			// A failed install is only printed; requests then go out without the response cache.
			HttpResponseCache.install(dir,size);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void setHeaders(final HttpURLConnection connection, Map<String,String> headers) {
		if(connection==null||headers==null||headers.isEmpty()) {
			return;
		}
		Set<String> keys=headers.keySet();
		for ( String k:keys) {
			connection.setRequestProperty(k,headers.get(k));
		}
	}

	public static String execute(Request request) throws IOException{
		HttpURLConnection connection=null;
		OutputStream outputStream=null;
		try {
			long start = System.currentTimeMillis();
			connection = createConnection(request);
			connection.connect();
			if (request.method.equals("POST")) {
				outputStream=connection.getOutputStream();
				// The body is written only after connect; setMethod refuses a POST without a body.
				request.body.writeTo(outputStream);
				outputStream.flush();
			}
//		连接成功responseCode=200
			int responseCode=connection.getResponseCode();
			// Only 200 counts as success; any other status, 201 or 204 included, ends in
			// HttpResponseException carrying the error body.
			if (responseCode==HttpURLConnection.HTTP_OK){
				InputStream inputStream=connection.getInputStream();
				String result=readStream(inputStream);
				// Request and timing are logged only for successful replies.
				Logger.debug("HttpUtils","do request="+request);
				Logger.debug("HttpUtils","do response use time="+(System.currentTimeMillis()-start)+" result="+result);
				return result;
			}else{
				// A reply without a body (204, a redirect, an empty 404) has no error stream.
				InputStream errorStream=connection.getErrorStream();
				String errorResult = errorStream == null ? "" : readStream(errorStream);
				throw new HttpResponseException("http response code exception code="+connection.getResponseCode()+", errorResult="+errorResult);
			}
		} finally {
			IoUtils.disconnect(connection);
			IoUtils.closeQuietly(outputStream);
		}
	}
}
