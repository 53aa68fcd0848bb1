/*
 * One-shot client for the short text exchange of fast pass. It opens a TCP connection to the given
 * address on port 45679, where MsgServerThread listens, writes one line and reads one reply line.
 * It then hands that reply to the listener on this thread before closing the socket. If the
 * connection cannot be made, the listener is never called.
 */
package com.syvovio.smartalbum.fastpass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * @说明 仅用于传输相应的消息（如用户名等数据）
 */
public class MsgClientThread extends Thread {

    private String mAddress, mMsg;
    private Socket mSocket;
    private ClientListener mClientListener;

    public interface ClientListener {
        /***
         * @param sendMsg 服务器返回收到的消息
         * @说明 子线程完成收到后的工作
         */
        public void onReceive(String sendMsg);
    }

    public MsgClientThread(String address, String msg, ClientListener cl) {
        this.mAddress = address;
        this.mMsg = msg;
        this.mClientListener = cl;

    }

    @Override
    public void run() {
        try {
            // This port has to match the one MsgServerThread binds.
            mSocket = new Socket(mAddress, 45679);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (mSocket != null) {
            BufferedReader in = null;
            PrintWriter out = null;
            try {
                in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                out = new PrintWriter(mSocket.getOutputStream(), true);
                // The PrintWriter flushes on println, so the line is sent before the blocking
                // readLine waits for the server's answer.
                out.println(mMsg);
                String msg = in.readLine();
                // readLine returns null if the server closes without replying, and that null is
                // passed on to the listener unchanged.
                mClientListener.onReceive(msg);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
