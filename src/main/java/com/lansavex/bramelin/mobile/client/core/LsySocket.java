/*
 * Exchanges length-prefixed messages with one fixed server over TCP. send opens a new socket for
 * each call. sendByPreConn goes through getPreSocket, which keeps one static socket and reconnects
 * only when that socket is missing or closed. Both paths pass the socket to postData, which writes
 * the request, reads a length header and then the body, and closes the socket and its streams
 * before returning. Every failure reaches callers as TimeOutException.
 */
package com.lansavex.bramelin.mobile.client.core;

import com.lansavex.bramelin.mobile.AppResultCodes;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 报文交互 Socket
 */
public final class LsySocket {
    /**
     * The shared connection behind sendByPreConn; it is set to null after a failed connect so that
     * the next call builds a new one.
     */
    private static Socket mSocket;
    /**
     * 20480 bytes is the most requested by each read; ten times this, 204800, is the default size
     * of the assembly buffer.
     */
    private static final int MAXLENGTH=1024*20;

    //获取预连接
    public static void getPreSocket() throws TimeOutException{
        try {
            //当socket存在并且没有断开时，不重新连接
            if(null != mSocket && !mSocket.isClosed()) {
                AppResultCodes.i("use existed socket..");
            } else {
                mSocket = new Socket();
                InetSocketAddress socketAddress = ServerAddress.socket("203.0.113.10", 28005);// connectsever
                // Both the connect and the later reads give up after 15000 ms, and a read timeout
                // inside postData becomes TimeOutException.
                mSocket.connect(socketAddress, 15000);
                mSocket.setSoTimeout(15000);
                AppResultCodes.i("new socket..");
            }
        } catch (Exception e){
            if (null != mSocket) {
                try {
                    mSocket.close();
                } catch (IOException ignored) {
                }
                mSocket = null;
            }
            AppResultCodes.e("SocketCore,getPreSocket(),error:", e);
            throw new TimeOutException();
        }
    }

    //直接发送报文
    public static byte[] send(byte[] data) throws TimeOutException{
        try {
            Socket socket = new Socket();
            InetSocketAddress socketAddress = ServerAddress.socket("203.0.113.10", 28005);// connectsever
            socket.connect(socketAddress, 15000);
            socket.setSoTimeout(15000);
            return postData(data,socket);
        } catch (Exception e){
            AppResultCodes.e("SocketCore,new socket,send(),error:", e);
            throw new TimeOutException();
        }
    }

    //通过预连接的方式发送
    public static byte[] sendByPreConn(byte[] data) throws TimeOutException{
        try {
            //先获取Socket连接
            getPreSocket();
            return postData(data,mSocket);
        } catch (Exception e){
            throw new TimeOutException();
        }
    }

    /**
     * 数据交互
     */
    private static byte[] postData(byte[] data,Socket socket) throws TimeOutException {
        byte []resultByte=null;
        InputStream input = null;
        OutputStream output = null;
        if(null != socket && null != data) {
            try {
                AppResultCodes.i("SocketCore,send:" + data.length + " bytes");
                output = socket.getOutputStream();
                //发送数据
                output.write(data);
                output.flush();
                //读取数据
                input = socket.getInputStream();
                byte[]byteTotal=new byte[MAXLENGTH*10];
                byte[]byteTemp=new byte[MAXLENGTH];
                byte[] responseLen = new byte[2];
                // readFully blocks until both header bytes have arrived, where a plain read could
                // return fewer.
                new java.io.DataInputStream(input).readFully(responseLen);

                int datalen = Integer.parseInt(ISO8583Utile.bcd2String(responseLen, false));
                // A 2-byte header cannot carry more than 9999 here, so that value means a 3-byte
                // length header follows with the real length.
                if (9999 == datalen) {
                    byte[] responseNewLen = new byte[3];
                    new java.io.DataInputStream(input).readFully(responseNewLen);
                    datalen = Integer.parseInt(ISO8583Utile.bcd2String(responseNewLen, false));
                }
                // Example: a 300000-byte body is larger than the 204800-byte default, so a buffer
                // of exactly 300000 bytes is allocated.
                if (datalen > byteTotal.length) {
                    byteTotal = new byte[datalen];
                }
                //判断数据
                int readLen=0;
                do{
                    // Each read asks for at most the remaining count, so no bytes past this
                    // response are consumed; for datalen 50000 the reads ask for up to 20480,
                    // 20480 and then 9040.
                    int len=input.read(byteTemp, 0, Math.min(byteTemp.length, datalen - readLen));
                    if (len < 0) {
                        throw new IOException("connection closed before response completed");
                    }
                    System.arraycopy(byteTemp, 0, byteTotal, readLen, len);
                    readLen+=len;
                }while(readLen<datalen);
                resultByte=new byte[readLen];
                System.arraycopy(byteTotal, 0, resultByte, 0, readLen);
            } catch (Exception e) {
                AppResultCodes.e("SocketCore,postData(),error:", e);
                throw new TimeOutException();
            } finally {
                // Closing runs on success and on failure, so even the shared pre-connection is
                // closed after each exchange, and the next getPreSocket connects again.
                try {//释放资源
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if(null!=socket && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        AppResultCodes.i("SocketCore,recv:" + resultByte.length + " bytes");
        return resultByte;
    }

}
