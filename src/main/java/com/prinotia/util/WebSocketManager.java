/*
 * A single shared WebSocket client to the app's socket URL, which queues outgoing strings while it
 * is not connected and sends them once the connection opens. ws_sendString sends directly when
 * isRunning is true; otherwise it queues the string and starts a ConnectThread. On open, a hello
 * packet goes out carrying userId, then the queue is drained. userId comes only from
 * ws_updateUserid, so that must run before connecting for the hello to carry a uid.
 */
package com.prinotia.util;

import com.prinotia.hjlights.YBApplication;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketManager extends WebSocketClient {

    private static final String TAG = WebSocketManager.class.getSimpleName();
    private static WebSocketManager socketManager;
    // 判断是否连接过一次
    private boolean haveEverConnect;
    // 判断是否运行
    public boolean isRunning;
    private String userId;
    // 未连接时待发送的消息，连接建立后发出
    private final Queue<String> pendingStrings = new ConcurrentLinkedQueue<>();

    /**
     * Synchronized so that concurrent first callers build only one instance. If the URL fails to
     * parse, the error is printed and null is returned, and the next call tries again.
     */
    public static synchronized WebSocketManager getShared() {
        if (socketManager == null) {
            try {
                socketManager = new WebSocketManager(new URI(YBApplication.SOCKET_URL));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return socketManager;
    }

    private WebSocketManager(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    private WebSocketManager(URI serverURI) {
        super(serverURI);
    }

    /**
     * 连接建立
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + " new connection opened");
        ws_sendHello();
        // isRunning turns true only after the hello is sent, so strings passed to ws_sendString
        // meanwhile are queued rather than sent ahead of it. The loop then sends queued strings in
        // the order they were added.
        isRunning = true;
        String pending;
        while ((pending = pendingStrings.poll()) != null) {
            send(pending);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + " closed with exit code " + code + " additional info: " + reason);
        // Clearing the flag makes the next ws_sendString queue its string and reconnect instead of
        // sending.
        isRunning = false;
    }

    /**
     * 接收服务端发送的消息
     */
    @Override
    public void onMessage(String message) {
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + " received message: " + message);
        // Any incoming frame, text or binary, marks the connection as running.
        isRunning = true;
    }

    @Override
    public void onMessage(ByteBuffer message) {
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + " received ByteBuffer");
        isRunning = true;
    }

    @Override
    public void onError(Exception ex) {
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + " an error occurred:" + ex);
        isRunning = false;
    }

    /**
     * 用户id更新
     */
    public void ws_updateUserid() {
        // run() is called directly, so parsing happens on the caller's thread before this method
        // returns. For example, stored info {"uid":"42"} sets userId to "42". A missing uid gives
        // an empty string, and JSON that does not parse is logged while userId keeps its old
        // value.
        new Runnable() {
            @Override
            public void run() {
                String usrInfo = FastSP.getUsrInfo();
                if (usrInfo.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(usrInfo);
                        String uid = jsonObject.optString("uid");
                        userId = uid;
                    } catch (Throwable e) {
                        LogUtil.i(this.getClass().getSimpleName(), "解析错误");
                    }
                }
            }
        }.run();
    }

    /**
     * 连接到服务器
     */
    public void ws_connectServer() {
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + "线程 " + Thread.currentThread().getId());
        new ConnectThread().start();
    }

    /**
     * 关闭socket
     */
    public void ws_closeServer() {
        // Clearing first discards strings still waiting for a connection, so a later reconnect
        // will not send them.
        pendingStrings.clear();
        close();
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * 发送消息
     */
    public void ws_sendString(String string) {

        // With isRunning false, a string is queued, a connect attempt is started, and the string
        // is sent later by onOpen.
        if (!isRunning) {
            pendingStrings.add(StrUtil.safeStr(string));
            ws_connectServer();
            LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + " socket未连接，尝试重连");
        } else {
            try {
                send(StrUtil.safeStr(string));
            } catch (Exception e) {
                e.printStackTrace();
                // A failed send is treated like a missing connection: the string is queued again
                // and a reconnect is started.
                pendingStrings.add(StrUtil.safeStr(string));
                ws_connectServer();
            }
        }
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + string);
    }

    /**
     * 发送数据包 type：0
     */
    private void ws_sendHello() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "0");
            // Type "0" marks this as the hello packet, identifying the user and the device to the
            // server.
            object.put("uid", StrUtil.safeStr(userId));
            object.put("did", FastSP.getGID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String string = object.toString();
        try {
            send(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * Runs connect or reconnect off the caller's thread. A client never connected uses connect().
     * A closed or closing one uses reconnect(), because the library does not allow connect() twice
     * on the same client. An open client is left untouched, and an IllegalStateException from
     * connect() is ignored.
     */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            LogUtil.i(TAG, "" + new Throwable().getStackTrace()[0].getMethodName() + "子线程 " + Thread.currentThread().getId());
            if (!isOpen()) {
                if (getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                    try {
                        connect();
                    } catch (IllegalStateException e) {
                    }
                } else if (getReadyState().equals(ReadyState.CLOSED) || getReadyState().equals(ReadyState.CLOSING)) {
                    reconnect();
                }
            }
        }
    }


}
