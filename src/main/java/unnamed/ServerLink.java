/*
 * Opens a stream connection in the constructor and at once sends the padded user id. Running the
 * instance on a thread then spawns a reader worker and a writer worker that share the parent's
 * streams, flags and pending queue. The writer takes one queued Packet every 50 ms, frames it with
 * a 19-byte header and an XOR checksum byte, and resends the user id at most once a minute. The
 * reader splits incoming frames into sub-packets, clears their entries from the static sentTimes
 * table and hands them to GameScreen; reportTimeouts turns unanswered requests into error packets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Socket connection to the game server. Packets are framed with the
 * "UWAP2" header and an XOR checksum; one thread reads and one writes.
 */
public final class ServerLink implements Runnable, Callback {

	public StreamConnection connection;
	public DataInputStream input;
	public DataOutputStream output;
	
	/**
	 * When set, both worker loops throw on their next pass and take the same path as a real
	 * connection loss.
	 */
	private boolean disconnected;

	/**
	 * Both workers stop once this is false; close clears it.
	 */
	public boolean connected;

	// Outgoing packet queue
	public Vector pending;

	private int sessionId;
	/**
	 * Running XOR of every byte of the frame being written. Because the sum lives in this field
	 * and is reset in writePacket, writePacket must not run on two threads at once.
	 */
	private int checksum;

	/**
	 * Static, so request ids are shared by all instances and keep counting across reconnects.
	 */
	private static int sequenceNumber = 1;

	// Connection thread
	private Thread thread = null;

	/**
	 * Worker objects created by run on the top-level instance; they reach the streams only through
	 * parent.
	 */
	public ServerLink receiver, sender;
	private ServerLink parent;
	/**
	 * 0 selects the read loop, 1 the write loop; ignored when parent is null.
	 */
	private byte role;

	/**
	 * Maps a request id (Integer) to int[]{command id, send time} for requests still awaiting a
	 * reply. It is static, so every instance shares it, and any close or new connection clears it.
	 */
	public static Hashtable sentTimes = new Hashtable();
	/**
	 * Request id marking a packet that is not tied to a pending request.
	 */
	public static final Integer NO_ID = new Integer (-1);

	private long lastLoginTime;		// Last time the user id was sent

	// Protocol header: "UWAP2"
	public final byte[] MAGIC = {0x55, 0x57, 0x41, 0x50, 0x32};

	// Worker running the read loop (role 0) or the write loop (role 1) of the parent connection
	public ServerLink (ServerLink parent, byte role) {
		this.parent = parent;
		this.role = role;
	}

	// Connect to server, parameter is server address
	public ServerLink (String serverAddress) {
		try {
			// An address of the form <address>#<hex> carries a 48-bit value that is sent after the
			// user id; e.g. the suffix #123456789ABC writes the int 0x12345678 and then the short
			// 0x9ABC.
			long extra = 0L;
			int hashIndex = serverAddress.indexOf("#");
			if (hashIndex != -1) {
				String hexPart = serverAddress.substring(hashIndex + 1);
				serverAddress = serverAddress.substring(0, hashIndex);
				extra = Long.parseLong(hexPart, 16);
			}
			
			// The third argument of Connector.open requests timeout exceptions on the connection.
			connection = (StreamConnection) Connector.open(serverAddress, Connector.READ_WRITE, true);
			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();

			connected = true;
			pending = new Vector();
			// Passing true skips the one-minute throttle and the extra flush and wait.
			sendUserId(true);
			if (extra != 0L) {
				output.writeInt((int)(extra >> 16));
				output.writeShort((short)extra);
				output.flush();
			}

			// Entries from an earlier connection can no longer be answered, so they are dropped.
			ServerLink.sentTimes.clear();
		}
		catch (Throwable ex) { 
			// Any failure closes whatever was opened and rethrows the original throwable
			// unchanged, checked or not.
			close();
			throw rethrow(ex);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast to T a no-op, so a checked exception escapes without a throws
		// clause. The RuntimeException return type lets callers write throw rethrow(ex) so the
		// compiler sees the branch end.
		throw (T) thrown;
	}

	public final void run () {
		// The top-level instance only spawns the two workers and returns. They run until the
		// shared connected flag drops or an error occurs.
		if (parent == null) {
			// 启动两个子线程
			receiver = new ServerLink (this, (byte) 0);
			new Thread (receiver).start();
			sender = new ServerLink (this, (byte) 1);
			new Thread (sender).start();
			return;
		}
		
		if (role == 0) {
			// 接收线程
			readLoop();
			return;
		}
		
		// 发送线程
		writeLoop();
	}

	// Starts the connection thread
	public final void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	// Reports requests that got no response within 60 seconds
	public final void reportTimeouts() {
		if (ServerLink.sentTimes.size() > 0) {
			// Expired ids are collected first and removed in a second pass, so the Hashtable is
			// not changed while its key enumeration is in use.
			Vector expired = new Vector();
			Enumeration keys = ServerLink.sentTimes.keys();
			int now = TaskQueue.now();
			while (keys.hasMoreElements()) {
				Integer id = (Integer) keys.nextElement();
				int[] values = (int[]) ServerLink.sentTimes.get(id);
				// The age is compared against 60000 in the units of TaskQueue.now().
				if (values != null && now - values[1] > 60000) {
					expired.addElement(id);
				}
			}

			for(int i = 0; i < expired.size(); i++) {
				Integer id = (Integer) expired.elementAt(i);
				// remove returns null if the reader consumed the reply in the meantime, and then
				// no error is sent.
				int[] values = (int[]) ServerLink.sentTimes.remove(id);
				if (values != null)
					sendTimeoutError(values[0], id.intValue());
			}
		}
	}
	
	// 服务器超时 (sendTimeout)
	public static final void sendTimeoutError(int commandId, int id) {
		try {
			// Built with id -1, carrying the failed command id and a text message. It gets the
			// request id so it is handled in place of the missing reply.
			final Packet pk = new Packet((short) -1);
			pk.writeShort((short) commandId);
			pk.writeString("服务器超时。");
			pk.finish();
			pk.serial = id;
			GameScreen.queuePacket(pk);
		} catch (Exception e) {
			//
		}
	}
	
	// Returns false only for a packet that expects a response whose request is no longer pending
	public static final boolean consumeResponse(Packet pk) {
		boolean remove = false;
		Integer idObj = new Integer(pk.serial);

		if (!ServerLink.needsResponse(pk)) {
			remove = true;
		}
		else if(idObj.intValue() != ServerLink.NO_ID.intValue()) {
			// A reply is accepted only once: the first one removes the entry, and a duplicate
			// finds none and yields false.
			if (ServerLink.sentTimes.containsKey(idObj)) {
				ServerLink.sentTimes.remove(idObj);
				remove = true;
			}
		}
		else {
			remove = true;
		}

		return remove;
	}
	
	// 是否需要回应 (needResponse)
	public static final boolean needsResponse(Packet pk) {
		return pk.expectsReply;
	}

	// Remembers command id and send time of a packet that expects a response
	public static final void recordSentTime(Packet pk) {
		if(ServerLink.needsResponse(pk)) {
			Integer idObj = new Integer(pk.serial);
			int[] values = new int[2];
			// Masked to unsigned 16 bits; e.g. msgId -2 is stored as 65534, and sendTimeoutError
			// later writes it back as a short.
			values[0] = 65535 & pk.msgId;
			values[1] = TaskQueue.now();
			ServerLink.sentTimes.put(idObj, values);
		}
	}

	// 生成request id
	public final int send(Packet pk, boolean assignNewId) {
		if (assignNewId) {
			synchronized (this) {
				// After Integer.MAX_VALUE the increment wraps negative and is reset to 0, so
				// request ids stay non-negative.
				sequenceNumber++;
				if (sequenceNumber < 0)
					sequenceNumber = 0;
				pk.serial = sequenceNumber;
			}
		}

		// Recorded before queueing, so a reply that arrives quickly still finds its entry.
		recordSentTime(pk);
		pending.addElement(pk);
		return pk.serial;
	}
	
	/**
	 * Always assigns a fresh request id before queueing.
	 */
	public final int handle(Packet pk) {
		return send(pk, true);
	}
	
	// XOR checksum over the bytes written
	public final void updateChecksum(short v) {
		// Folds the value's bytes high byte first, the order DataOutputStream writes them; e.g.
		// 0x1234 folds 0x12 then 0x34.
		checksum ^= (byte)(v >> 8);
		checksum ^= (byte) v;
	}
	public final void updateChecksum(int v) {
		checksum ^= (byte)(v >> 24);
		checksum ^= (byte)(v >> 16);
		checksum ^= (byte)(v >> 8);
		checksum ^= (byte) v;
	}
	public final void updateChecksum(byte[] arr) {
		if (arr != null) {
			for (int i = 0; i < arr.length; i++)
				checksum ^= arr[i];
		}
	}
	
	public final void writePacket(Packet pk) throws IOException {
		// Reset checksum 重设验证码
		checksum = 0;
		
		// 写入MAGIC头  
		output.write(MAGIC);
		updateChecksum(MAGIC);
		
		// 写入会话编号  
		output.writeInt(sessionId);
		updateChecksum(sessionId);
		
		// 写入请求编号   
		output.writeInt(pk.serial);
		updateChecksum(pk.serial);
		
		// 写入数据长度  
		int dataLength = 19 + pk.data.length;
		output.writeInt(dataLength);
		updateChecksum(dataLength);
		
		// 写入数据类型
		output.writeShort(1);
		updateChecksum((short)1);
		
		// 写入数据
		output.write(pk.data);
		// The final XOR covers magic, header fields and payload, and write(int) then sends only
		// its low 8 bits as the trailing byte.
		updateChecksum(pk.data);
		
		// 写入检验码
		output.write(checksum);
		
		// 刷新输出
		output.flush();		
	}

	/**
	 * Reads until buf is full or the stream ends or fails, zero-fills any unread tail and returns
	 * the count. Callers detect a short read by comparing the count with buf.length.
	 */
	public final static int readFully(InputStream in, byte[] buf) {
		int len = 0;
		try {
			while (len < buf.length) {
				int n = in.read(buf, len, buf.length - len);
				if (n < 0)
					throw new IOException("Wrong protocol");
				len += n;
			}
		} catch (Exception e) {
			// 
		} finally {
			for (int i = len; i < buf.length; i++) {
				buf[i] = 0;
			}
		}

		return len;
	}

	/**
	 * Big-endian unsigned read; e.g. bytes 0x01 0x02 give 258. With more than 8 bytes the high
	 * bytes are shifted out.
	 */
	public static final long readUnsigned(byte[] buffer, int offset, int length) {
		long result = 0;
		for (int i = 0; i < length; i++) {
			result <<= 8;
			result += buffer[offset + i] & 0xFF;
		}
		return result;
	}

	public final Packet[] readPackets() throws IOException {
		int totalLength = 0;
		
		// 读取数据包头部  
		byte[] header = new byte[19];
		// Incoming header layout: bytes 0-4 magic, 5-8 not read, 9-12 request id, 13-16 frame
		// length including the header, 17-18 sub-packet count.
		byte[] magic = MAGIC;
		if (readFully(input, header) != header.length)
			throw new IOException("Not enough input");
		// 验证头部
		for (int i = 0; i < magic.length; i++) 
			if (magic[i] != header[i]) 
				throw new IOException("Wrong protocol");

		// 获取包长度  
		int length = (int) readUnsigned(header, 13, 4);
		// A 4-byte length of 2^31 or more turns negative in the int cast and is rejected.
		if (length < 0)
			throw new IOException("Wrong protocol");
		
		// 获取子包数量  
		int numSubPackets = (int) readUnsigned(header, 17, 2);
		
		// 获取请求编号  
		int requestId = (int) readUnsigned(header, 9, 4);
		
		// 读取包数据
		byte[] data = null;
		// The payload length excludes the header, so a frame length of 19 or less leaves data
		// null.
		length -= header.length;
		if (length > 0) {
			data = new byte[length];
			if (readFully(input, data) != length)
				throw new IOException("Not enough input");
		}
		
		// 读取检验码 
		input.readByte();
		// 解析子包  
		int dataLength = (data == null) ? 0 : data.length;
		Packet[] ret = new Packet[numSubPackets];
		int offset = 0;
		for (int i = 0; i < numSubPackets; i++) {
			// Each sub-packet needs at least 6 bytes: a 2-byte field, then a 4-byte length whose
			// low 24 bits give the sub-packet's full size, prefix included. E.g. with 40 payload
			// bytes and a first length of 16, the second sub-packet starts at offset 16.
			if (offset < 0 || offset > dataLength - 6)
				throw new IOException("Wrong protocol");
			int subLength = (int) readUnsigned(data, offset + 2, 4);
			if ((subLength & 0xFFFFFF) > dataLength - offset)
				throw new IOException("Wrong protocol");
			// Packet receives the full 32-bit value; only the low 24 bits are used for bounds and
			// advancing.
			ret[i] = new Packet(data, offset, subLength);
			// All sub-packets of one frame share that frame's request id.
			ret[i].serial = requestId;
			offset += subLength & 0xFFFFFF;
		}
		
		return ret;
	}

	public final void dispatch(Packet pk) {
		// The pending entry is cleared before the packet is passed on, so reportTimeouts will not
		// also report it.
		consumeResponse(pk);
		GameScreen.queuePacket(pk);
	}

	public final void onConnectionLost() {
		if (GameScreen.closing)
			return;
		
		// While still flagged alive, a new GameScreen of kind 5 is shown; otherwise the player is
		// sent back to the world map with a message.
		if (GameScreen.connectionAlive) {
			GameWorld.setScreen(new GameScreen((byte) 5, null));
		} else {
			GameScreen.returnToWorldMap("与服务器失去联系");
		}
	}
	
	// Closes the streams and the connection
	public final void close() {
		// Clears the shared static table, so pending requests of every instance are forgotten and
		// never time out.
		sentTimes.clear();
		connected = false;
		
		// Each close is attempted even if an earlier one fails, and nulling the fields makes a
		// repeated close do nothing.
		if (input != null) try { input.close(); } catch (IOException e) { }
		if (output != null) try { output.close(); } catch (IOException e) { }
		if (connection != null) try { connection.close(); } catch (IOException e) { }
		input = null;
		output = null;
		connection = null;
	}

	public final void readLoop() {
		do {
			// Checked only between frames; a read that is already blocked keeps waiting until data
			// or an error arrives.
			if (!parent.connected)
				return;

			try {
				if (parent.disconnected)
					throw new Exception("断网测试");
				Packet[] pks = parent.readPackets();
				if (pks == null) {
					continue;
				}

				int size = pks.length;
				for (int j = 0; j < size; j++) {
					Packet pk  = pks[j];
					parent.dispatch(pk);
				}
			} catch (Exception e) {
				// Loss handling runs only while connected is still true, so a deliberate close
				// does not report a loss. connected itself is left unchanged here.
				try {
					if (parent.connected) {
						TextUtil.reset();
						parent.onConnectionLost();
					}
				} catch (Exception e1) {
					// 
				}

				return;
			}	// catch
		}
		while (true);
	}

	public final void writeLoop() {
		for (; parent.connected; ) {
			try {
				if (parent.disconnected)
					throw new Exception("断网测试");
				
				// 发送登陆验证
				parent.sendUserId(false);
				
				// At most one packet per pass, so with the 50 ms sleep the queue drains at roughly
				// 20 packets a second at most.
				if (parent.pending.size() != 0) {
					// 发送游戏数据
					Packet pk = (Packet) parent.pending.elementAt(0);
					parent.pending.removeElementAt(0);

					parent.writePacket(pk);
				}
			}
			catch (Exception ex) {
				// 错误处理 
				try {
					if (parent.connected) {
						TextUtil.reset();
						parent.onConnectionLost();
					}
				} catch (Exception e) {
				}

				return;
			}	// catch
			finally {
				// The sleep in finally also runs once before the loop returns after an error.
				try {
					Thread.sleep(50L);
				}
				catch (Exception e) {
					// 
				}
			}
		}
	}

	private void sendUserId(boolean immediate) {
		// 限制 
		long now = System.currentTimeMillis();
		// Non-immediate calls are throttled to once per 60000 ms. lastLoginTime is updated before
		// the empty-id check, so an empty id also restarts the wait.
		if (!immediate && now - lastLoginTime < 60000) {
			return;
		}
		lastLoginTime = now;
		
		String userId = Settings.getString("cmccUserID");
		if (userId.length() == 0) {
			return;
		}
		
		// Except on the first send, pending output is flushed and the thread waits 200 ms before
		// the id text goes out.
		if (!immediate) {
			try {
				output.flush();
				Thread.sleep(200);
			} catch (Exception e) {
				// 
			}
		}

		// UserId 截断或补空格到10位
		if (userId.length() > 10) {
			userId = userId.substring(0, 10);
		}
		// The id always ends up exactly 10 characters; e.g. "abc" gets seven trailing spaces.
		for (; userId.length() < 10;) {
			userId = new StringBuffer().append(userId).append(" ").toString();
		}

		final String cmccUserID = "CMCCGAME_userId=" + userId;
		// 发送登陆请求  
		try {
			// Sent as raw bytes in the platform default charset, outside the framed packet format.
			// A failure is ignored, and the next attempt comes only after the throttle interval.
			output.write(cmccUserID.getBytes());
			output.flush();
		}
		catch (Exception ex) {
			// 忽略 
		}
	}

}
