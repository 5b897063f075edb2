/*
 * Runs a background thread that logs in over HTTP, then polls every 100 ms to send queued messages
 * or a heartbeat and passes each reply to MessageDispatcher. Every request opens a fresh HTTP
 * connection through PacketCodec, posts the encoded body in a header or in the request body, reads
 * one reply and closes. Callers add outgoing text with queueMessage; the thread joins it with '|'
 * and sends it as one request. The state is held in static fields shared by all instances, so only
 * one channel runs at a time, and closeGracefully waits for run to clear the thread field.
 */
package game.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

import app.chat.AppState;
import app.chat.Channel;
import app.chat.GameConfig;
import app.chat.MenuNavigator;
import app.chat.MessageDispatcher;
import app.chat.PacketCodec;
import app.chat.RoomCanvas;
import app.chat.ScreenController;

public final class HttpChannel implements Channel
{
    private HttpConnection connection = null;
    public static boolean stopped = true;
    static boolean networkError = false;
    static Thread thread = null;
    static StringBuffer sendBuffer = new StringBuffer(200);
    static DataOutputStream outputStream = null;
    static DataInputStream  inputStream = null;
    static long bytesSent = 0; // 发送字节数(历史总和)
    static long bytesReceived = 0; // 接收字节数(历史总和)
    static long startTime = 0;
    static long closeRequestTime = 0; // 关闭连接请求时间
    static String response = null;
    static long lastSendTime = 0;
    boolean closing = false; // 正在关闭连接状态
    // 是否校验响应(vtime/vlen)
    static boolean verifyEnabled = false;

    /**
     * Converts time since connect into whole seconds, or whole minutes from 60 s up; for example
     * 45000 ms gives "45秒" and 125000 ms gives 125 s, then "2分钟".
     */
    public final String getElapsedText() {
        long time = System.currentTimeMillis() - startTime;
        if (( time /= 1000L) < 60 ) { return time + "秒"; }
        return time / 60 + "分钟";
    }
    public final boolean isStopped() { return stopped; }

    // 等待线程结束
    final void waitForThread() {
        // Spins with yield for at most 2 s; run sets thread to null when it ends, which ends the
        // wait early.
        long start = System.currentTimeMillis();
        while (thread != null && (System.currentTimeMillis() - start < 2000)) Thread.yield();
    }
    // 重置HttpChannel
    public final void reset()
    {
        stopped = true;
        waitForThread();
        networkError = false;
    }
    public final long getBytesSent() { return bytesSent; }
    public final long getTotalBytes() { return bytesSent + bytesReceived; }
    /**
     * The isReconnecting argument is not read here; a failure to create or start the thread falls
     * back to stopNow.
     */
    private final void startThread(boolean isReconnecting)
    {
        try
        {
            closing = false;
            stopped = true;
            // The thread is created while stopped is true and stopped is cleared only just before
            // start, so run's loop sees false once it begins.
            thread = new Thread(this);
            stopped = false;
            thread.start();
        }
        catch (Exception e)
        {
            ScreenController.debugLog("startThread" + e);
            e.printStackTrace();
            stopNow();
        }
    }
    public final void connect()
    {
        startTime = System.currentTimeMillis();
        this.startThread(false);
    }

    // 清空待发送队列
    public final void clearBuffer() {
        // Empties the shared buffer in place; it does nothing when the buffer is already empty.
        if (sendBuffer.length() > 0) sendBuffer.delete(0, sendBuffer.length());
    }
    // 添加消息内容到缓冲区
    public final void queueMessage(String data) {
        // Data is dropped once closing is set, so only the close code queued by closeGracefully
        // can still go out.
        if (data == null || closing) return;

        // Multiple queued messages become one request, for example "a" then "b" gives "a|b".
        synchronized (sendBuffer) {
            if (sendBuffer.length() > 0) sendBuffer.append('|');
            sendBuffer.append(data);
        }
    }
    public final void closeGracefully()
    {
        try {
            if (!stopped)
            {
                // The queue is cleared and the close code queued before closing is set, because
                // queueMessage ignores data once closing is true.
                clearBuffer(); // 清空待发送队列
                queueMessage("10"); // 关闭连接

                closing = true;
                closeRequestTime = System.currentTimeMillis();
                while (thread != null && (System.currentTimeMillis() - closeRequestTime < 2000)) Thread.yield();
            }
        }catch (Exception ex1) {}
        this.stopNow();
    }
    private final void stopNow()
    {
        stopped = true;
        // Ends run's loop on its next check and closes any open HTTP connection and streams.
        this.closeConnections();
    }

    public final void run()
    {
        try
        {
            // 发送登陆请求
            sendLogin();
            while (!stopped)
            {
                // If run is still busy 3 s after a close request, the loop is forced to end.
                if (closing && (System.currentTimeMillis() - closeRequestTime >= 3000)) stopped = true; // 超过关闭连接等待时间,直接中止连接
                response = null;
                // Queued data has priority over the heartbeat, and nothing is sent while the app
                // is paused.
                if (!stopped && !AppState.paused && sendBuffer.length() > 0)
                {
                	try {
                        String str;
                        // The buffer is cleared before sending, so if both tries in sendWithRetry
                        // fail this batch is lost and the loop only logs the error and waits 500
                        // ms.
                        synchronized (sendBuffer) {
                            str = sendBuffer.toString(); // 发送数据
                            clearBuffer();
                        }
                        sendWithRetry(str);
                        lastSendTime = System.currentTimeMillis();
                	}catch (IOException ex1) {
                		ScreenController.debugLog("SendData:" + ex1);
                		Thread.sleep(500);
                	}
                }
                else if (!stopped && !AppState.paused && RoomCanvas.state > RoomCanvas.gameStateStart && !closing && (System.currentTimeMillis() - lastSendTime >= GameConfig.timeoutMillis))
                {
                    try
                    {
                        this.sendRequest("8", false); // 发送心跳
                        lastSendTime = System.currentTimeMillis();
                    }
                    catch (Exception e)
                    {
                        // lastSendTime is also updated on failure, so a failed heartbeat is
                        // retried after one more full timeout and not on every 100 ms pass.
                        lastSendTime = System.currentTimeMillis(); // 失败延迟
                        ScreenController.debugLog("SendActive:" + e);
                    }
                }
                // 读取数据并处理
                if (!stopped && !AppState.paused && response != null && response.length() > 0)
                {
                	try {
                    	MessageDispatcher.dispatch(response);
                	}catch (Exception ex1) {
                		ScreenController.debugLog("read:" + response + ",error:" + ex1);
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
            // Only exceptions that escape the loop land here; networkError makes the next login
            // send prior=1 and keep the queued messages.
            networkError = true;
            stopped = true;
            ScreenController.debugLog("网络错误，请尝试重连！" + e.getMessage() + e); // 网络错误
            ScreenController.getInstance().showNetworkError("网络错误，请尝试重连！");
        }
        closeConnections();
        // Clearing thread releases waitForThread and closeGracefully.
        thread = null;
    }
    // 发送登录信息
    private final void sendLogin()
    {
        StringBuffer sb;
        // Closes any connection left from an earlier session before logging in.
        closeConnections();
        // After a network error the buffer is kept, so messages queued before the failure are sent
        // once login succeeds.
        if (!networkError) clearBuffer(); // 注意网络错误重连缓冲区不要清空
        sb = new StringBuffer(100);
        // The login request starts with the number 27, and a valid reply must also begin with
        // "27"; sendRequest then adds uid and uiv.
        sb.append(27);
        sb.append("&v=").append(AppState.version);
        sb.append("&ism=1");
        sb.append("&gameid=");sb.append(RoomCanvas.gameId);
        sb.append("&bishaiflag=");sb.append(RoomCanvas.bishaiFlag);
        sb.append("&prior=");sb.append(networkError ? 1 : 0);
        sb.append("&imgidx=");sb.append(RoomCanvas.avatarIndex);
        sb.append("&isAutoStart=").append(AppState.autoStart ? "1" : "0");
        sb.append("&uname=").append(RoomCanvas.registerName);
        try
        {
            this.sendRequest(sb.toString(), false);
            // Any other reply, including null, counts as a failed login: an alert is shown and the
            // thread stops.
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
            ScreenController.debugLog("连接服务器失败！" + e.getMessage() + e);
            ScreenController.showAlert("登录失败", "连接服务器失败！请登录尝试其它服务器！", MenuNavigator.getCurrentScreen());
            stopped = true;
        }
    }
    // 读取服务器响应
    protected final String readResponse() throws IOException
    {
    	return PacketCodec.readPacket(inputStream);
    }

    // 发送数据重试(断线重连会话延续),否则数据就会丢失
    private final void sendWithRetry(final String body) throws IOException
    {
    	// The close code is sent alone, so an exact match marks this body as a close request.
    	boolean closeRequest = "10".equals(body); // 关闭客户端请求?
    	try {
            sendRequest(body, closeRequest);
            if (closeRequest) { // 关闭请求不读取响应
                response = null;
                // After a close request no reply is read, and stopped ends run's loop, whose
                // end clears thread and so ends closeGracefully's wait.
                stopped = true;
            }
            return;
    	}catch (Exception ex1) {
            // 发送失败时，关闭连接
            closeConnections();
            // 发送请求过程中出现错误
            if (closeRequest) {
            	// A failed close request is not retried.
            	throw new IOException(ex1.getMessage());
            }
            // 即时重连
            try {
           	 try {
            	// A short pause before the single retry; the retry sends the same body on a new
            	// connection.
            	Thread.sleep(200);
           	 }catch (Exception ex2) {
        		 ScreenController.debugLog("sleep.error" + ex2.getMessage());
        	 }
            	ScreenController.debugLog("doSendOutStr重试");
            	sendRequest(body, closeRequest);
            	ScreenController.debugLog("doSendOutStr重试.sucessed");
            	closeConnections();
            	return;
            } catch (Exception ex2) {
                ScreenController.debugLog("doSendOutStr重试.fail");
                closeConnections();
                ex2.printStackTrace();
            	// After the second failure the first failure's message is thrown, and run logs it
            	// and drops the batch.
            	throw new IOException(ex1.getMessage()); // 2次失败直接抛异常
            }
    	}
    }
    
    // 发送请求
    public final void sendRequest(String body, boolean closeRequest) throws IOException
    {
        // Each step stores its failure text in error, and later steps are skipped once error is
        // set; the message is thrown only after the streams are closed.
        String error = null;
        String content = null; // post到服务器的内容
        long sendTime = System.currentTimeMillis();
        int length = 0;
        try
        {
            // Each request opens its own connection, and closeConnections at the end releases it.
            connection = PacketCodec.openConnection();
        }
        catch (Exception ex)
        {
            error = "HC.open.error" + ex.getMessage() + ex;
        }
        if (error == null)
        {
            // 添加uid字段
            body += "&uid=" + AppState.uid + "&uiv=" + RoomCanvas.loginPassword;
            // 追加校验数据
            if (verifyEnabled && !body.startsWith("8&")) {
                // vlen is the body length after uid and uiv are added but before the check fields;
                // for example a 20-character body gets "&vtime=<sendTime>&vlen=20".
                length = body.length(); // 消息长度
                body += "&vtime=" + sendTime + "&vlen=" + length;
            }
            content = PacketCodec.encode(body); // 编码
            if (AppState.sendInHeader) // 是否通过http头发送数据到服务器
            {
                // In header mode the whole encoded body goes in the autodata request property and
                // no request body is written.
                connection.setRequestProperty("autodata", content);
            }
            else
            {
                connection.setRequestProperty("Content-Length", String.valueOf(content.length()));
                try
                {
                    outputStream = connection.openDataOutputStream();
                }
                catch (Exception ex)
                {
                    error = "openDataOutStream.error" + ex.getMessage() + ex;
                }
                if (error == null)
                {
                    try
                    {
                        // write(int) sends only the low 8 bits of each char of the encoded
                        // content.
                        for (int i = 0; i < content.length(); i++) { outputStream.write(content.charAt(i)); }
                        outputStream.flush();
                    }
                    catch (Exception ex)
                    {
                        error = "DOS.write.error" + ex.getMessage() + ex;
                    }
                }
            }
        }
        if (error == null)
        {
            try
            {
                // Opening the input stream is what sends the request and waits for the server's
                // reply.
                inputStream = connection.openDataInputStream();
            }
            catch (Exception ex)
            {
                error = "DIS.open.error:" + ex.getMessage() + ex;
            }
        }
        if (error == null)
        {
            // Any status other than 200 fails the request with the code and message.
            try
            {
                int code = connection.getResponseCode();
                if (code != HttpConnection.HTTP_OK)
                {
                    error = "服务器读写数据出错" + code + ",error=" + connection.getResponseMessage();
                }
            }
            catch (Exception ex)
            {
                error = "HC.getResponseCode.error:" + ex.getMessage() + ex;
            }
        }
        try
        {
            if (error == null && !closeRequest)
            {
                // For a close request the reply is never read, so response keeps its earlier
                // value; sendWithRetry clears it.
                response = readResponse();
            }
        }
        catch (Exception ex1)
        {
            error = "read DIS.error:" + ex1.getMessage() + ex1;
        }
        // 校验响应字段
        if (error == null && verifyEnabled && !closeRequest && !body.startsWith("8&")) {
            boolean isValid = false;
            String sValue = null; // 含校验字段子串
            char splitChar = '|';
            // 解析数据
            PacketCodec pc = new PacketCodec();
            int beginPos = 0, endPos = response.indexOf(splitChar);
            if (endPos != -1)
            {
                int responseLength = response.length();
                while (beginPos < responseLength) {
                    // Each part is parsed on its own and checked for both fields; the first match
                    // ends the search.
                    sValue = response.substring(beginPos, endPos); // 取出一个子串
                    pc.parse(sValue);
                    // 校验字段
                    if (String.valueOf(sendTime).equals(pc.getValue("vtime")) && String.valueOf(length).equals(pc.getValue("vlen"))) {
                        isValid = true;
                        break;
                    }
                    // 往下找
                    beginPos = endPos + 1;
                    endPos = response.indexOf(splitChar, beginPos + 1);
                    // The last part runs to the end of the reply.
                    if (endPos == -1) endPos = responseLength;
                }
            }
            else
            {
                // 直接解析
                pc.parse(response);
                // 校验字段
                if (String.valueOf(sendTime).equals(pc.getValue("vtime")) && String.valueOf(length).equals(pc.getValue("vlen"))) {
                    isValid = true;
                }
            }
            if (!isValid)
            {
                error = "校验出错: ReadOutStr:" + response + ",str=" + body;
            }
        }
        // The counters add the character lengths of the encoded body and the raw reply, counted
        // even when the request failed.
        if (content != null) bytesSent += content.length();
        if (response != null) bytesReceived += response.length();
        closeConnections();
        if (error != null)
        {
            ScreenController.debugLog(error);
            throw new IOException(error);
        }
    }
    /**
     * Close errors are ignored and every field is set to null, so it is fine to call this
     * repeatedly or when nothing is open.
     */
    private final void closeConnections()
    {
        // 关闭数据流
        if (inputStream != null)
        {
            try { inputStream.close();  } catch (Exception ex){}
            inputStream = null;
        }
        if (outputStream != null)
        {
            try  { outputStream.close(); } catch (Exception ex1){}
            outputStream = null;
        }
        if (connection != null) {
            try { connection.close(); }catch (Exception ex2) {}
        }
        connection = null;
    }

    public HttpChannel() {
        // Starting the clock here means the first heartbeat waits one full timeout after
        // construction.
        lastSendTime = System.currentTimeMillis();
    }
}
