/*
 * Builds a SOAP call as text. The constructor starts with ClientId, subclass constructors append
 * elements through add, open and close, and post() wraps them in an envelope. post() then sends
 * the envelope and returns the answer's stream for the subclass's response to parse.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.xml.sax.InputSource;

/**
 * A SOAP request to the account server. A subclass names its operation, adds its parameters in
 * its constructor and parses the answer with its ZaResponse class in execute(). An auth error is
 * not thrown: callers read authError on the response. Calls block, so they must not run on the
 * main thread.
 */
public abstract class ZaRequest {

    /** Identifies the calling app to the server; the application sets it at start. */
    public static String CLIENT_ID;

    /** The account server's SOAP address. It is a setting: the code names no server. */
    public static String SERVER_URL;

    /**
     * The SOAP 1.1 envelope namespace, bound to the soap prefix in post().
     */
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Default namespace of the operation element, and also the prefix of the SOAPAction header.
     */
    private static final String NS = "urn:galronor:account";
    /**
     * In milliseconds: 30 s to connect and 30 s for each read.
     */
    private static final int TIMEOUT = 30000;

    private final String mOperation;
    /**
     * Body elements in the order they were added; callers must balance open and close, and nothing
     * checks the nesting.
     */
    private final StringBuilder mParams = new StringBuilder();

    protected ZaRequest(String operation) {
        mOperation = operation;
        // CLIENT_ID is read here, so it must be set before any request is created; a null sends an
        // empty ClientId.
        add("ClientId", CLIENT_ID);
    }

    public abstract ZaResponse execute() throws ZException;

    /** Adds a leaf element; a null value gives an empty one. */
    protected void add(String name, String value) {
        open(name);
        if (value != null)
            mParams.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        close(name);
    }

    protected void open(String name) {
        // Element names are appended without escaping, so callers pass only fixed names.
        mParams.append('<').append(name).append('>');
    }

    protected void close(String name) {
        mParams.append("</").append(name).append('>');
    }

    /**
     * Posts the envelope and gives the answer's stream, which the response's parse closes. Only
     * an answer with HTTP status 200 is read; a SOAP fault comes with another status.
     */
    protected InputSource post() throws ZException {
        // For "ResetPassword" the body is <ResetPassword xmlns=NS> holding the collected elements,
        // then </ResetPassword>.
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><"
                + mOperation + " xmlns=\"" + NS + "\">" + mParams + "</" + mOperation + "></soap:Body></soap:Envelope>";
        // The bytes are built first because fixed-length mode needs the byte count, which differs
        // from the char count for non-ASCII text, e.g. "é" is 1 char but 2 bytes.
        byte[] body = envelope.getBytes(Charset.forName("UTF-8"));

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            conn.setRequestMethod("POST");
        } catch (IOException e) {
            // also a missing or malformed address
            throw new ZException(R.string.ze_http_open, e);
        }
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setDoOutput(true);
        // Sends this length as Content-Length and streams without buffering; writing any other
        // number of bytes fails.
        conn.setFixedLengthStreamingMode(body.length);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("SOAPAction", "\"" + NS + "/" + mOperation + "\"");
        try {
            conn.connect();
        } catch (IOException e) {
            throw new ZException(R.string.ze_network, e);
        }
        try {
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        } catch (IOException e) {
            // Every failure path disconnects before it throws; only the success path leaves the
            // connection open for the returned stream.
            conn.disconnect();
            throw new ZException(R.string.ze_http_post, e);
        }
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                // The status becomes the detail, e.g. 500 shows the message text followed by "500"
                // on the next line.
                throw new ZException(R.string.ze_http_code, "" + code);
            }
            return new InputSource(conn.getInputStream());
        } catch (IOException e) {
            conn.disconnect();
            throw new ZException(R.string.ze_network, e);
        }
    }
}
