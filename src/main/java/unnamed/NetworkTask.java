/*
 * Runs one network job on its own thread. Kind 0 performs an HTTP GET, or a POST when requestBody
 * is set, sends any headers and stores the whole body in response; kind 1 hands the url to
 * GameScreen.connect. status starts at 1 and ends at 2 on success or 0 on any throwable, after
 * which the listener is resumed with 1 or 0 unless quiet. run reads requestBody and headers, so
 * both must be set before the thread starts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

// 网络任务类：在线程中执行一次HTTP请求等操作，完成后通知listener
public final class NetworkTask implements Runnable {
	private String url; // 目标地址；以"p"开头时去掉首字符后以另一种方式打开连接
	public byte[] requestBody; // 非空时以POST方式发送的请求体
	private boolean quiet; // 是否静默模式：true时完成后不回调listener
	public ScriptVm listener; // 任务完成后的回调
	private int kind; // 任务类型：0 HTTP请求，1 交给GameScreen.connect处理，2 拆分以换行分隔的文本
	public byte[] response; // HTTP响应返回的数据字节
	public int status; // 任务状态：1-运行中，2-已完成，0-失败
	public Hashtable headers; // HTTP请求头键值对Hashtable

	public NetworkTask(String url, int kind, ScriptVm listener, boolean quiet) {
		this.url = url;
		this.kind = kind;
		this.listener = listener;
		this.quiet = quiet;
		this.status = 1;
	}

	public final void run() {
		int result;
		try {
			if (this.kind == 0) {
				HttpConnection connection = null;
				try {
					// A leading "p" is stripped and selects the true mode of
					// Packet.openConnection; a url "pX" opens "X" with true.
					if (this.url.startsWith("p")) {
						connection = Packet.openConnection(this.url.substring(1), true);
					} else {
						connection = Packet.openConnection(this.url, false);
					}

					if (this.requestBody != null) {
						connection.setRequestMethod("POST");
					} else {
						connection.setRequestMethod("GET");
					}

					if (this.headers != null) {
						Enumeration keys = this.headers.keys();
						while (keys.hasMoreElements()) {
							String key = (String) keys.nextElement();
							connection.setRequestProperty(key, (String) this.headers.get(key));
						}
					}

					if (this.requestBody != null) {
						OutputStream output = connection.openOutputStream();
						try {
							output.write(this.requestBody);
						} finally {
							output.close();
						}
					}

					int responseCode = connection.getResponseCode();
					// Only 200 and 302 count as success. Any other code becomes an exception and
					// so ends as status 0.
					if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_MOVED_TEMP) {
						throw new IOException();
					}

					DataInputStream input = connection.openDataInputStream();
					try {
						this.response = GameWorld.readFully(input);
					} finally {
						input.close();
					}
				} finally {
					// The connection is closed on every path, and errors from closing are ignored.
					if (connection != null) {
						try {
							connection.close();
						} catch (IOException e) {
						}
					}
				}
			} else if (this.kind == 1) {
				GameScreen.connect(this.url);
			} else if (this.kind == 2) {
				// 按换行拆分，结果未被使用
				int newline = this.url.indexOf(10);
				this.url.substring(0, newline);
				this.url.substring(newline + 1);
			}

			this.status = 2;
			result = 1;
		} catch (Throwable e) {
			result = 0;
			this.status = 0;
		}

		if (this.listener != null && !this.quiet) {
			this.listener.setResumeValue(result != 0 ? 1 : 0);
		}
	}
}
