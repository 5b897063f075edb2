/*
 * The lobby protocol's text form. encode turns a message into the ASCII that HttpChannel posts
 * (UTF-8 bytes, %XX for every byte but letters, digits and &=|,-_.) and decode reads it back, for
 * the settings records too. An instance parses one `code&key=value&...` message for its readers.
 */
package app.chat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class PacketCodec {

    private static final String hex = "0123456789ABCDEF";

    private final Hashtable values = new Hashtable();

    public static final String encode(String text) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "&=|,-_.".indexOf(b) >= 0) {
                sb.append((char) b);
            } else {
                sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
            }
        }
        return sb.toString();
    }

    public static final String decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '%' && i + 2 < data.length) {
                out.write(hex.indexOf(data[i + 1]) * 16 + hex.indexOf(data[i + 2]));
                i += 2;
            } else {
                out.write(data[i]);
            }
        }
        return utf8(out.toByteArray());
    }

    private static final String utf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /** The number, or 0 when the text is not one. */
    public static final int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The whole reply as UTF-8 text. */
    public static final String readPacket(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return utf8(out.toByteArray());
    }

    /** A POST connection to the lobby servlet; through the cmwap proxy it names the host too. */
    public static final HttpConnection openConnection() throws IOException {
        if (BaseCanvas.cachedServerUrl == null) {
            BaseCanvas.cachedServerUrl = "http://" + GameConfig.ip + GameConfig.port + GameConfig.servlet;
        }
        HttpConnection connection = (HttpConnection) Connector.open(BaseCanvas.cachedServerUrl, Connector.READ_WRITE);
        connection.setRequestMethod(HttpConnection.POST);
        if (AppState.cmwapProxy) {
            connection.setRequestProperty("X-Online-Host", GameConfig.ip + GameConfig.port);
        }
        return connection;
    }

    /** Reads the key=value pairs of one message; the code in front has no '=' and is skipped. */
    public final void parse(String message) {
        values.clear();
        int start = 0;
        while (start < message.length()) {
            int end = message.indexOf('&', start);
            if (end < 0) end = message.length();
            int eq = message.indexOf('=', start);
            if (eq >= 0 && eq < end) {
                values.put(message.substring(start, eq), message.substring(eq + 1, end));
            }
            start = end + 1;
        }
    }

    /** The value, or null when the message does not hold the key. */
    public final String getValue(String key) {
        return (String) values.get(key);
    }

    /** A comma list value, one entry a seat or a position; empty entries stay. */
    public final String[] getList(String key) {
        String value = getValue(key);
        Vector parts = new Vector();
        int start = 0;
        while (value != null) {
            int end = value.indexOf(',', start);
            if (end < 0) {
                parts.addElement(value.substring(start));
                break;
            }
            parts.addElement(value.substring(start, end));
            start = end + 1;
        }
        String[] list = new String[parts.size()];
        parts.copyInto(list);
        return list;
    }
}
