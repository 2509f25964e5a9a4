package com.lorroto.fidyguidev2.api.nbox;

import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Line-based TLS client: each server line goes to the listener, and each sent message is one line.
 */
public class ReactSocketClient {

    public static final String TAG = "REACTCLIENT";

    public static final String SERVER_IP = AppConstants.reactSocketServer;
    public static final int SERVER_PORT = AppConstants.reactSocketPort;

    private String mServerMessage;
    private OnMessageReceived mMessageListener;
    private boolean mRun = false;

    private PrintWriter mBufferOut;
    private BufferedReader mBufferIn;

    public ReactSocketClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    /**
     * Each call writes on its own new thread, so the caller does no network I/O. Messages sent
     * before run() has opened the streams are dropped. Two quick sends may arrive in either order.
     */
    public void sendMessage(final String message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Read once: stopClient may clear the field from another thread meanwhile.
                PrintWriter out = mBufferOut;
                if (out != null) {
                    Logger.Log(TAG, "Sending: " + message);
                    out.println(message);
                    out.flush();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Clears mRun and closes the writer. The read loop in run() sees the flag only after its
     * current readLine returns. The listener is cleared, so later lines are not delivered.
     */
    public void stopClient() {
        Logger.Log(TAG, "stopClient");
        mRun = false;
        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }
        mMessageListener = null;
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    /**
     * Blocks the calling thread until stopped or until the connection fails or closes, so it must run off
     * the UI thread. Errors are only logged.
     */
    public void run() {
        mRun = true;
        try {
            InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
            Logger.Log(TAG, "C: Connecting...");
            //create a socket to make the connection with the server
            SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            Socket socket = socketFactory.createSocket(serverAddr, SERVER_PORT);

            try {
                //send the message to the server
                mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                //receive the message which the server sends back
                mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                //in this while the client listens for the messages sent by the server
                while (mRun) {
                    mServerMessage = mBufferIn.readLine();
                    // null: the server closed the connection, so the loop ends as stopClient would.
                    if (mServerMessage == null) break;
                    if (mMessageListener != null) {
                        //hand the received line to the listener
                        mMessageListener.messageReceived(mServerMessage);
                    }
                }
                Logger.Log(TAG, "S: Received Message: '" + mServerMessage + "'");
            } catch (Exception e) {
                Logger.Log(TAG, "S: Error " + e);
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                Logger.Log(TAG, "FINALLY");
                // Closed on every exit from the read loop, including errors.
                socket.close();
            }
        } catch (Exception e) {
            Logger.Log(TAG, "C: Error " + e);
        }

    }

    //Called for every line received from the server
    public interface OnMessageReceived {
        void messageReceived(String message);
    }
}
