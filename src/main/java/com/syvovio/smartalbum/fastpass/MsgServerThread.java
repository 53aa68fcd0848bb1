/*
 * TCP server on port 45679 that answers one request line per connection. If
 * SendIMGActivity.mClientList exists and has fewer than five entries, it gives the sender's
 * address and line to the listener and replies connect_success; otherwise it replies
 * connect_false. Connections are served one at a time in the accept loop until closeListen is
 * called or an I/O error ends it, and the server socket is closed on the way out.
 */
package com.syvovio.smartalbum.fastpass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 消息服务器, 用于接收相应的字符信息
 */
public class MsgServerThread extends Thread {
    private ServerSocket mServerSocket;
    /**
     * Cleared by closeListen to end the accept loop.
     */
    boolean isListen = true;
    private ServerListener mServerListener;

    public interface ServerListener {
        void onReceive(String address, String sendMsg);
    }

    public MsgServerThread(ServerListener sl) {
        this.mServerListener = sl;
    }

    @Override
    public void run() {
        try {
            mServerSocket = new ServerSocket(45679);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        Socket socket = null;
        BufferedReader bf = null;
        PrintWriter pw = null;
        try {
            while (isListen) {
                socket = mServerSocket.accept();
                // A connection accepted after closeListen has run is dropped; the finally block
                // still closes it.
                if (!isListen) {
                    return;
                }
                bf = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                pw = new PrintWriter(socket.getOutputStream(), true);
                String msg = bf.readLine();

                // InetAddress.toString has the form hostname/address, so removing the slash leaves
                // the bare address when no host name is attached.
                String address = socket.getInetAddress().toString().replace("/", "");
                if (SendIMGActivity.mClientList == null) {
                    pw.println("connect_false");
                } else {
                    if (SendIMGActivity.mClientList.size() < 5) {
                        // 连接的人数小于5,让其正常连接发送消息
                        mServerListener.onReceive(address, msg);
                        pw.println("connect_success");
                    } else {
                        // 已达5个,告诉对方不能再连接
                        pw.println("connect_false");
                    }
                }
                bf.close();
                pw.close();
                socket.close();
            }
        } catch (IOException ioe) {

            ioe.printStackTrace();
        } finally {
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
                if (bf != null) {
                    bf.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * 关闭监听
     */
    public void closeListen() {
        this.isListen = false;
        try {
            if (mServerSocket != null) {
                // Closing the socket makes a blocked accept throw, which leaves the loop through
                // the catch and finally blocks.
                mServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
