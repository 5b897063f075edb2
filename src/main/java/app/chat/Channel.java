/*
 * What the program calls on a connection to the lobby server. HttpChannel and SocketChannel both
 * run as a thread of their own, so a channel is also the Runnable handed to that thread.
 */
package app.chat;

public interface Channel extends Runnable {

    void connect();

    void reset();

    void closeGracefully();

    void queueMessage(String data);

    boolean isStopped();

    String getElapsedText();

    long getTotalBytes();
}
