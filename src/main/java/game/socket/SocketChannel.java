/*
 * Logs in over one long-lived stream connection and then runs a 100 ms loop on a background thread
 * that sends queued messages or an empty heartbeat and dispatches each reply. Each request is one
 * writeUTF string followed by a blocking readUTF reply on the same streams, which openStreams
 * opens once during login and closeStreams closes when the loop ends. Callers queue text with
 * queueMessage, which joins it with '|', and closeGracefully queues the close code and waits for
 * run to finish. All connection state is held in static fields, so only one channel runs at a
 * time.
 */
package game.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import app.chat.AppState;
import app.chat.Channel;
import app.chat.GameConfig;
import app.chat.MenuNavigator;
import app.chat.MessageDispatcher;
import app.chat.RoomCanvas;
import app.chat.ScreenController;

public final class SocketChannel implements Channel
{
    private StreamConnection socket = null;
    public static boolean stopped = true;
    static boolean networkError = false;
    static Thread thread = null;
    static StringBuffer sendBuffer = new StringBuffer(200);
    static DataOutputStream outputStream = null;
    static DataInputStream  inputStream = null;
    static long bytesSent = 0; // 发送字节数(历史总和)
    static long bytesReceived = 0; // 接收字节数(历史总和)
    static long startTime = 0;
    static String response = null;
    static long lastSendTime = 0;
    boolean closing = false; // 正在关闭连接状态

    public final String getElapsedText()
    {
        long time = System.currentTimeMillis() - startTime;
        // Whole seconds below one minute, otherwise whole minutes; for example 125000 ms gives
        // "2分钟".
        if (( time /= 1000L) < 60 ) { return time + "秒"; }
        return time / 60 + "分钟";
    }
    public final boolean isStopped() { return stopped; }

    // 等待线程结束
    final void waitForThread() {
        long start = System.currentTimeMillis();
        while (thread != null && (System.currentTimeMillis() - start < 5000)) Thread.yield();
    }

    public final void reset()
    {
        stopped = true;
        waitForThread();
        networkError = false;
    }
    public final long getBytesSent() { return bytesSent; }
    public final long getTotalBytes() { return bytesSent + bytesReceived; }
    private final void startThread(boolean isReconnecting)
    {
        try
        {
            closing = false;
            stopped = true;
            thread = new Thread(this);
            stopped = false;
            thread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stopNow();
        }
    }
    public final void connect()
    {
        // startTime is set only on the first connect, so the elapsed time keeps counting from the
        // first session across reconnects.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        this.startThread(false);
    }

    // 清空待发送队列
    public final void clearBuffer() {
        if (sendBuffer.length() > 0) sendBuffer.delete(0, sendBuffer.length());
    }
    // 添加消息内容到缓冲区
    public final void queueMessage(String data) {
        // Data is dropped once closing is set, so queued text after a close request is ignored.
        if (data == null || closing) return;

        synchronized (sendBuffer) {
            if (sendBuffer.length() > 0) sendBuffer.append('|');
            sendBuffer.append(data);
        }
    }

    public final void closeGracefully() {
        try {
            if (!stopped)
            {
                clearBuffer(); // 清空待发送队列
                // The close code is queued before closing is set, because queueMessage would drop
                // it afterwards.
                queueMessage("10"); // 关闭连接
                closing = true;
                waitForThread();
            }
        }catch (Exception ex1) {}
        this.stopNow();
    }
    private final void stopNow()
    {
        stopped = true;
        this.closeStreams();
    }

    public final void run()
    {
        try
        {
            // 发送登陆请求
            sendLogin();
            while (!stopped)
            {
                response = null;
                // Here, unlike the heartbeat branch, sending does not wait while the app is
                // paused; a failed send is rethrown and ends the loop through the network-error
                // path.
                if (!stopped && sendBuffer.length() > 0)
                {
                	try {
                        String str;
                        synchronized (sendBuffer) {
                            str = sendBuffer.toString(); // 发送数据
                            clearBuffer();
                        }
                        sendMessage(str);
                        lastSendTime = System.currentTimeMillis();
                	}catch (IOException ex1) {
                		throw new IOException(ex1.getMessage());
                	}
                }
                else if (!stopped && !closing && (System.currentTimeMillis() - lastSendTime >= GameConfig.timeoutMillis))
                {
                    // The heartbeat is an empty string written with writeUTF, and its reply is
                    // dispatched like any other.
                    this.sendRequest("", false); // 发送心跳
                    lastSendTime = System.currentTimeMillis();
                }
                // 读取数据并处理
                if (!stopped && response != null && response.length() > 0)
                {
                	try {
                    	MessageDispatcher.dispatch(response);
                	}catch (Exception ex1) {
                		ScreenController.debugLog("read:" + response + ",error:" + ex1 + ".msg:" + ex1.getMessage());
                		ex1.printStackTrace();
                	}
                }
                // 休眠
                if (!stopped) {
                    try {
                        Thread.sleep(100);
                    }catch (Exception e) {}
                }
            } // end of while
        }
        catch (Exception e)
        {
            // Any send or heartbeat failure ends the session; networkError makes the next login
            // send prior=1 and keep the queued messages.
            networkError = true;
            stopped = true;
            ScreenController.getInstance().showNetworkError("网络错误，请尝试重连！");
        }
        this.closeStreams();
    }

    // 发送登录信息
    private final void sendLogin()
    {
        StringBuffer sb;
        sb = new StringBuffer(100);
        sb.append(27);
        sb.append("&v=").append(AppState.version);
        sb.append("&ism=1");
        sb.append("&gameid=");sb.append(RoomCanvas.gameId);
        sb.append("&bishaiflag=");sb.append(RoomCanvas.bishaiFlag);
        sb.append("&prior=");sb.append(networkError ? 1 : 0);
        sb.append("&imgidx=");sb.append(RoomCanvas.avatarIndex);
        sb.append("&isAutoStart=").append(AppState.autoStart ? "1" : "0");
        // Here uid, uiv and uname go in the login string itself, because sendRequest adds nothing
        // to the body.
        sb.append("&uid=").append(AppState.uid).append("&uiv=").append(RoomCanvas.loginPassword).append("&uname=").append(RoomCanvas.registerName);
        // After a network error the buffer is kept, so messages queued before the failure are sent
        // once login succeeds.
        if (!networkError) clearBuffer(); // 注意网络错误重连缓冲区不要清空
        try
        {
            // Streams are opened only at login and reused for every later request until
            // closeStreams.
            this.openStreams(); // 打开通道
            this.sendRequest(sb.toString(), false);
            // A reply must begin with "27" for login to count as successful; anything else stops
            // the thread.
            if (response != null && response.startsWith("27"))
            {
                MessageDispatcher.dispatch(response);
            }
            else
            {
                ScreenController.showAlert("登录失败", "返回数据无效！" + response, MenuNavigator.getCurrentScreen());
                stopped = true;
            }
        }
        catch (IOException e)
        {
            ScreenController.showAlert("登录失败", "连接服务器失败！请登录尝试其它服务器！", MenuNavigator.getCurrentScreen());
            stopped = true;
        }
    }
    // 读取服务器响应
    protected final String readResponse() throws IOException
    {
    	// With no stream open the reply is empty, and the run loop does not dispatch an empty
    	// reply.
    	if (inputStream == null) return "";
    	return inputStream.readUTF();
    }
    // 发送请求
    public final void sendRequest(String body, boolean closeRequest) throws IOException
    {
        try
        {
            ScreenController.debugLog("send:" + body);
            // If the streams were never opened the call returns quietly and response stays null.
            if (outputStream == null) return;
            outputStream.writeUTF(body);
            outputStream.flush();
            if (!closeRequest) {
                // Each write blocks until the server's readUTF reply arrives.
                response = readResponse();
            }
            else {
                // After sending the close code the loop stops without waiting for a reply.
                stopped = true;
                response = null;
            }
            // The counters add string lengths in characters, not the UTF-encoded byte counts.
            bytesSent += body.length();
            if (response != null) bytesReceived += response.length();
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();
            response = null;
            // Errors on a close request are swallowed, and other errors go to the caller.
            if (!closeRequest) throw ex;
        }
    }
    // 发送数据,关闭请求单独标记
    private final void sendMessage(final String body) throws IOException
    {
    	// The close code must be sent alone to be marked as a close request.
    	boolean closeRequest = "10".equals(body); // 关闭客户端请求?
        sendRequest(body, closeRequest);
    }

    private final void closeStreams()
    {
    	try {
            if (inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null)
            {
                outputStream.close();
                outputStream = null;
            }
            // Close errors are ignored, and thread is always cleared so that waitForThread
            // returns.
            if (socket != null) { socket.close(); socket = null; }
    	}catch (Exception ex) {}
        thread = null;
    }
    // 打开通道
    private final void openStreams() throws IOException
    {
        // The URL comes from GameConfig, and the one stream connection gives both streams.
        socket = (StreamConnection)Connector.open(GameConfig.getSocketUrl());
        inputStream = socket.openDataInputStream();
        outputStream = socket.openDataOutputStream();
    }

    public SocketChannel() {
        // Starting the clock here delays the first heartbeat by one full timeout.
        lastSendTime = System.currentTimeMillis();
    }
}
