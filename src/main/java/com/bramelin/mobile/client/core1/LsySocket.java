/*
 * Sends one request over a TCP socket and returns the response body, reading a BCD length prefix
 * first. Both send and sendByPreConn end in postData, which closes the socket in its finally
 * block. Because of that, the shared mSocket is closed after every exchange, and the next
 * sendByPreConn call builds a new connection through getPreSocket.
 */
package com.bramelin.mobile.client.core1;

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * 建立一个与服务器连接的socket，并完成消息发送和接收。
 * 
 * 
 */
public final class LsySocket {

	/**
	 * Size of each read chunk. Ten times this value (204800 bytes) is the starting size of the
	 * response buffer.
	 */
	private static final int MAXLENGTH = 20480;
	/**
	 * Shared connection used by sendByPreConn. postData closes it after each use, so it is reused
	 * only if nothing closed it in between.
	 */
	private static java.net.Socket mSocket;
	
	/**
	 * Reuses mSocket while it is open; otherwise connects a new one with a 30-second connect
	 * timeout and a 30-second read timeout. On failure it closes and clears mSocket, so a later
	 * call starts over, then rethrows.
	 */
	public static void getPreSocket()throws Exception{
		try {
	
			if (mSocket != null && !mSocket.isClosed()) {
				AppLog.i("use existed socket..");
			} else {
				// 新建一个Socket对象。
				mSocket = new java.net.Socket();
	
				// 建立Socket的Server地址和端口
				InetSocketAddress inetSocketAddress = ServerAddress.socket("203.0.113.10", 28005);
	
				// 在30000超时毫秒之内，试图与服务器建立连接。
				mSocket.connect(inetSocketAddress, 30000);
	
				// 设置读取时的超时毫秒数。
				mSocket.setSoTimeout(30000);
				AppLog.i("new socket..");
			}
	
		} catch (Exception e) {
			AppLog.e("SocketCore,getPreSocket(),error:", e);
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e1) {
				}
				mSocket = null;
			}
			throw e;
		}
	}
	

	/**
	 * 发送数据，返回应答数据。
	 * 
	 * @param b
	 *            byte[]，发送的数据。
	 * 
	 * @return byte[],返回应答数据。
	 * @throws Exception
	 */
	public static byte[] send(byte[] b) throws Exception {
		// Opens a separate connection for each call and leaves mSocket untouched; postData closes
		// this socket when it is done.
		try {
			java.net.Socket socket = new java.net.Socket();
			InetSocketAddress inetSocketAddress = ServerAddress.socket("203.0.113.10", 28005);
			socket.connect(inetSocketAddress, 30000);
			socket.setSoTimeout(30000);

			return postData(b, socket);
		} catch (Exception e) {
			AppLog.e("SocketCore,new socket,send(),error:", e);
			throw e;
		}
	}
	
	
	/**
	 * 发送数据，返回应答数据。
	 * 
	 * @param b
	 *            byte[]，发送的数据。
	 * 
	 * @return byte[],返回应答数据。
	 * @throws Exception
	 */
	public static byte[] sendByPreConn(byte[] b) throws Exception {
		// getPreSocket must run first so that mSocket is connected before postData writes to it.
		try {
			getPreSocket();
			return postData(b, mSocket);
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Writes b, then reads a 2-byte BCD length, which may be followed by a 3-byte one, and then
	 * exactly that many body bytes. If socket or b is null, no I/O takes place.
	 */
	private static byte[] postData(byte[] b, java.net.Socket socket) throws Exception {
		byte[] resultByte = null;
		InputStream input = null;
		OutputStream output = null;
		if (socket != null && b != null) {
			try {
				// 把数据发给服务器。
				AppLog.i("SocketCore,send:" + b.length + " bytes");
				output = socket.getOutputStream();
				output.write(b);
				output.flush();

				// 阻塞中，等待服务器的应答。
				input = socket.getInputStream();

				byte[] byteTotal = new byte[MAXLENGTH*10];
				byte[] byteTemp = new byte[MAXLENGTH];
				
				
				// readFully blocks until both length bytes arrive, or it throws if the stream ends
				// first.
				byte[] responseLen = new byte[2];
				new java.io.DataInputStream(input).readFully(responseLen);
				int datalen = Integer.parseInt(ISO8583Utile.bcd2String(responseLen, false));
				
				// A 2-byte prefix decodes to four digits at most, so 9999 means a 3-byte prefix
				// with up to six digits follows.
				if (9999 == datalen) {
					byte[] responseNewLen = new byte[3];
					new java.io.DataInputStream(input).readFully(responseNewLen);
					datalen = Integer.parseInt(ISO8583Utile.bcd2String(responseNewLen, false));
				}
				// The buffer grows only for bodies above 204800 bytes.
				if (datalen > byteTotal.length) {
					byteTotal = new byte[datalen];
				}
				

				int readLen = 0;
				int len;
				
				// Each read asks for no more than what remains of datalen. For example, with
				// datalen 30000 the reads ask for 20480 bytes and then 9520. A read of -1 means
				// the peer closed early.
				do {
					len = input.read(byteTemp, 0, Math.min(byteTemp.length, datalen - readLen));
					if (len < 0) {
						throw new IOException("connection closed before response completed");
					}
					System.arraycopy(byteTemp, 0, byteTotal, readLen, len);
					readLen += len;
				} while (readLen < datalen);
				
				
				resultByte = new byte[readLen];
				System.arraycopy(byteTotal, 0, resultByte, 0, readLen);
			} catch (Exception e) {
				AppLog.e("SocketCore,postData(),error:", e);
				throw e;
			} finally {
				try {
					// 所有应答数据都完成后，注意关闭socket。
					if (output != null)
						output.close();
					if (input != null)
						input.close();
					if (socket != null && !socket.isClosed())
						socket.close();
				} catch (IOException e) {
				}
			}
		}
		AppLog.i("SocketCore,recv:" + resultByte.length + " bytes");
		return resultByte;
	}
	
}
