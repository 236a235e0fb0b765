/*
 * Runs an embedded NanoHTTPD server through which a remote client can read and set the management
 * base URL, query a device's location and IPTV channel list, start and stop IPTV playback, and
 * read a cast connection log. It can also fetch bundled control-panel assets, and any other path
 * goes to ApiRequest.Process. serve routes each request by URI prefix and builds a JSON byte body,
 * then wraps it in a fixed-length response with no-store and CORS headers; only /remotecontrol
 * assets skip that wrapper. /setteosurl and the fallback command path need a bearer token, which a
 * client gets by sending the PIN shown on the CodeVerification screen to /gettoken. Network calls
 * to the management server run in AsyncTask subclasses that write into GlobalVars.Receiver fields,
 * shared preferences or a private file, and later requests read those back.
 */
package com.galletor.webviewtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ixveza.teoscontrol.ApiRequest;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * NanoHTTPD serves requests on its own worker threads, so instance state here is read by several
 * requests at once. ctx is held strongly and is used to start the PIN activity, open assets, write
 * preferences and seed the background tasks.
 */
public class RemoteControlAPIServer extends NanoHTTPD {

    /**
     * Stores the current time as the token's last use, and tokenIsValid measures expiry from that
     * time. Calling it again for a known token only resets its clock.
     */
    public void authorizeToken(String token) {
        authorizedTokens.put(token, System.currentTimeMillis());
    }

    /**
     * Convenience constructor that passes useSsl as true to the three-argument constructor.
     */
    public RemoteControlAPIServer(int port, Context ctx) throws IOException {
        this(port, true, ctx);
    }

    private Context ctx;
    /**
     * Maps each issued token to the millisecond time of its last accepted use. tokenIsValid
     * removes entries once they expire.
     */
    private Map<String, Long> authorizedTokens;
    /**
     * Lets hidePin and badPin reach the PIN screen. The weak reference does not keep a closed
     * activity alive, so every use has to check get() for null.
     */
    public static void setCodeActivityRef(CodeVerification ref) {
        codeActivityRef = new WeakReference<>(ref);
    }

    /**
     * Static, so it is shared by every server instance, and it stays null until setCodeActivityRef
     * is first called.
     */
    private static WeakReference<CodeVerification> codeActivityRef = null;

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity Context
     * such as this one. The "caller" extra tells the opened screen which component launched it.
     */
    private void showPin() {
        Intent intent = new Intent(ctx, CodeVerification.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("caller", "RemoteControlAPIServer");
        ctx.startActivity(intent);
    }

    /**
     * Closes the PIN screen if one is registered and still reachable, and otherwise does nothing.
     * This is called both for /hidepin and after a good PIN.
     */
    private void hidePin() {
        if (codeActivityRef != null) {
            CodeVerification ref = codeActivityRef.get();
            if (ref != null) {
                ref.finish();
            }
        }
    }

    /**
     * Shows the invalid-PIN toast on the PIN screen, or does nothing if no screen is registered or
     * it has been collected.
     */
    private void badPin() {
        if (codeActivityRef != null) {
            CodeVerification ref = codeActivityRef.get();
            if (ref != null) {
                ref.showToastOnGuiThread("Invalid PIN entered.");
            }
        }
    }

    /**
     * super(port) only configures the port. Listening begins once start() is called on the
     * instance.
     */
    public RemoteControlAPIServer(int port, boolean useSsl, Context context) throws IOException {
        super(port);
        ctx = context;
        authorizedTokens = new ConcurrentHashMap<>(); // Requests are served on separate threads
        if (useSsl) {
            setServerSocketFactory(new DefaultServerSocketFactory());
        }
        else {
            setServerSocketFactory(new DefaultServerSocketFactory());
        }
    }

    /**
     * Takes the extension MimeTypeMap finds in the URL and maps it to a type, e.g.
     * /remotecontrol/index.html gives "html" and then text/html. An unknown or absent extension
     * yields null, and that null is passed on as the response's content type.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Returns the cached channel JSON when the file exists and still starts a background refresh,
     * so a client normally sees the list saved by the previous refresh. The lines are joined
     * without separators. A missing file causes a synchronous fetch on the request thread, and a
     * read error returns null.
     */
    private String getTeosIptvChannelsList(Context context, String myIpAddress) {
        try {
            File iptvChannelsListFile = new File(context.getFilesDir(), IPTV_CHANNELS_LIST_FILENAME);
            FileInputStream fis = new FileInputStream(iptvChannelsListFile);
            BufferedReader fileReader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            StringBuilder jsonStringBld = new StringBuilder();
            String lineStr;
            while ((lineStr = fileReader.readLine()) != null) {
                jsonStringBld.append(lineStr);
            }
            fileReader.close();
            // Wasn't throwing a FileNotFoundException, so file at least exists.
            // Let's try to refresh Teos IPTV Channels list now.
            new RefreshChannelsListTask(context, myIpAddress).execute(GlobalVars.Receiver.TeosManageBaseURL);
            return jsonStringBld.toString();
        } catch (FileNotFoundException e) {
            // File doesn't exist yet, first time setup probably
            // So let's refresh Teos IPTV Channels list now and use this instead
            new RefreshChannelsListTask(context, myIpAddress).execute(GlobalVars.Receiver.TeosManageBaseURL);
            // Runs on the request thread while the task just started fetches the same list again
            // to save it. A null here makes serve answer "Could not get IPTV channels list".
            return RefreshChannelsListTask.getChannelsListDirectly(GlobalVars.Receiver.TeosManageBaseURL, myIpAddress);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the cached location at once and refreshes it in the background. With nothing cached
     * it blocks until the lookup finishes and returns what that stored, or an empty string if the
     * lookup failed or the wait was interrupted.
     */
    private String getTeosLocation(Context context, String myIpAddress) {
        if (GlobalVars.Receiver.Location != null) {
            // Location code already present, spin off new task to update
            new GetTeosLocationTask(context, myIpAddress).execute(GlobalVars.Receiver.TeosManageBaseURL);
            return GlobalVars.Receiver.Location;
        } else {
            // Location code not set, wait for the task and return
            try {
                GetTeosLocationTask task = new GetTeosLocationTask(context, myIpAddress);
                AsyncTask<String, Void, Void> res = task.execute(GlobalVars.Receiver.TeosManageBaseURL);
                // Blocks this request thread until doInBackground returns. AsyncTask.execute runs
                // tasks one at a time, so any task queued ahead of this one also delays the reply.
                res.get(); // Returns null / waits on task to finish
                if (GlobalVars.Receiver.Location != null) {
                    return GlobalVars.Receiver.Location;
                } else {
                    return "";
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Asks a local service on port 9015 for the base URL with a one-line text exchange: it sends
     * "GetTeosBaseUrl" and returns the first reply line. It returns null if connecting or reading
     * fails, or if the peer closes before sending a line.
     */
    private String getTeosBaseUrl() {
        PrintStream socketOutStream;
        Socket socket;
        try {
            socket = new Socket("127.0.0.1", 9015);
            socketOutStream = new PrintStream(socket.getOutputStream());
            // Query com.ixveza.manage for its base URL
            socketOutStream.println("GetTeosBaseUrl");
            socketOutStream.flush();

            InputStream localTeosBaseUrlSocketInputStream = socket.getInputStream();
            BufferedReader localTeosBaseUrlSocketReader = new BufferedReader(new InputStreamReader(localTeosBaseUrlSocketInputStream));
            String localTeosBaseUrl = localTeosBaseUrlSocketReader.readLine();
            socket.close();
            return localTeosBaseUrl;
        } catch (IOException e) {
            Log.w("TEOSLOGGING", "Error getting Teos URL from com.ixveza.manage. Is the background service running? Is the app new enough to support it?");
        }
        return null;
    }

    /**
     * Stores the URL with the time it was set in the default shared preferences. apply() writes
     * asynchronously, so the request thread does not wait for disk.
     */
    private void saveTeosUrl(String myTeosUrl, Context myContext) {
        // Save new URL in shared prefs
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(myContext).edit();
        prefEditor.putString("prefTeosManageBaseURL", myTeosUrl);
        prefEditor.putLong("prefTeosManageBaseURLLastSet", System.currentTimeMillis());
        prefEditor.apply();
    }

    /**
     * Branches are tested in order and the first match wins. Some prefixes are compared after
     * lower-casing (/devicelocation, /setteosurl) and the rest are case-sensitive. For example,
     * /app/iptv with a url parameter skips the IPTV branch and reaches the token-checked fallback
     * at the end.
     */
    @Override
    public Response serve(IHTTPSession session) {
        // Defaults to 200 with "{}", so branches that only perform an action (OPTIONS, /showpin,
        // /hidepin, a wrong or missing PIN) answer with an empty JSON object.
        Status status = Status.OK;
        byte[] responseBytes = "{}".getBytes();

        Map<String, String> headers = session.getHeaders();
        Map<String, List<String>> params = session.getParameters();

        // CORS preflight gets the default 200 plus the Access-Control headers added at the end,
        // and needs no token.
        if (session.getMethod() == Method.OPTIONS) {
            status = Status.OK;
        } else if (session.getUri().startsWith("/getteosurl")) {
            // GetTeosUrl: Return teos manage URL (error if unset)
            String myTeosManageBaseURL =
                    GlobalVars.Receiver.TeosManageBaseURL;
            if (myTeosManageBaseURL != null) {
                responseBytes = ("{\"result\":true,\"message\":\"" + myTeosManageBaseURL + "\"}").getBytes();
            } else {
                // An unset URL answers 500 with the "{}" body.
                status = Status.INTERNAL_ERROR;
            }
        }  else if (session.getUri().toLowerCase().startsWith("/devicelocation")) {
            // Get device location from Teos
            if (params.containsKey("ip")) {
                // Only the first value of a repeated query parameter is used, here and in the
                // other branches.
                String myIpAddress = params.get("ip").get(0);
                // May block when no location is cached. getTeosLocation reports failure as "",
                // which goes out with result true and an empty message.
                String myLocation = getTeosLocation(this.ctx, myIpAddress);
                if (myLocation != null) {
                    responseBytes = ("{\"result\":true,\"message\":\"" + myLocation + "\"}").getBytes();
                } else {
                    status = Status.INTERNAL_ERROR;
                }
            } else {
                responseBytes = ("{\"result\":false,\"message\":\"IP of device not provided\"}").getBytes();
            }
        } else if (session.getUri().toLowerCase().startsWith("/setteosurl")) {
            // SetTeosUrl: Sets URL to the given one, for a client holding a valid token
            if (!tokenIsValid(headers)) {
                status = Status.UNAUTHORIZED;
            } else if (params.containsKey("url")) {
                String myTeosManageBaseURL = params.get("url").get(0);
                // Later requests build every management-server URL from this static field, so the
                // change takes effect immediately, even before the preferences write completes.
                GlobalVars.Receiver.TeosManageBaseURL = myTeosManageBaseURL;

                // Save new URL in shared prefs
                saveTeosUrl(myTeosManageBaseURL, this.ctx);

                responseBytes = ("{\"result\":true,\"message\":\"" + myTeosManageBaseURL + "\"}").getBytes();
            } else {
                status = Status.BAD_REQUEST;
                responseBytes = ("{\"result\":false,\"message\":\"No URL provided\"}").getBytes();
            }
        } else if (session.getUri().startsWith("/showpin")) {
            showPin();
        } else if (session.getUri().startsWith("/hidepin")) {
            hidePin();
        } else if (session.getUri().startsWith("/gettoken")) {
            // Without a pin parameter the reply is 200 with "{}" and no token is issued.
            if (params.containsKey("pin")) {
                // Token exchange
                String pin = params.get("pin").get(0);
                if (GlobalVars.Receiver.PIN.equals(pin)) {
                    // Good PIN, make token
                    String token = Long.toHexString(new SecureRandom().nextLong());
                    authorizeToken(token);
                    responseBytes = token.getBytes();
                    // Generate new PIN
                    BackgroundService.generateAndStorePIN(this.ctx);
                    // Closes the PIN screen once a token has been issued. A wrong PIN leaves the
                    // screen open and only shows a toast.
                    hidePin();
                } else {
                    badPin();
                }
            }
        } else if (session.getUri().startsWith("/getiptvchannels")) {
            if (params.containsKey("ip")) {
                String myIpAddress = params.get("ip").get(0);
                String myIptvChannelsJson = getTeosIptvChannelsList(this.ctx, myIpAddress);
                if (myIptvChannelsJson != null) {
                    // The channel JSON is sent as a string value, so clients must parse message a
                    // second time. Backslashes are escaped before quotes so that the backslashes
                    // added for quotes are not doubled; e.g. {"a":1} becomes {\"a\":1} inside the
                    // string.
                    responseBytes = ("{\"result\":true,\"message\":\""
                            + myIptvChannelsJson.replace("\\", "\\\\").replace("\"", "\\\"")
                            + "\"}").getBytes();
                } else {
                    responseBytes = "{\"result\":false,\"message\":\"Could not get IPTV channels list\"}".getBytes();
                }
            } else {
                responseBytes = ("{\"result\":false,\"message\":\"IP of device not provided\"}").getBytes();
            }
        } else if (session.getUri().startsWith("/app/stopiptv")) {
            // Stop IPTV
            if (params.containsKey("ip") && params.containsKey("forceUpdate")) {
                String myIpAddress = params.get("ip").get(0);
                String myForceUpdate = params.get("forceUpdate").get(0);

                final String STOP_IPTV_API_PATH = "/en/Device/RemoveIptvByIpAddress";
                String startUrl = GlobalVars.Receiver.TeosManageBaseURL + STOP_IPTV_API_PATH + "?ipAddress=" + myIpAddress + "&forceUpdate=" + myForceUpdate;
                // The stop call runs in the background and the client gets result true before the
                // management server answers. Failures only reach the log.
                new StopIptvTask().execute(startUrl);
                responseBytes = ("{\"result\":true,\"message\":\"\"}").getBytes();
            } else {
                responseBytes = ("{\"result\":false,\"message\":\"IP of device not provided\"}").getBytes();
            }
        } else if (session.getUri().startsWith("/getconnectlog")) {
            // A new formatter is built per request because SimpleDateFormat is not thread-safe.
            // Input and output both use UTC with a literal Z suffix.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date startDate;
                List<CastLogEntry> castLogEntries;
                if(params.containsKey("start")) {
                    // If start date is given, get end date if given, otherwise assume end is now
                    startDate = sdf.parse(params.get("start").get(0));
                    // With only start given, the range ends at the current time.
                    Date endDate = new Date(System.currentTimeMillis());
                    if (params.containsKey("end")) {
                        endDate = sdf.parse(params.get("end").get(0));
                    }
                    castLogEntries = new CastLogger(this.ctx).getEvents(startDate, endDate);
                } else {
                    // If start date is not given, get all logged events ever
                    castLogEntries = new CastLogger(this.ctx).getEvents();
                }

                StringBuilder responseBuilder = new StringBuilder();
                responseBuilder.append("[");
                for (CastLogEntry castLogEntry : castLogEntries) {
                    // unixDate is in seconds and is scaled to milliseconds for Date, e.g. 90
                    // becomes 90000 ms.
                    String date = sdf.format(new Date(castLogEntry.unixDate * 1000L));
                    String ipAddress = castLogEntry.clientIpAddress;
                    String connectionState = castLogEntry.type.name().toLowerCase();
                    responseBuilder.append(String.format("{\"date\":\"%s\",\"client\":\"%s\",\"status\":\"%s\"},", date, ipAddress, connectionState));
                }
                // Drops the comma after the last object. With no entries the builder holds only
                // "[", so nothing is removed and the message becomes [].
                if (responseBuilder.charAt(responseBuilder.length() - 1) == ',') {
                    responseBuilder.setLength(responseBuilder.length() - 1);
                }
                // Unlike the other branches, message here is a raw JSON array rather than a
                // string.
                String responseFormatted = String.format("{\"result\":true,\"message\":%s}", responseBuilder.append("]").toString());
                responseBytes = responseFormatted.getBytes();
            } catch (ParseException e) {
                status = Status.BAD_REQUEST;
                responseBytes = ("{\"result\":false,\"message\":\"Invalid date\"}").getBytes();
            }

        } else if (session.getUri().startsWith("/app/iptv") && !params.containsKey("url")) {
            // Start IPTV
            if (params.containsKey("ip") && params.containsKey("template") && params.containsKey("channel1")) {
                // Minimum three args, now make sure given template is valid and a second channel is given if
                // template requires it
                String myIpAddress = params.get("ip").get(0);
                String myIptvTemplate = params.get("template").get(0);
                String myIptvChannel1 = params.get("channel1").get(0);
                String myIptvChannel2 = null;
                // An invalid template sets 400 but execution continues building the URL. The
                // status check further down keeps the task from starting, and this error body
                // stays.
                if (!(myIptvTemplate.equals("fullscreen") || myIptvTemplate.equals("sidebyside") || myIptvTemplate.equals("pictureinpicture"))) {
                    status = Status.BAD_REQUEST;
                    responseBytes = ("{\"result\":false,\"message\":\"Invalid template choice\"}").getBytes();
                }

                final String START_IPTV_API_PATH = "/en/Device/SetIptvByIpAddress";
                String startUrl = GlobalVars.Receiver.TeosManageBaseURL + START_IPTV_API_PATH + "?ipAddress=" + myIpAddress;
                startUrl += "&template=" + myIptvTemplate;
                startUrl += "&iptvChannel1Id=" + myIptvChannel1;
                // Only the two split layouts need channel2; for fullscreen any channel2 sent is
                // ignored.
                if (myIptvTemplate.equals("sidebyside") || myIptvTemplate.equals("pictureinpicture")) {
                    if (params.containsKey("channel2")) {
                        myIptvChannel2 = params.get("channel2").get(0);
                        startUrl += "&iptvChannel2Id=" + myIptvChannel2;
                    } else {
                        status = Status.BAD_REQUEST;
                        responseBytes = ("{\"result\":false,\"message\":\"Template requires second IPTV channel, but no ID was given\"}").getBytes();
                    }
                }
                // Now (finally) start IPTV, unless the request was invalid
                if (status == Status.OK) {
                    new StartIptvTask().execute(startUrl);
                    responseBytes = ("{\"result\":true,\"message\":\"\"}").getBytes();
                }
            } else {
                status = Status.BAD_REQUEST;
                responseBytes = ("{\"result\":false,\"message\":\"No device IP address, template choice or first IPTV channel provided\"}").getBytes();
            }
        } else if (session.getUri().startsWith("/remotecontrol") && !session.getUri().contains("..")) {
            // Serve web control panel
            try {
                // Maps /remotecontrol/x to the asset path remotecontrol/x. replace changes every
                // occurrence of "/remotecontrol", not only the leading one.
                InputStream assetStream = this.ctx.getAssets().open(session.getUri().replace("/remotecontrol", "remotecontrol"));

                // Returns directly, so asset replies carry the guessed MIME type and none of the
                // no-store or CORS headers added below.
                return newChunkedResponse(Response.Status.OK, getMimeType(session.getUri()), assetStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing asset answers 404 with the "{}" JSON body.
                status = Status.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = Status.NOT_FOUND;
            }
        } else {
            // Check token and execute command
            if (tokenIsValid(headers)) {
                // Passes the path without its leading slash plus the raw query string, e.g.
                // /volume?level=5 becomes "volume?level=5", and sends back whatever bytes
                // ApiRequest.Process returns.
                responseBytes = ApiRequest.Process(session.getUri().substring(1) + "?" + session.getQueryParameterString(), ApplicationExt.getAppContext());
            } else {
                status = Status.UNAUTHORIZED;
            }
        }

        // Every non-asset branch ends here, and the length comes straight from the byte array.
        // getBytes() above uses the platform default charset, which is UTF-8 on Android.
        Response r = newFixedLengthResponse(status, "application/json", new ByteArrayInputStream(responseBytes), responseBytes.length);
        r.addHeader("Cache-Control", "no-store");
        // Any origin may call the API from a browser. Allow-Methods advertises only GET.
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Headers", "*");
        r.addHeader("Access-Control-Allow-Methods", "GET");
        return r;
    }

    /**
     * Whether the request carries "Bearer <token>" with a token from /gettoken that was used within
     * the last hour; an expired token is forgotten, a valid one gets a new hour.
     */
    private boolean tokenIsValid(Map<String, String> headers) {
        // NanoHTTPD stores header names in lower case, which is why the lookup key is
        // "authorization".
        if (headers.containsKey("authorization") && Objects.requireNonNull(headers.get("authorization")).startsWith("Bearer ")) {
            String token = Objects.requireNonNull(headers.get("authorization")).replace("Bearer ", "");
            if (authorizedTokens.containsKey(token)) {
                // Expired when the last use was more than an hour ago. For example, last use at
                // 1000 ms and now at 3601001 ms gives 1000 < 1001, so the token is removed and
                // rejected.
                if (authorizedTokens.get(token) < System.currentTimeMillis() - AUTH_TOKEN_INTERVAL_MS) {
                    authorizedTokens.remove(token);
                } else {
                    // Update time for this token
                    authorizedTokens.put(token, System.currentTimeMillis());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lives in the app's private files directory; RefreshChannelsListTask writes it and
     * getTeosIptvChannelsList reads it.
     */
    private static final String IPTV_CHANNELS_LIST_FILENAME = "IptvChannelsList.json";

    /**
     * Fetches the channel list for one device IP and overwrites the cached file. Being static, it
     * holds no implicit reference to the server.
     */
    private static class RefreshChannelsListTask extends AsyncTask<String, Void, Void> {

        // Weak references will still allow the Context to be garbage-collected
        private String myIpAddress;
        private WeakReference<Context> ctxRef;

        RefreshChannelsListTask(Context context, String myIpAddress) {
            this.ctxRef = new WeakReference<>(context);
            this.myIpAddress = myIpAddress;
        }

        /**
         * HttpURLConnection throws FileNotFoundException from getInputStream for a 404, and that
         * triggers the fallback to the device-independent endpoint. Any other IO failure,
         * including on the fallback, returns null.
         */
        static String getChannelsListDirectly(String myTeosUrl, String myIpAddress) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(myTeosUrl + "/en/TvSolution/GetIptvChannels?ipAddress=" + myIpAddress);
                Log.d("TEOSLOGGING", "Getting IPTV Channels list from" + myTeosUrl);
                InputStream content;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    content = connection.getInputStream();
                } catch (FileNotFoundException e1) {
                    // Fall back to older non-device-specific method of getting IPTV channels list
                    URL fallbackUrl = new URL(myTeosUrl + "/en/IptvChannels/GetIptvChannels");
                    connection = (HttpURLConnection) fallbackUrl.openConnection();
                    content = connection.getInputStream();
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(content));
                StringBuilder retrieveStringBuilder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    retrieveStringBuilder.append(line);
                }
                Log.d("TEOSLOGGING", "Succesfully got IPTV Channels list: " + retrieveStringBuilder.toString());
                return retrieveStringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    // Disconnects the connection assigned last, on success or failure.
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... myTeosUrl) {
            if (myTeosUrl.length > 0) {
                String channelsList = getChannelsListDirectly(myTeosUrl[0], myIpAddress);
                // Save channel list to file
                Context myContext = ctxRef.get();
                if (myContext != null && channelsList != null) {
                    try {
                        // MODE_PRIVATE replaces the file's previous contents rather than appending
                        // to them.
                        FileOutputStream fos = myContext.openFileOutput(IPTV_CHANNELS_LIST_FILENAME, Context.MODE_PRIVATE);

                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
                        bw.write(channelsList);
                        bw.flush();
                        bw.close();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Looks up the location for one IP, then stores it in GlobalVars.Receiver.Location and the
     * prefLocation preference. getTeosLocation may wait on it through get().
     */
    private static class GetTeosLocationTask extends AsyncTask<String, Void, Void> {

        // Weak references will still allow the Context to be garbage-collected
        private String myIpAddress;
        private WeakReference<Context> ctxRef;

        GetTeosLocationTask(Context context, String myIpAddress) {
            this.ctxRef = new WeakReference<>(context);
            this.myIpAddress = myIpAddress;
        }

        @Override
        protected Void doInBackground(String... myTeosUrl) {
            if (myTeosUrl.length > 0) {
                String baseUrl = myTeosUrl[0];
                try {
                    URL url = new URL(baseUrl + "/en/Device/GetLocationByIp?ip=" + myIpAddress);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    InputStream responseStream = connection.getInputStream();
                    // getInputStream already threw for 4xx and 5xx, so this check only separates a
                    // 200 from other success or redirect codes. Only the first body line is kept.
                    if (connection.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                        GlobalVars.Receiver.Location = reader.readLine();
                        // Now update saved preference
                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this.ctxRef.get()).edit();
                        prefEditor.putString("prefLocation", GlobalVars.Receiver.Location);
                        prefEditor.apply();
                    }
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Sends a POST with no body to the prebuilt URL; serve does not wait for it to finish.
     */
    private static class StopIptvTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... fullIptvApiUrl) {
            if (fullIptvApiUrl.length > 0) {
                try {
                    URL url = new URL(fullIptvApiUrl[0]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    InputStream responseStream = connection.getInputStream();
                    // Statuses of 400 or above make getInputStream throw and end in the
                    // IOException handler, so only other non-200 codes are logged here with the
                    // first body line.
                    if (connection.getResponseCode() != 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                        String errMessage = reader.readLine();
                        Log.e("TEOSLOGGING", "Could not stop IPTV: " + errMessage);
                    }
                    responseStream.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Same POST-and-log flow as StopIptvTask, but for the start URL built in serve.
     */
    private static class StartIptvTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... fullIptvApiUrl) {
            if (fullIptvApiUrl.length > 0) {
                try {
                    URL url = new URL(fullIptvApiUrl[0]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    InputStream responseStream = connection.getInputStream();
                    if (connection.getResponseCode() != 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                        String errMessage = reader.readLine();
                        Log.e("TEOSLOGGING", "Could not start IPTV: " + errMessage);
                    }
                    responseStream.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * One hour: 1000 ms × 60 × 60 = 3,600,000 ms, counted from a token's last accepted use.
     */
    private static final long AUTH_TOKEN_INTERVAL_MS = 1000 * 60 * 60;
}
