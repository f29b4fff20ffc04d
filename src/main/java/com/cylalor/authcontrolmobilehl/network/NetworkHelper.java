/*
 * Sends GET and POST requests over plain or TLS connections with HttpURLConnection and returns the
 * response body as text, or null. The public get and post choose a scheme, put it in front of the
 * host string and hand off to one of four private request methods. All four follow the same steps:
 * check connectivity with isOnline, open the connection with ten-second timeouts, require a 200
 * status, read a capped amount of the body through readStream, then write a preference value.
 * Connect failures and timeouts reach the caller, and most other failures are printed and end in a
 * null result.
 */
package com.cylalor.authcontrolmobilehl.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cylalor.authcontrolmobilehl.util.PreferenceStore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class NetworkHelper {

	/**
	 * Returns at most 500 characters of the body. It returns null when the device is offline, when
	 * the status is not 200, or when it catches any exception other than ConnectException or
	 * SocketTimeoutException. The URL is parsed before the connectivity check, so a malformed URL
	 * throws MalformedURLException even when offline.
	 */
	private String getHttp(Context context, String url) throws IOException {
		URL urlObj = new URL(url);
		InputStream in = null;
		String resp = null;
		Boolean result_1 = isOnline(context);
		if (result_1) {
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) urlObj.openConnection();
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("USER-AGENT", "USER-AGENT");
				urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				int response = urlConnection.getResponseCode();
				// This IOException is thrown inside the try, so the IOException handler below
				// catches it and the method returns null instead of passing the status on.
				if (response != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + response);
				}
				in = urlConnection.getInputStream();
				if (in != null) {
					resp = readStream(in, 500);
				}
				// Runs only after a 200 response, even if getInputStream gave null, and is skipped
				// on every failure path.
				PreferenceStore.putIntIgnoringLast(context, "KEY_NUMBER_OF_TRYING", 3, 0);
			} catch (RuntimeException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (ConnectException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
				throw e;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
				throw e;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} finally {
				// If close throws, that IOException leaves the method in place of the result, and
				// disconnect is not reached.
				if (in != null) {
					in.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return resp;
	}

	/**
	 * Follows the same flow as getHttp, but writes the request body before reading the status and
	 * accepts up to 2048 characters of response.
	 */
	private String postHttp(Context context, String url, String request) throws IOException {
		URL urlObj = new URL(url);
		InputStream in = null;
		String resp = null;
		Boolean result_1 = isOnline(context);
		if (result_1) {
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) urlObj.openConnection();
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("USER-AGENT", "USER-AGENT");
				urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
				urlConnection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				// writeBytes sends only the low eight bits of each char, so the request goes out
				// as one byte per character. The stream is closed before getResponseCode so the
				// body is complete when the status is read.
				wr.writeBytes(request);
				wr.flush();
				wr.close();
				int response = urlConnection.getResponseCode();
				if (response != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + response);
				}
				in = urlConnection.getInputStream();
				if (in != null) {
					resp = readStream(in, 2048);
				}
				PreferenceStore.putIntIgnoringLast(context, "KEY_NUMBER_OF_TRYING", 3, 0);
			} catch (RuntimeException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (ConnectException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
				throw e;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
				throw e;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} finally {
				if (in != null) {
					in.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return resp;
	}

	/**
	 * HTTPS form of getHttp. The cast to HttpsURLConnection holds because get only builds URLs
	 * with the https scheme.
	 */
	private String getHttps(Context context, String url) throws IOException {
		URL urlObj = new URL(url);
		InputStream in = null;
		String resp = null;
		Boolean result_1 = isOnline(context);
		if (result_1) {
			HttpsURLConnection urlConnection = null;
			try {
				urlConnection = (HttpsURLConnection) urlObj.openConnection();
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("USER-AGENT", "USER-AGENT");
				urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				int response = urlConnection.getResponseCode();
				if (response != HttpsURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + response);
				}
				in = urlConnection.getInputStream();
				if (in != null) {
					resp = readStream(in, 500);
				}
				PreferenceStore.putIntIgnoringLast(context, "KEY_NUMBER_OF_TRYING", 3, 0);
			} catch (RuntimeException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (ConnectException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
				throw e;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
				throw e;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} finally {
				if (in != null) {
					in.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return resp;
	}

	/**
	 * HTTPS form of postHttp, with the same 2048-character response cap and the same rethrow
	 * rules.
	 */
	private String postHttps(Context context, String url, String request) throws IOException {
		URL urlObj = new URL(url);
		InputStream in = null;
		String resp = null;
		Boolean result_1 = isOnline(context);
		if (result_1) {
			HttpsURLConnection urlConnection = null;
			try {
				urlConnection = (HttpsURLConnection) urlObj.openConnection();
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("USER-AGENT", "USER-AGENT");
				urlConnection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
				urlConnection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(request);
				wr.flush();
				wr.close();
				int response = urlConnection.getResponseCode();
				if (response != HttpsURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + response);
				}
				in = urlConnection.getInputStream();
				if (in != null) {
					resp = readStream(in, 2048);
				}
				PreferenceStore.putIntIgnoringLast(context, "KEY_NUMBER_OF_TRYING", 3, 0);
			} catch (RuntimeException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (ConnectException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
				throw e;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
				throw e;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				e.toString();
				e.getMessage();
			} finally {
				if (in != null) {
					in.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return resp;
	}

	/**
	 * checks internet connection
	 * 
	 * @param context
	 *            ContextActivity
	 * @return Boolean value
	 */
	public static boolean isOnline(Context context) {
		// A missing ConnectivityManager or no active network both give false, and a network that
		// is still connecting counts as online.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Reads up to maxSymbols UTF-8 characters into a fixed buffer and leaves anything past the cap
	 * unread. With maxSymbols 500, a 120-character body gives a read of 120, then -1, and a
	 * 120-character string. A 1200-character body stops once readTotal reaches 500. An empty body
	 * gives an empty string.
	 */
	private String readStream(InputStream str, int maxSymbols) throws IOException {
		InputStreamReader rdr = new InputStreamReader(str, "UTF-8");
		char[] buffer = new char[maxSymbols];
		int readTotal = 0;
		int percentReaded;
		String res = null;
		// the count of the last read is added only while it is not the end-of-stream marker
		for (int count = 0; readTotal < maxSymbols && count != -1; count = rdr.read(buffer, readTotal, maxSymbols - readTotal)) {
			readTotal += count;
			percentReaded = readTotal * 100 / maxSymbols;
		}
		if (readTotal != -1) {
			readTotal = Math.min(readTotal, maxSymbols);
			res = new String(buffer, 0, readTotal);
		}
		return res;
	}

	/**
	 * Class constructor
	 */
	public NetworkHelper() {
	}

	/**
	 * HTTP Get request processing
	 * 
	 * @param context
	 *            ContextActivity
	 * @param useHttps
	 *            protocol
	 * @param host
	 *            Host
	 * @return String value
	 * @throws IOException
	 */
	public String get(Context context, Boolean useHttps, String host) throws IOException {
		if (useHttps) {
			return (getHttps(context, "https://" + host));
		} else {
			return (getHttp(context, "http://" + host));
		}
	}

	/**
	 * HTTP Post request processing
	 * 
	 * @param context
	 *            ContextActivity
	 * @param useHttps
	 *            protocol
	 * @param host
	 *            Host
	 * @param request
	 *            Request data
	 * @return String value
	 * @throws IOException
	 */
	public String post(Context context, Boolean useHttps, String host, String request) throws IOException {
		// Uses the same scheme choice as get. The request string is sent as the raw body, and no
		// Content-Type header is set here.
		if (useHttps) {
			return (postHttps(context, "https://" + host, request));
		} else {
			return (postHttp(context, "http://" + host, request));
		}
	}

}
