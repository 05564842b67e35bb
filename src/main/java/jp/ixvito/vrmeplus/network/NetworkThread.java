/*
 * Runs one background thread, started in the constructor, that takes queued requests in arrival
 * order, fetches each URL with GET and posts the filled BaseObj to that request's Handler.
 * addQueue and clearQueue share the queue's monitor with the worker and wake it with notify.
 * stopThread sets a flag and clears the queue; the worker ends its loop after waking, and requests
 * not yet taken are never sent.
 */
package jp.ixvito.vrmeplus.network;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.common.MLog;

// キューに積まれたリクエストを順に通信し、結果を各リクエストのHandlerに送る
public class NetworkThread implements Runnable {

	private static final String TAG = "NetworkThread";
	
	/**
	 * Connect and read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 10000;
	
	private boolean mStopRequested = false;
	private Thread mThread = null;
	private ArrayList<NetworkData> mWaitQueue = new ArrayList<NetworkData>();

	public NetworkThread() {
		startThread(); // thread 開始
	}

	public NetworkData getNetworkData(String url, Handler handler, BaseObj obj) {
		return new NetworkData(url, handler, obj);
	}

	/**
	 * データ入れ物class
	 */
	class NetworkData {
		private String mUrl;
		private Handler mHandler;
		private BaseObj mBaseObj;

		public NetworkData(String url, Handler handler, BaseObj obj) {
			mUrl = url;
			mHandler = handler;
			mBaseObj = obj;
		}

		public String getUrl() {
			return mUrl;
		}

		public Handler getHandler() {
			return mHandler;
		}

		public BaseObj getBaseObj() {
			return mBaseObj;
		}
	}

	private void startThread() {
		mThread = new Thread(this); // このクラスが Runnable なので this を渡す
		mThread.start();
	}

	public void stopThread() {
		mStopRequested = true;
		clearQueue();
	}

	private void clearQueue() {
		// notify wakes a worker waiting on the empty queue so it can see the stop flag.
		synchronized (mWaitQueue) {
			mWaitQueue.clear();
			mWaitQueue.notify();
		}
	}
	
	public void addQueue(NetworkData data) {
		synchronized (mWaitQueue) {
			mWaitQueue.add(data);
			mWaitQueue.notify();
		}
	}

	// * 生成時に通信スレッドを開始
	// * キューが空ならaddQueue()/clearQueue()で起こされるまで待つ
	// * 通信結果はBaseObjに詰めて各リクエストのHandlerへ送る
	@Override
	public void run() {
		while (!mStopRequested) {
			try {
				NetworkData data;
				synchronized (mWaitQueue) {
					if (mWaitQueue.isEmpty()) {
						mWaitQueue.wait();
					}
					// Checked again after waking, because clearQueue wakes the worker with an
					// empty list; continue goes back to the stop check.
					if (mWaitQueue.isEmpty()) {
						continue;
					}
					
					// pull from list(head)
					data = mWaitQueue.remove(0);
				}
								
				Handler handler = data.getHandler();

				// 実際の通信のみこのスレッドで行う
				String response = getResponseHttp(data.getUrl());

				// UIスレッド側で処理させるために、受け取ったレスポンスをobjに詰める
				// 通信に失敗した場合はnull
				BaseObj dataObj = data.getBaseObj();
				// response is null on any failure, which NetworkCommonData's handler treats as no
				// server connection.
				dataObj.setResponseText(response);

				handler.sendMessage(Message.obtain(handler, 0, 0, 0, dataObj));
			} catch (Exception e) {
				// A failing request is logged and skipped; the loop keeps serving the queue.
				MLog.d(TAG, "run exception : "+e);
			}
		}
	}

	// サーバへアクセスしjsonデータをstringで取得
	private String getResponseHttp(String urlString) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET"); // GET通信指定
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect(); // 接続開始

			// 通信したことによってInputStreamを生成、responseを受け取る
			StringBuffer myBuffer = new StringBuffer();
			BufferedReader br = null;

			is = conn.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;

			while ((line = br.readLine()) != null) {
				// Each line gets "\r\n" appended, so the text ends with it; JSON parsing ignores
				// this trailing whitespace.
				myBuffer.append(line + "\r\n");
			}

			return myBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close errors are ignored so that disconnect still runs.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Throwable e) {
			}
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Throwable e) {
			}
		}
		// Reached after any exception, including an error status, which makes getInputStream throw
		// IOException.
		return null;
	}
}
