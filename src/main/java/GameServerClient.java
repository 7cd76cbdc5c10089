/*
 * Sends leaderboard and account requests to a game server over HTTP POST, one at a time, and
 * exposes the last reply as named fields. Public calls build a CRLF-separated key=value body with
 * beginRequest and the append helpers, then flush queues it. trySend copies the body and starts a
 * thread whose run posts it; handleResponse then parses the reply, notifies listener and calls
 * scheduleNext to send whatever was queued meanwhile. A successful Login is followed automatically
 * by an Auth request carrying sessionKey and a hash of the password and the latest randomKey.
 * Request state lives in fields shared between the caller's thread and the worker thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class GameServerClient implements Runnable
{
    /**
     * Receives requestSucceeded or requestRefused with the request type code (1 Register, 2 Login,
     * 3 Auth, 7 GetBinaryData, 12 SaveScore, 17 GetNeighbors, 19 GetLeaderBoardRecords), or
     * requestFailed on transport and encoding errors. Calls are skipped while it is null or the
     * request is cancelled, and a successful Login is not reported, only the Auth that follows it.
     */
    public LeaderboardMenu listener;

    private String url;
    private boolean retryEnabled;
    /**
     * retryDelay is the minimum spacing in milliseconds between the last GetBinaryData reply and
     * the next automatic one; lastBinaryTime is stamped when a type 7 reply is handled.
     */
    private long retryDelay;
    private long lastBinaryTime;
    private short commandCode;
    private int gameId;
    
    private String charset              = "ISO-8859-1";
    /**
     * True from the moment trySend starts a worker until scheduleNext runs; while it is set, new
     * requests only queue.
     */
    private boolean running             = false;
    /**
     * A value of -1 makes run perform the HTTP exchange; zero or more makes it sleep that many
     * milliseconds and then request binary data instead.
     */
    private long pendingDelay           = -1;
    private short pendingRequestType;
    private boolean cancelled;
    /**
     * Type of the request in flight, copied from requestType at send time so that building another
     * request meanwhile does not change how the current reply is handled.
     */
    private short activeRequestType;

    /**
     * password is stored lowercased at login; sessionKey comes only from a Login reply, and
     * randomKey comes from every reply (null when the reply has none).
     */
    private String password, sessionKey, randomKey;
    
    /**
     * Fields of the latest reply: String values by key, plus a byte[] under binaryData. They are
     * cleared at the start of each parse, so readers must use them before the next reply arrives.
     */
    private Hashtable fields            = new Hashtable();

    /**
     * At most one request waits to be sent; building another while it waits replaces requestBody
     * and requestType.
     */
    private boolean hasPendingRequest   = false;
    private short requestType;
    private ByteArrayOutputStream requestBody;
    private byte[] activeBody;
    /**
     * When true, appendKeys adds nothing; it is set for Register and Login and cleared by
     * beginRequest.
     */
    private boolean keysAppended;

    private byte[] binaryBody;
    
    public GameServerClient(String baseUrl, int commandCode, int gameId)
    {
        // A trailing slash decides whether a separator is added: "svc" and "svc/" both become
        // "svc/Do".
        if (baseUrl.endsWith("/")) {
            this.url = baseUrl + "Do";
        } else {
            this.url = baseUrl + "/Do";
        }
        this.commandCode = (short)commandCode;
        this.gameId = gameId;
    }
    
    /**
     * Marks the built body as ready and tries to send it at once; if a request is already running,
     * the body stays queued until scheduleNext.
     */
    private synchronized void flush()
    {
        hasPendingRequest = true;
        trySend();
    }

    /**
     * Keys are appended here, just before sending, so the hash uses whatever randomKey the latest
     * reply supplied. The body is copied into activeBody so the worker sends a fixed copy.
     */
    private synchronized void trySend()
    {
        if (!running)
        {
            if (hasPendingRequest)
            {
                appendKeys();
                activeBody = requestBody.toByteArray();
                
                cancelled = false;
                pendingRequestType = commandCode;

                activeRequestType = requestType;
                hasPendingRequest = false;
                running = true;
                
                (new Thread(this)).start();
            }
        }
    }


    /**
     * Sends no session or hash keys and clears sessionKey; the password goes as a parameter and,
     * unlike in login, is not stored.
     */
    public final void register(String nickname, long id, String password)
    {
        beginRequestWithoutKeys("Register", (short)1);
        sessionKey = null;
        appendParam("Nickname", nickname);
        appendLongParam("Id", id);
        appendParam("password", password);
        
        flush();
    }
    
    /**
     * Sends Id 0. On an Ok reply, handleResponse issues Auth itself, so the listener hears about
     * type 3 rather than 2.
     */
    public final void login(String nickname, String password)
    {
        startLogin(nickname, 0, password);
    }
    
    private void startLogin(String nickname, long id, String password)
    {
        beginRequestWithoutKeys("Login", (short)2);
        
        appendParam("Nickname", nickname);
        appendLongParam("Id", id);
        // Kept lowercased for the hash in appendKeys; it is not sent with the Login request
        // itself.
        this.password = password.toLowerCase();

        flush();
    }


    /**
     * Called from handleResponse on the worker thread while running is still true, so flush only
     * queues it; the scheduleNext that follows sends it.
     */
    private void  authenticate()
    {
        beginRequest("Auth", (short)3);
        
        flush();
    }


    public final void saveScore(long leaderBoardId, int score)
    {
        beginRequest("SaveScore", (short)12);
        
        appendLongParam("leaderBoardId", leaderBoardId);
        appendLongParam("score", score);

        flush();
    }
    
    
    private void sendLeaderBoardQuery(String action, short type, long leaderBoardId, int count)
    {
        beginRequest(action, type);
        
        appendLongParam("leaderBoardId", leaderBoardId);
        appendLongParam("count", count);
        
        flush();
    }
    
    public final void getNeighbors(long leaderBoardId, int count)
    {
        sendLeaderBoardQuery("GetNeighbors", (short)17, leaderBoardId, count);
    }

    
    private void sendLeaderBoardRecordsQuery(String action, short type, long leaderBoardId, int startPos, int count)
    {
        beginRequest(action, type);
        
        appendLongParam("leaderBoardId", leaderBoardId);
        appendLongParam("count", count);
        appendLongParam("startPos", startPos);
        
        flush();
    }
    
    public final void getLeaderBoardRecords(long leaderBoardId, int startPos, int count)
    {
        sendLeaderBoardRecordsQuery("GetLeaderBoardRecords", (short)19, leaderBoardId, startPos, count);
    }

    
    private void getBinaryData()
    {
        // Sent only from run after a retry delay; b=1 is its sole parameter.
        beginRequest("GetBinaryData", (short)7);
        
        appendLongParam("b", 1);
        flush();
    }
    
    
    /**
     * Runs at the end of every exchange on the worker thread. Clearing running first lets trySend
     * start the queued request. Otherwise, with retry enabled, it starts a thread that waits out
     * the remaining delay: retryDelay 10000 with a binary reply 4000 ms ago gives 6000 ms, and the
     * wait is floored at 0 once more than 10000 ms have passed.
     */
    private void scheduleNext()
    {
        synchronized (this) {
            running = false;
            
            if (hasPendingRequest)
            {
                trySend();
            }
            else if (retryEnabled)
            {
                long delta;
                if ((delta = retryDelay - (System.currentTimeMillis() - lastBinaryTime)) < 0)
                    delta = 0;
                
                pendingDelay = delta;
                (new Thread(this)).start();
            }
        }
    }
    
    /**
     * Parses the reply, then either chains Auth after a good Login or reports the Status to the
     * listener. Listener exceptions are swallowed so scheduleNext still runs and the queue keeps
     * moving.
     */
    private void handleResponse(short type, byte[] raw, String charset)
    {
        try
        {
            parseResponse(raw, charset, type);
        }
        catch (UnsupportedEncodingException e)
        {
            handleError(e);
        }

        if (type == 2 && isOk())
        {
            authenticate();
            scheduleNext();
            return;
        }
        
        if (type == 7) 
            lastBinaryTime = System.currentTimeMillis();

        try
        {
            if (isOk())
            {
                if (listener != null && !cancelled)
                    listener.requestSucceeded(type);
            }
            else if (listener != null && !cancelled)
                listener.requestRefused(type);
        } catch (Exception e) { }

        scheduleNext();
    }

    private void handleError(Exception e)
    {
        if (listener != null && !cancelled) {
            listener.requestFailed();
        }
        
        scheduleNext();
    }
    
    private void finishRequest(short type)
    {
        scheduleNext();
    }

    /**
     * Used by run to abandon a reply: when cancelled is set, it moves the queue on through
     * scheduleNext and clears the flag before returning true.
     */
    private boolean cancelIfRequested(short type)
    {
        if (cancelled) {
            finishRequest(type);
            cancelled = false;
            return true;
        }
        return false;
    }
    
    public final void run()
    {
        long delay;
        // pendingDelay is reset to -1 before sleeping, so the thread that getBinaryData's send
        // starts takes the HTTP path.
        if (pendingDelay >= 0)
        {
            delay = pendingDelay;
            pendingDelay = -1;
            
            try
            {
                Thread.sleep(delay);
                
                getBinaryData();
            }
            catch (InterruptedException ie) { }
        }
        else 
        {
        int httpResultCode = 0; InputStream is = null; HttpConnection con = null;
        ByteArrayOutputStream response = new ByteArrayOutputStream(128); DataOutputStream os = null;
        try
        {
            while (true)
            {
                // Connector mode 3 is READ_WRITE, with timeouts requested.
                con = (HttpConnection)Connector.open(url, 3, true);
        
                con.setRequestMethod("POST");
                con.setRequestProperty("content-encoding", charset);
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("Pragma", "No-cache");

                os = con.openDataOutputStream();

                byte[] body = activeBody;
                for (int i = 0; i < body.length; i++) {
                    os.write(body[i]);
                }
                
                // An attached binary part is separated from the text by two 0xFF bytes, the same
                // marker parseResponse looks for in replies.
                if (binaryBody != null) 
                {
                    os.write(-1);
                    os.write(-1);
                    
                    for (int i = 0; i < binaryBody.length; i++)
                        os.write(binaryBody[i]);
                }
                
                os.flush();
                os.close(); os = null;
                
                httpResultCode = con.getResponseCode();
                
                String responseCharset;
                // The reply's charset is taken from its content-encoding header, falling back to
                // ISO-8859-1.
                if ((responseCharset = con.getHeaderField("content-encoding")) == null)
                    responseCharset = "ISO-8859-1";
                
                // Any status other than 200 is reported as requestFailed, and no body is read.
                if (httpResultCode == 200)
                {
                    is = con.openInputStream();
                    
                    long len = 0;
                    
                    // A cancel seen before reading drops the reply; cancelIfRequested has already
                    // moved the queue on, so the cleanup returns without calling handleResponse.
                    if (cancelIfRequested(activeRequestType))
                    {
                        if (os != null)
                            try { os.close(); os = null; } catch (Exception e) { }
                        
                        if (is != null)
                            try { is.close(); is = null; } catch (Exception e) { }
                        
                        if (con != null)
                            try { con.close(); con = null; } catch (Exception e) { }
                        
                        System.gc();
                        return;
                    }
                    
                    // Without a Content-Length (getLength gives -1), bytes are read until end of
                    // stream with a cancel check after each one; otherwise at most len bytes are
                    // read.
                    if ((len = con.getLength()) == -1)
                    {
                        int ch;
                        while ((ch = is.read()) != -1)
                        {
                            response.write(ch);
                            if (cancelIfRequested(activeRequestType)) break;
                        }
                    }
                    else
                    {
                        int ch;
                        for (int i = 0; i < len && (ch = is.read()) != -1; i++) {
                            response.write(ch);
                        }
                    }
                    is.close();
                    con.close(); con = null;
                    
                    response.flush();
                    byte[] raw = response.toByteArray();
                    response.close();
                    
                    handleResponse(activeRequestType, raw, responseCharset);
                }
                else
                    handleError(new Exception("Server error "));
                if (os != null)
                    try { os.close(); os = null; } catch (Exception e) { }
                
                if (is != null)
                    try { is.close(); is = null; } catch (Exception e) { }
                
                if (con != null)
                    try { con.close(); con = null; } catch (Exception e) { }
                
                System.gc();
                // One request, one reply: the next request starts its own thread.
                break;
                
            } } catch (Exception e) {
                // Any exception from connecting, writing or reading ends up here and is reported
                // as requestFailed; the same close steps then run.
                handleError(new Exception("Server error "));
            if (os != null)
            try { os.close(); os = null; } catch (Exception e1) { }
            if (is != null)
                try { is.close(); is = null; } catch (Exception e1) { }
            if (con != null)
                try { con.close(); con = null; } catch (Exception e1) { }
            System.gc();
            }
        }
    }
    
    /**
     * The first two consecutive 0xFF bytes split the reply: the bytes after them go to binaryData
     * and the bytes before them are decoded as text. For "Status=Ok\n" followed by FF FF and 3
     * bytes, keyIndex is 11, binaryData gets 3 bytes and the text is the first 10.
     */
    private void parseResponse(byte[] raw, String charset, short requestType) throws UnsupportedEncodingException
    {
        fields.clear();
        if (raw == null)
        {
            return;
        }
        
        int keyIndex = 0;
        boolean hasBinary = false;
        for (keyIndex = 1; keyIndex < raw.length; keyIndex++)
        {
            if (raw[keyIndex] == -1 && raw[keyIndex - 1] == -1)
            {
                hasBinary = true;
                byte[] bdata = new byte[raw.length - keyIndex - 1];
                System.arraycopy(raw, keyIndex + 1, bdata, 0, bdata.length);

                fields.put("binaryData", bdata);
                break;
            }
        }
        
        String body = hasBinary ? new String(raw, 0, keyIndex - 1, charset) : new String(raw, charset);
        
        // Each line is split at its first '=' and both sides are trimmed, so a trailing '\r' and
        // the leading '\n' that start = end leaves on later lines are dropped. Parsing stops at
        // the first line without '=', including the empty one after the last line.
        int start = 0;
        int end = body.indexOf('\n');
        while (true) {
            if (end == -1) {
                end = body.length();
            }
            
            String line;
            int mid;
            if ((mid = (line = body.substring(start, end)).indexOf('=')) == -1)
                break;
            
            fields.put(line.substring(0, mid).trim(), line.substring(mid + 1).trim());
            start = end;
            if (end < body.length())
                end = body.indexOf('\n', end + 1);
        }
        
        // sessionKey changes only on a Login reply, while randomKey is replaced by every reply,
        // even with null.
        if (requestType == 2) {
            sessionKey = getField("sessionKey");
        }
        randomKey = getField("randomKey");
    }

    private String getField(String fieldName)
    {
        return (String)fields.get(fieldName);
    }

    public final String getStatus()
    {
        return getField("Status");
    }
    
    private boolean isOk()
    {
        String status;
        // Exact, case-sensitive match on "Ok"; a missing Status counts as not ok.
        if ((status = getStatus()) != null && status.equals("Ok"))
            return true;
        
        return false;
    }

    /**
     * Reads the i-th entry of the last reply; a missing Pos or Score field makes Integer.parseInt
     * throw NumberFormatException, while getPlayerName returns null.
     */
    public final int getPosition(int i) {
        return Integer.parseInt(getField("Pos." + i));
    }

    public final int getScore(int i) {
        return Integer.parseInt(getField("Score." + i));
    }

    public final String getPlayerName(int i)  {
        return getField("Player." + i);
    }

    
    /**
     * Starts a fresh body "action=<action>\r\ngameid=<id>" with no trailing line break, and
     * appendParam prefixes each parameter with CRLF. For example, saveScore(5, 100) ends
     * "...\r\nleaderBoardId=5\r\nscore=100" before any keys are added.
     */
    private synchronized void beginRequest(String action, short type)
    {
        requestType = type;
        
        try
        {
            requestBody = new ByteArrayOutputStream(64);
            
            requestBody.write("action".getBytes(charset));
            requestBody.write("=".getBytes(charset));
            requestBody.write(action.getBytes(charset));
            requestBody.write("\r\n".getBytes(charset));
            
            requestBody.write("gameid".getBytes(charset));
            requestBody.write("=".getBytes(charset));
            requestBody.write(String.valueOf(gameId).getBytes(charset));
        }
        catch (IOException e)
        {
            if (listener != null)
                listener.requestFailed();
        }
        
        keysAppended = false;

        binaryBody = null;
    }

    private synchronized void beginRequestWithoutKeys(String action, short type) {
        beginRequest(action, type);
        keysAppended = true;
    }

    private void appendLongParam(String key, long value) {
        appendParam(key, String.valueOf(value));
    }

    /**
     * A null value still writes the key followed by '=' with nothing after it.
     */
    private void appendParam(String key, String value) {
        try
        {
            requestBody.write("\r\n".getBytes(charset));
            
            requestBody.write(key.getBytes(charset));
            requestBody.write("=".getBytes(charset));
            
            if (value != null)
                requestBody.write(value.getBytes(charset));

        } catch (IOException e) {
            if (listener != null)
                listener.requestFailed();
        }
    }
    
    private void appendKeys()
    {
        // Nothing is added for Register and Login, and each key is skipped while its inputs are
        // not yet known.
        if (!keysAppended)
        {
            if (sessionKey != null)
                appendParam("sessionKey", sessionKey);
            
            if (randomKey != null && password != null)
            {
                // hash of password + server-provided random key
                char[] chars = (password + randomKey).toCharArray();
                // Computes h = h * 33 + c over the password followed by randomKey, wrapping on int
                // overflow. For "a" and "b" it goes 97, then 97*33+98 = 3299, sent as
                // randomKey=3299. Math.abs leaves Integer.MIN_VALUE negative.
                int h = 0;
                for (int i = 0; i < chars.length; i++)
                    h = (h << 5) + h + chars[i];
                
                appendParam("randomKey", Long.toString(Math.abs(h)));
            }
        }
    }

}
