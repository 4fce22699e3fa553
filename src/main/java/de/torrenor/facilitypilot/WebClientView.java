/*
 * Configures a WebView for a JavaScript web client and turns its page events into calls on
 * registered WebViewListener objects. The view client sets m_ErrorWhileLoading on a load error,
 * and the chrome client reads and clears it when progress reaches 100, so a finished load is
 * reported either as an error or as a success. Navigations to fct: URLs are never loaded; known
 * commands are posted to the main thread and delivered only to listeners that are
 * WebClientActivity instances. An SSL error lets the request go on only when the server
 * certificate parses and CertificateUtils.isCertificateAvailable accepts it. addWebViewListener
 * must run before the first event, because it is what creates the listener list.
 */
package de.torrenor.facilitypilot;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.torrenor.facilitypilot.util.CertificateUtils;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebClientView extends WebView {
	/**
	 * Created lazily by addWebViewListener. Being copy-on-write, each loop over it walks a
	 * snapshot, so a listener can add or remove listeners from inside its own callback without a
	 * ConcurrentModificationException.
	 */
	CopyOnWriteArrayList<WebViewListener> m_WebViewListeners;
	/**
	 * Set by a load error and reset once that error is reported at 100% progress.
	 */
	boolean m_ErrorWhileLoading;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public WebClientView(final Context context) {
		super(context);
		// Setup WebView
		this.setWebChromeClient(new AppWebChromeClient());
		// The view client keeps the context for the certificate lookup in onReceivedSslError.
		this.setWebViewClient(new AppWebViewClient(context));
		// A scale of 0 leaves the initial zoom to the WebView default instead of fixing a
		// percentage.
		this.setInitialScale(0);
		this.setVerticalScrollBarEnabled(false);

		this.requestFocusFromTouch();

		// Setup WebView Settings
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setAppCacheEnabled(false);
		settings.setMediaPlaybackRequiresUserGesture(false);
		// Compatibility mode lets an HTTPS page load some plain-HTTP subresources, following the
		// WebView's own rules for which.
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// Enable Local Storage
		settings.setDomStorageEnabled(true);
	}

	/**
	 * Subscribe for WebView-Events
	 * 
	 * @param theWebViewListener
	 */
	public void addWebViewListener(WebViewListener theWebViewListener) {
		if (m_WebViewListeners == null) {
			m_WebViewListeners = new CopyOnWriteArrayList<>();
		}
		m_WebViewListeners.add(theWebViewListener);
	}

	/**
	 * Unsubscribe for WebView-Events
	 * 
	 * @param theWebViewListener
	 */
	public void removeWebViewListener(WebViewListener theWebViewListener) {
		if (null != m_WebViewListeners) {
			m_WebViewListeners.remove(theWebViewListener);
		}
	}

	/**
	 * Notify subscribed WebViewListeners
	 */
	public void onWebViewFinishedWithError() {
		for (WebViewListener webViewListener : m_WebViewListeners) {
			webViewListener.onFinishedWithError();
		}
	}

	/**
	 * Notify subscribed WebViewListeners
	 */
	public void onWebViewFinishedLoading() {
		for (WebViewListener webViewListener : m_WebViewListeners) {
			webViewListener.onFinishedLoading();
		}
	}

	/**
	 * Notify subscribed WebViewListeners
	 */
	private void onJavascriptModalDialog() {
		for (WebViewListener webViewListener : m_WebViewListeners) {
			webViewListener.onJavascriptModalDialog();
		}
	}

	class AppWebChromeClient extends WebChromeClient {
		static final String LOG_TAG = "AppWebChromeClient";

		/**
		 * Notify listeners about JavaScript alert messages
		 * 
		 * @param view
		 * @param url
		 * @param message
		 * @param result
		 * @return
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Listeners hear of the dialog first. The default handler then returns false, so the
			// WebView still shows its standard alert.
			onJavascriptModalDialog();
			return super.onJsAlert(view, url, message, result);
		}

		/**
		 * Progress Changed Event
		 * 
		 * @param view
		 * @param progress
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			Log.d(LOG_TAG, "onProgressChanged(WebView:" + view.getId() + ", Progress:" + progress + ")");

			// Only the final progress value ends a load. Example: an error during a load sets the
			// flag, the first 100 afterwards reports onFinishedWithError and clears it, and the
			// next load that reaches 100 reports onFinishedLoading.
			if (progress == 100) {
				if (m_ErrorWhileLoading) {
					m_ErrorWhileLoading = false;
					onWebViewFinishedWithError();
				} else {
					onWebViewFinishedLoading();
				}
			}
		}

	}

	class AppWebViewClient extends WebViewClient {
		static final String LOG_TAG = "AppWebViewClient";

		private Context context;

		public AppWebViewClient(Context context) {
			this.context = context;
		}

		/**
		 * Error while Loading
		 * 
		 * @param view
		 * @param errorCode
		 * @param description
		 * @param failingUrl
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(LOG_TAG, "onReceivedError()");
			Log.d(LOG_TAG, "\t Code: " + errorCode);
			Log.d(LOG_TAG, "\t ViewID: " + view.getId());
			Log.d(LOG_TAG, "\t description: " + description);
			Log.d(LOG_TAG, "\t Failing URL: " + failingUrl);

			// Not reported here; the chrome client reports it once progress reaches 100.
			m_ErrorWhileLoading = true;

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Receive SSL Error
		 * 
		 * @param view
		 * @param handler
		 * @param error
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Proceed only if certificate matches the own keystore
			// Get certificate from current error
			SslCertificate sslCertificate = error.getCertificate();
			// SslCertificate offers no X509Certificate, so the encoded bytes are read from the
			// bundle that saveState fills under the key x509-certificate. If they are absent or
			// fail to parse, x509Certificate stays null.
			Bundle sslCertificateState = SslCertificate.saveState(sslCertificate);
			byte[] bytes = sslCertificateState.getByteArray("x509-certificate");
			X509Certificate x509Certificate = null;
			if (bytes != null) {
				try {
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
				} catch (CertificateException e) {
					// Do nothing at this point
				}
			}

			// Test app's certificates
			boolean proceed = false;
			// A missing or unparsable certificate leaves proceed false, so the request is
			// cancelled.
			if (null != x509Certificate) {
				proceed = CertificateUtils.isCertificateAvailable(context, x509Certificate);
			}
			// Each branch answers the handler, so the pending request is resolved on this call.
			if (proceed) {
				handler.proceed();
			} else {
				handler.cancel();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads share one implementation: this one serves the request-based callback
			// and the other the URL-string callback.
			return _ShouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return _ShouldOverrideUrlLoading(view, url);
		}

		private boolean _ShouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = false;
			// Intercept custom schema commands (fct:...)
			if (url.startsWith("fct:")) {
				shouldOverride = true;

				// Command names match regardless of case, so fct:loginfailed also triggers
				// loginFailed. Each matched command posts one Runnable that walks the listener
				// list on the main thread.
				if (url.equalsIgnoreCase("fct:LoginFailed")) {
					// Call method on main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Iterator it = m_WebViewListeners.iterator();
							while (it.hasNext()) {
								Object webViewListener = it.next();
								// Only WebClientActivity listeners receive fct: commands; other
								// WebViewListener implementations are skipped.
								if (webViewListener instanceof WebClientActivity) {
									((WebClientActivity) webViewListener).loginFailed();
								}
							}
						}
					});
				}
				if (url.equalsIgnoreCase("fct:LoginSuccess")) {
					// Call method on main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Iterator it = m_WebViewListeners.iterator();
							while (it.hasNext()) {
								Object webViewListener = it.next();
								if (webViewListener instanceof WebClientActivity) {
									((WebClientActivity) webViewListener).loginSuccess();
								}
							}
						}
					});
				}
				if (url.equalsIgnoreCase("fct:ClientLogout")) {
					// Call method on main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Iterator it = m_WebViewListeners.iterator();
							while (it.hasNext()) {
								Object webViewListener = it.next();
								if (webViewListener instanceof WebClientActivity) {
									((WebClientActivity) webViewListener).clientLogout();
								}
							}
						}
					});
				}
				if (url.equalsIgnoreCase("fct:SessionInvalid")) {
					// Call method on main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Iterator it = m_WebViewListeners.iterator();
							while (it.hasNext()) {
								Object webViewListener = it.next();
								if (webViewListener instanceof WebClientActivity) {
									((WebClientActivity) webViewListener).sessionInvalid();
								}
							}
						}
					});
				}
				// Unlike the exact commands, this is a case-sensitive prefix test, which lets a
				// query part carry the message.
				if (url.startsWith("fct:AlertMessage")) {
					// Call method on main thread
					// Filter message string from url
					final String message = _GetAlertMessageFromUri(url);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Iterator it = m_WebViewListeners.iterator();
							while (it.hasNext()) {
								Object webViewListener = it.next();
								if (webViewListener instanceof WebClientActivity) {
									((WebClientActivity) webViewListener).showAlert(message);
								}
							}
						}
					});
				}
			}

			return shouldOverride;
		}


	}

	/**
	 * Returns the URL-decoded text after the first ?, or an empty string when there is no ? or
	 * decoding throws. Example: fct:AlertMessage?Disk%20full splits into two tokens and yields
	 * "Disk full". With a second ?, only the text between the first and second ? is used.
	 */
	private String _GetAlertMessageFromUri(String url) {
		String message = "";
		try {
			String[] messageToken = url.split("\\?");
			if (messageToken.length > 1) {
				message = URLDecoder.decode(messageToken[1], "UTF-8");
			}
		} catch (Exception ex) {
			Log.e("WebClientView", "Error while reading message from url: " + ex.getMessage());
		}

		return message;
	}

	/**
	 * Listener interface to signalize events of the WebView
	 */
	public interface WebViewListener {
		void onFinishedWithError();

		void onFinishedLoading();

		void onJavascriptModalDialog();
	}
}
