// 替身 (stand-in): replaces xUtils 2's com.lidroid.xutils.HttpUtils, which no registry serves.
// Makes the real HTTP request with HttpURLConnection on a background pool and reports to the
// RequestCallBack on the main thread: onStart, then onSuccess (2xx) or onFailure. No response cache.
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {

	private static final int TIMEOUT = 15 * 1000;
	private static final int DEFAULT_POOL_SIZE = 3;

	// 所有 HttpUtils 共用的请求线程池
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(DEFAULT_POOL_SIZE,
			DEFAULT_POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	static {
		EXECUTOR.allowCoreThreadTimeOut(true);
	}

	public HttpUtils() {
	}

	/** 没有响应缓存: 每次请求都走网络, 所以缓存时间不起作用. */
	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		// The expiry is ignored here, while the xUtils HttpUtils keeps GET answers in a memory
		// cache for this many milliseconds and serves them again without a new request.
		return this;
	}

	public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
		if (threadPoolSize > 0) {
			synchronized (EXECUTOR) {
				if (threadPoolSize > EXECUTOR.getMaximumPoolSize()) {
					EXECUTOR.setMaximumPoolSize(threadPoolSize);
					EXECUTOR.setCorePoolSize(threadPoolSize);
				} else {
					EXECUTOR.setCorePoolSize(threadPoolSize);
					EXECUTOR.setMaximumPoolSize(threadPoolSize);
				}
			}
		}
		return this;
	}

	public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Returns nothing, whereas the xUtils send returns an HttpHandler through which the caller can
	 * cancel the request; here a queued request always runs to its end.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		if (callBack != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				callBack.onStart();
			} else {
				main.post(new Runnable() {
					public void run() {
						callBack.onStart();
					}
				});
			}
		}
		EXECUTOR.execute(new Runnable() {
			public void run() {
				request(main, method, url, params, callBack);
			}
		});
	}

	private static void request(Handler main, HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<String> callBack) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.name());
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			boolean hasContentType = false;
			HttpEntity entity = null;
			if (params != null) {
				for (Header h : params.getHeaders()) {
					conn.addRequestProperty(h.getName(), h.getValue());
					if ("Content-Type".equalsIgnoreCase(h.getName())) {
						hasContentType = true;
					}
				}
				entity = params.getEntity();
			}
			if (entity != null && method.hasBody()) {
				// 请求头里没写 Content-Type 时用 entity 自己的
				if (!hasContentType && entity.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					entity.writeTo(out);
				} finally {
					out.close();
				}
				final long sent = entity.getContentLength();
				post(main, callBack, new Runnable() {
					public void run() {
						callBack.onLoading(sent, sent, true);
					}
				});
			}

			final int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			final byte[] body = readAll(in);
			post(main, callBack, new Runnable() {
				public void run() {
					callBack.onLoading(body.length, body.length, false);
				}
			});
			if (code >= 200 && code < 300) {
				final String text = new String(body, charsetOf(conn.getContentType()));
				post(main, callBack, new Runnable() {
					public void run() {
						callBack.onSuccess(new ResponseInfo<String>(text, code));
					}
				});
			} else {
				final String reason = conn.getResponseMessage();
				post(main, callBack, new Runnable() {
					public void run() {
						callBack.onFailure(new HttpException(code, reason), reason);
					}
				});
			}
		} catch (final IOException e) {
			post(main, callBack, new Runnable() {
				public void run() {
					callBack.onFailure(new HttpException(e), e.getMessage());
				}
			});
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void post(Handler main, RequestCallBack<String> callBack, Runnable r) {
		if (callBack != null) {
			main.post(r);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in == null) {
			return buf.toByteArray();
		}
		try {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
		} finally {
			in.close();
		}
		return buf.toByteArray();
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					String cs = part.substring(8).replace("\"", "").trim();
					try {
						if (java.nio.charset.Charset.isSupported(cs)) {
							return cs;
						}
					} catch (IllegalArgumentException e) {
						// 不合法的 charset 名, 用默认
					}
				}
			}
		}
		return "UTF-8";
	}
}
