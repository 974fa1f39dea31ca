/*
 * Sends requests to a backend whose base URL comes from SharedPreferences under KEY_currentUrl,
 * falling back to BackendPreset.CENTRAL.url, over HttpsURLConnection. Each public entry point
 * joins that base with a fixed REST path, form-encodes parameters through encodeParams
 * (sendLocation serializes JSON instead), and passes them to HttpRequest.execute2, which returns
 * the response body as one string or null. confirmFirstEvent runs the request on a RequestTask and
 * reports the body to a MetadataCallback, while the other calls block the calling thread. For
 * queryLicense and both registration calls, shouldCheckSsl reads luc_list_disabled_ssl to decide
 * how openConnection2 sets up SSL.
 */
package app.server;

import app.db.BackendPreset;
import app.metadata.MetadataCallback;
import app.log.Logger;
import params.ParamsBuilder;

import com.lu.smartHD.sdk.service.PreferenceSettings;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class ServerInterface {

    /**
     * Paths are appended to the stored base URL by plain concatenation, so the base is expected
     * without a trailing slash to keep a single slash at the join.
     */
    private static String licenseQueryPath = "/luc/luc-core-web/rest/license/querylicense";
    private static String registerMachinePath = "/luc/luc-core-web/rest/remotecontrol/registermachine";
    private static String registerAdhocMachinePath = "/luc/luc-core-web/rest/remotecontrol/registeradhocmachine";
    private static String confirmFirstEventPath = "/luc/luc-core-web/rest/remotecontrol/confirmbefirstevent";

    /**
     * Created lazily by createTrustManager and then reused for every connection opened with
     * checkSsl false.
     */
    private static TrustManager sValidityTrustManager = null;

    /**
     * Returns at once. The response body, or null on failure, arrives later through
     * listener.onFilename. This call always passes true to execute2, so the disabled-SSL list is
     * not consulted here.
     */
    public static void confirmFirstEvent(MetadataCallback listener, String uniqueId, String pin, String accept, SharedPreferences shared){

        // The lookup is repeated in every entry point, so a changed KEY_currentUrl preference
        // takes effect on the next call without any cached state.
        String baseUrl = shared.getString("KEY_currentUrl", BackendPreset.CENTRAL.url);
        String url = baseUrl + confirmFirstEventPath;
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("uniqueID", uniqueId);
        paramsMap.put("eventCode", pin);
        paramsMap.put("acceptEvent", accept);
        String encodedParams = encodeParams(paramsMap);


        executeAsync("POST", url, encodedParams, listener);
    }

    /**
     * Every pair, including the first, is prefixed with an ampersand, so a map holding only
     * acceptEvent="a b" yields "&acceptEvent=a+b". Pair order follows HashMap iteration, which is
     * unspecified.
     */
    private static String encodeParams(Map<String, String> params){
        StringBuilder encodedParams = new StringBuilder();

        Set<Map.Entry<String, String>> set = params.entrySet();
        try{
            for(Map.Entry<String, String> item:set){
                encodedParams.append("&");
                encodedParams.append(URLEncoder.encode(item.getKey(), "UTF-8"));
                encodedParams.append("=");
                encodedParams.append(URLEncoder.encode(item.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedParams.toString();
    }


    /**
     * A new task is created per call because an AsyncTask instance can be executed only once.
     */
    private static void executeAsync(String method, String url, String params, MetadataCallback listener){
        new RequestTask(url, method, params, listener).execute();
    }

    /**
     * Extends the raw AsyncTask type, which is why doInBackground returns an Object-compatible
     * String and onPostExecute has to cast it back.
     */
    private static class RequestTask extends AsyncTask {
        HttpRequest req;
        MetadataCallback listener;

        public RequestTask(String url, String method, String encodedParams, MetadataCallback listener){

            this.listener = listener;
            this.req = new HttpRequest(url, method, encodedParams);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Runs off the main thread. The body string, or null for any failure inside execute2,
            // becomes the argument of onPostExecute.
            return req.execute2(true);
        }

        /**
         * Reached on the main thread through onPostExecute. With a null listener the result is
         * simply dropped.
         */
        protected void deliverResult(String listId){
            super.onPostExecute(listId);
            if(listener != null) {
                listener.onFilename(listId);
            }
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverResult((String)obj);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.info("OnPreExecute()", "");
        }
    }

    /**
     * Holds one request. params is the body already encoded by the caller and is written only when
     * the method is POST.
     */
    private static class HttpRequest{
        String method;
        String url;
        String params;
        /**
         * Default for form-encoded bodies. The four-argument constructor replaces it, as
         * sendLocation does with application/json.
         */
        String contentType = "application/x-www-form-urlencoded;charset=UTF-8";

        public HttpRequest(String url, String method, String params){

            this.method = method;
            this.url = url;
            this.params = params;

            Logger.d("ServerInterface", "url=" + url + "encoded params=" + params);
        }

        /**
         * Unlike the three-argument constructor, this one logs nothing.
         */
        public HttpRequest(String url, String method, String params, String contentType){

            this.method = method;
            this.url = url;
            this.params = params;
            this.contentType = contentType;
        }

        /**
         * Returns the body or null. Null comes back when no connection can be created, when a POST
         * gets a status other than 200 or 204, or on any IOException. For GET there is no explicit
         * status check, but getInputStream throws for error statuses, leaving result null.
         */
        public String execute2(boolean checkSSL){

            String result = null;
            HttpsURLConnection connection = null;
            BufferedReader reader = null;
            try {


                connection = ServerInterface.openConnection2(url, checkSSL);
                if (connection == null){
                    Logger.e("ServerInterface", "can not create httpsconnection");
                    return null;

                }

                connection.setRequestMethod(method);

                OutputStream os = null;

                // Only POST sends a body. A GET leaves params unused and connects implicitly when
                // the input stream is requested below.
                if(this.method.equals("POST")){

                    connection.setRequestProperty("Content-Type", this.contentType);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.connect();

                    os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(params);
                    // Closing the writer flushes the buffered body before getResponseCode runs.
                    // Without the flush the request could be sent with an incomplete body.
                    writer.close();
                    os.close();

                    int response = connection.getResponseCode();
                    Logger.info("ServerInterface", "result: " + response + " response message: " + connection.getResponseMessage());

                    // 204 counts as success, so the caller can get an empty string rather than
                    // null when the server sends no content.
                    if( response == HttpsURLConnection.HTTP_OK || response == HttpsURLConnection.HTTP_NO_CONTENT){
                        Logger.d("ServerInterface", url + " post success, ");


                    }
                    else{
                        Logger.d("ServerInterface", url + " post failed ");
                        return null;
                    }

                }

                InputStream is = connection.getInputStream();

                // readLine strips line terminators, so a multi-line body comes back joined without
                // newlines. The reader uses the platform default charset.
                reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String readed = "";
                while((readed = reader.readLine()) != null){
                    sb.append(readed);
                }

                result = sb.toString();
            }catch(ProtocolException e){

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }
    }


    /**
     * The cast means an http base URL throws ClassCastException. That exception is caught like a
     * malformed URL or an SSL setup error, and the method returns null, which execute2 logs and
     * passes on as null. With checkSsl true the platform's default SSL settings are left
     * untouched.
     */
    public static HttpsURLConnection openConnection2(String url, boolean checkSsl){


        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();

            if( !checkSsl ){
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {
                        ServerInterface.createTrustManager()
                }, null);
                connection.setSSLSocketFactory(context.getSocketFactory());
                // hostname verification is skipped only for this connection, not globally
                connection.setHostnameVerifier(new HostnameVerifier(){
                    @Override
                    public boolean verify(String string, SSLSession ssls) {
                        return true;
                    }
                });

            }

            return connection;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A blocking GET with the ID appended as a raw path segment, so the ID is expected to contain
     * only URL-safe characters. There is no body, which is why encodedParams stays null.
     */
    public static  String queryLicense(String queryUniqueID, SharedPreferences shared) {


        String baseUrl = shared.getString("KEY_currentUrl", BackendPreset.CENTRAL.url);
        String url = baseUrl + licenseQueryPath +  "/" + queryUniqueID;

        String encodedParams = null;

        String result;
        boolean checkSsl = shouldCheckSsl(url, shared.getString("luc_list_disabled_ssl", ""));
        HttpRequest req = new HttpRequest(url, "GET", encodedParams);
        result = req.execute2(checkSsl);
        return result;
    }

    /**
     * Only builds the payload; nothing here sends it. notificationId is omitted when no FCM key is
     * stored. The three extra fields are added only when readSolo returns true. The returned text
     * is whatever ParamsBuilder.toString produces.
     */
    public static String buildDeviceInfo(SharedPreferences shared){
        ParamsBuilder builder = new ParamsBuilder();

        builder.putString("uniqueID", PreferenceSettings.getCompleteBossId(shared));
        builder.putString("version", "8.12.1");
        builder.putString("appVersion", "8.12.1");
        String notificationId = PreferenceSettings.getFcmKey(shared);
        if (notificationId != null) {
            builder.putString("notificationId", notificationId);
        }
        builder.putString("osType", "android");
        builder.putString("osVersion", android.os.Build.VERSION.RELEASE);
        builder.putString("phoneModel", android.os.Build.MODEL);

        builder.putInt("numOfIfbInterfaces", 1);

        if(PreferenceSettings.readSolo(shared)){
            builder.putString("option", "video");
            builder.putString("serialNumber", PreferenceSettings.getSerialNumber(shared));
            builder.putString("brandName", "LU-Solo");
        }

        return builder.toString();
    }

    // SSL is checked unless the url's host appears in the disabled list
    private static boolean shouldCheckSsl(String url, String list) {
        Log.d("ServerInterface","shouldCheckSSL() called with: url = [" + url + "], disabledList = [" + list + "]");

        try {
            String host = new URI(url).getHost();
            boolean doCheck = !listContainsHost(list, host);

            Logger.d("ServerInterface","checkSSL?: " + doCheck);
            return doCheck;
        }catch (Exception ex) {
            Logger.d("ServerInterface","Failed to determine SSL Check status: " + ex.getLocalizedMessage());
            return true;
        }
    }


    private static boolean listContainsHost(String list, String host) {
        // Entries may be separated by any run of characters other than letters, digits, dots and
        // hyphens, so "a.com, b.com;c.com" gives three entries. Matching is exact apart from case,
        // so a listed a.com does not cover x.a.com.
        for (String entry : list.split("[^A-Za-z0-9.\\-]+")) {
            if (entry.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    private static TrustManager createTrustManager() {
        if(sValidityTrustManager==null) {
            sValidityTrustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        X509Certificate cert = chain[0];
                        cert.checkValidity();
                    } catch (Exception ex) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {

                        X509Certificate cert = chain[0];
                        cert.checkValidity();
                    } catch (Exception ex) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
        }
        return sValidityTrustManager;
    }


    /**
     * Builds the same request as registerMachine except for the path. It blocks and returns the
     * body or null.
     */
    public static String registerAdhocMachine(String pinCode, String uniqueID, String name, String product, String liveuVersion, SharedPreferences shared) {


        String baseUrl = shared.getString("KEY_currentUrl", BackendPreset.CENTRAL.url);
        String url = baseUrl + registerAdhocMachinePath;
        boolean checkSsl = shouldCheckSsl(url, shared.getString("luc_list_disabled_ssl", ""));

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("pinCode", pinCode);
        paramsMap.put("uniqueID", uniqueID);
        paramsMap.put("name", name);
        paramsMap.put("product", product);
        paramsMap.put("liveuVersion", liveuVersion);
        String encodedParams = encodeParams(paramsMap);

        String result;
        HttpRequest req = new HttpRequest(url, "POST", encodedParams);
        result = req.execute2(checkSsl);
        return result;
    }
    /**
     * Blocks the calling thread until execute2 finishes, so it must not run on the main thread.
     * The pin code and the other fields travel as a form-encoded POST body.
     */
    public static String registerMachine(String pinCode, String uniqueID, String name, String product, String liveuVersion, SharedPreferences shared ) {


        String baseUrl = shared.getString("KEY_currentUrl", BackendPreset.CENTRAL.url);
        String url = baseUrl + registerMachinePath;
        boolean checkSsl = shouldCheckSsl(url, shared.getString("luc_list_disabled_ssl", ""));

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("pinCode", pinCode);
        paramsMap.put("uniqueID", uniqueID);
        paramsMap.put("name", name);
        paramsMap.put("product", product);
        paramsMap.put("liveuVersion", liveuVersion);
        String encodedParams = encodeParams(paramsMap);

        String result;
        Logger.info("ServerInterface", " licenta " + uniqueID + " " + name +" " + url);
        HttpRequest req = new HttpRequest(url, "POST", encodedParams);
        result = req.execute2(checkSsl);
        return result;
    }

    /**
     * Blocks until the POST completes, and the response is discarded. SSL is always checked for
     * this call.
     */
    public static void sendLocation(Location location,String uniqueID, SharedPreferences shared){
        String baseUrl = shared.getString("KEY_currentUrl", BackendPreset.CENTRAL.url);
        String url = baseUrl + "/luc/luc-core-web/rest/remotecontrol/registerunit";

        JSONObject jsonUnit = new JSONObject();
        try {


            JSONObject accuracy = new JSONObject();
            // Latitude, longitude and accuracy are concatenated onto an empty string, so they are
            // sent as JSON strings rather than numbers.
            accuracy.put("lat", ""+location.getLatitude());
            accuracy.put("lng", ""+location.getLongitude());
            accuracy.put("accuracy",""+location.getAccuracy());

            JSONObject geoLocationData = new JSONObject();
            geoLocationData.put("latLng",accuracy);

            jsonUnit.put("geoLocationData", geoLocationData);
            jsonUnit.put("unitId", uniqueID);

        }catch(JSONException e){
            // A JSONException is only printed. Whatever fields were already put are still posted
            // below.
            e.printStackTrace();
        }

        Logger.info("ServerInterface","Sending location to url: " +  url + " | value: "+jsonUnit.toString());
        // The four-argument constructor swaps the form content type for application/json, because
        // the body here is the raw JSON text.
        HttpRequest req = new HttpRequest(url, "POST", jsonUnit.toString(), "application/json");
        req.execute2(true);
    }
}
