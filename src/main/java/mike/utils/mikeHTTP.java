/*
 * Runs one HTTP request on a background thread and gives the response body, or null on failure, to
 * a MikeHTTPInterface on the main thread. The constructor that takes a pair list makes a POST of
 * those pairs, the others make a GET, and setUploadImage turns a POST into a multipart file
 * upload. doInBackground picks doGet or doPost; both configure the connection and write any body
 * through getHttpsInputStream, then read the reply with readStreamToString. onPostExecute logs,
 * calls onResponse with the index object when one was given, signals the test hook and clears its
 * references.
 */
package mike.utils;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lnw.interfaces.AllTestInterfaces;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class mikeHTTP extends AsyncTask<String, String, String> {
    int type = 1;
    List<Pair> nameValuePairs = null;
    MikeHTTPInterface fn;
    String showingUrl = null;
    /**
     * Caller's tag, passed back as the second argument of onResponse; null selects the
     * one-argument onResponse.
     */
    Object index = null;
    boolean isUploadImage = false;
    public static boolean isUpdating = false;

    // type: Post = 1  Get = 0

    public mikeHTTP(List<? extends Pair> params, MikeHTTPInterface f) {
        type = 1;
        // Keeps the caller's list itself, so changes made to it before the task runs reach the
        // request body.
        nameValuePairs = (List<Pair>) params;
            fn = f;
    }

    public mikeHTTP(MikeHTTPInterface f) {
        type = 0;
            fn = f;
    }

    public mikeHTTP(MikeHTTPInterface f, Object o) {
        type = 0;
            fn = f;
        index = o;
    }
    public mikeHTTP(MikeHTTPInterface f, Object o, LnwApplication appGlobal){
        initMikeHTTP(f , o, appGlobal);
    }

    public mikeHTTP(MikeHTTPInterface f, LnwApplication appGlobal){
        initMikeHTTP(f , null, appGlobal);
    }

    /**
     * Shared by the two constructors that take LnwApplication; both build a GET.
     */
    private void initMikeHTTP(MikeHTTPInterface interf, Object o, LnwApplication appGlobal) {
        type = 0;
            fn = interf;
        index = o;
    }

    /**
     * Logs the API name: the text after the first "json/", cut at "?" when there is one and
     * otherwise at the next "/". For .../json/getShop?id=3 it logs "load getShop", and for
     * .../json/shop/list it logs "shop". Pattern.quote is needed because split takes a regex, in
     * which ? is special.
     */
    private void logAPIName(String call, String append) {
        String[] jsonParts = call.split("json/");
        if(jsonParts != null) {
            if(jsonParts.length >= 2) {
                String seperest = "/";
                if(jsonParts[1].contains("?")) {
                    seperest =  Pattern.quote("?");
                }
                String[] nameParts = jsonParts[1].split(seperest);
                if(nameParts != null) {
                    if(nameParts.length > 0) {
                        Log.d("lnw", append + " " + nameParts[0]);
                    }
                }
            }
        }
    }

    @Override
    protected String doInBackground(String... urls) {

        // A test can register an AllTestInterfaces in LnwApplication.testVals; startLoad here and
        // endLoad in onPostExecute bracket each request for it.
        if(LnwApplication.testVals.get(AllTestInterfaces.class.getSimpleName()) != null){
            ((AllTestInterfaces)LnwApplication.testVals.get(AllTestInterfaces.class.getSimpleName())).startLoad();
        }

        logAPIName(urls[0], "load");


        // Only the first URL is used. showingUrl keeps it as given for the finish log, while the
        // request uses a copy with every "//json" collapsed to "/json".
        showingUrl = urls[0];
        String url = urls[0].replace("//json", "/json");
        if (type == 0) {
            return doGet(url);
        } else {
            return doPost(url);
        }

    }

    /**
     * Both branches make the same call and differ only in how errors are logged. Any caught
     * failure gives null, including an error status that makes getInputStream throw.
     */
    private String doGet(String url) {
        if (url.contains("https:")) {
            try {
                URLConnection httpsUrlConnection = getHttpsInputStream(url, null, null, "GET", LnwApplication.AppName, null);
                httpsUrlConnection.connect();
                InputStream inputStream = httpsUrlConnection.getInputStream();
                return readStreamToString(inputStream);


            } catch (IOException io) {
                io.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

        } else {
            try {
                URLConnection httpUrlConnection = getHttpsInputStream(url, null, null, "GET", LnwApplication.AppName, null);
                httpUrlConnection.connect();
                InputStream inputStream = httpUrlConnection.getInputStream();
                return readStreamToString(inputStream);
            } catch (IOException io) {
                Log.e("lnw mike http io fail",io.getMessage() != null ? io.getMessage() : "");
            } catch (Exception e) {
                Log.e("lnw fail",e.getMessage() != null ? e.getMessage() : "");
            }
        }

        return null;
    }

    private URLConnection getHttpsInputStream(String urlString, String username, String password, String method, String useragent, List<Pair> pairs) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        return getHttpsInputStream(urlString,username,password,method,useragent,pairs,null);
    }
    /**
     * Despite its name, it returns a configured connection rather than a stream, with any request
     * body already written. getOutputStream connects implicitly, so on POSTs the caller's later
     * connect() has no further effect.
     */
    private URLConnection getHttpsInputStream(String urlString, String username, String password, String method, String useragent, List<Pair> pairs, Pair imgPair) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        URL url = new URL(urlString);
        URLConnection urlConnection = url.openConnection();
        if(urlConnection instanceof HttpsURLConnection) {
         HttpsURLConnection connection =  (HttpsURLConnection)urlConnection;
            // A fresh TLS context; passing null key and trust managers makes it use the platform
            // defaults.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
            // Basic authentication is added only when both username and password are given, and
            // only on HTTPS connections.
            if (username != null && password != null) {
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.DEFAULT));
            }
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(true);
        } else {
            HttpURLConnection connection =  (HttpURLConnection)urlConnection;
            connection.setRequestMethod(method);
        }
        if (useragent != null) {
            urlConnection.setRequestProperty("User-Agent", useragent);
        }
        // Connect and read each time out after 7 seconds. A timeout surfaces as an IOException and
        // ends as a null result.
        urlConnection.setReadTimeout(7000);
        urlConnection.setConnectTimeout(7000);

        // A body is sent only when pairs are given, so GET requests carry none.
        urlConnection.setDoOutput(pairs != null);
        urlConnection.setDoInput(true);

        // image upload as multipart form data
        if(imgPair != null)
        {
            // Multipart upload with the boundary *****. This branch reads pairs.size(), so pairs
            // must not be null when imgPair is set.
            DataOutputStream outputStream = null;
            String boundary = "*****";
            String crlf = "\r\n";
            String twoHyphen = "--";

            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty(
                    "Content-Type", "multipart/form-data;boundary=" + boundary);

            // Each pair is also added as a request header under its own name before the body is
            // opened.
            for(int j = 0;j<pairs.size(); j++) {
                Pair textPair = pairs.get(j);
                urlConnection.addRequestProperty(textPair.first.toString(),textPair.second.toString());
            }

            outputStream = new DataOutputStream( urlConnection.getOutputStream() );
            for(int i = 0;i<pairs.size(); i++) {
                Pair textPair = pairs.get(i);

                // Each text part is the boundary line, a Content-Disposition naming the field, a
                // UTF-8 text/plain Content-Type, a blank line and then the value.
                outputStream.write((twoHyphen + boundary + crlf).getBytes());

                String label = textPair.first.toString();
                 outputStream.write(("Content-Disposition: form-data; name=\"" + label + "\"" + crlf).getBytes());
                outputStream.write((new StringBuilder().append("Content-Type: text/plain; charset=" + "UTF-8")
                        .append(crlf)).toString()
                        .getBytes());

                 outputStream.write(crlf.getBytes());
                String value = textPair.second.toString();
                 outputStream.write((value + crlf).getBytes());

                outputStream.flush();
            }

            // The file part is named tmp_image, and its filename is the whole local path from
            // imgPair.
            outputStream.writeBytes(twoHyphen + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"tmp_image\";filename=\""
                    + imgPair.second.toString() + "\"" + crlf);
            outputStream.writeBytes(crlf);

            File sourceFile = new File(imgPair.second.toString());
            InputStream is = new FileInputStream(sourceFile);


            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();


            // The buffer is sized to the whole file, so the image is held in memory in one piece.
            int bufferSize1 = (int)sourceFile.length();
            byte[] buffer1 = new byte[bufferSize1];

            int len = 0;
            while ((len = is.read(buffer1, 0, bufferSize1)) > 0) {
                byteBuffer.write(buffer1, 0,  len);
            }

            outputStream.write(buffer1);

            outputStream.writeBytes(crlf);
            // The boundary followed by two hyphens closes the multipart body.
            outputStream.writeBytes(twoHyphen + boundary + twoHyphen + crlf);

            if(pairs == null){
                outputStream.flush();
                outputStream.close();
            }

        }

        // The form-encoded pairs from getQuery are written as UTF-8, and then the stream is
        // closed.
        if (pairs != null) {
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(pairs));
            writer.flush();
            writer.close();
            os.close();

        }

        return urlConnection;
    }

    /**
     * Lines are joined with no separator, so "a\nb" comes back as "ab". A read error is printed,
     * and whatever was read so far is returned.
     */
    private static String readStreamToString(InputStream in) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Builds an application/x-www-form-urlencoded string in which a null value becomes empty. For
     * (q, "a b") and (x, null) it gives q=a+b&x=.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair param : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(param.first.toString(), "UTF-8"));
            result.append("=");
            if(param.second == null) {
                result.append(URLEncoder.encode("", "UTF-8"));
            } else {
                result.append(URLEncoder.encode(param.second.toString(), "UTF-8"));
            }
        }
        return result.toString();
    }

    /**
     * Takes effect only if set before execute, because doPost reads it on the worker thread.
     */
    public void setUploadImage(boolean b){
        isUploadImage = b;
    }

    /**
     * Without upload, posts nameValuePairs form-encoded. In the upload path an IOException falls
     * through to the outer catch and is reported to mikeHandleError.
     */
    public String doPost(String url) {
        try {
            if(!isUploadImage)
            {
                 try {
                     URLConnection httpsUrlConnection = getHttpsInputStream(url, null, null, "POST", LnwApplication.AppName, nameValuePairs);
                     httpsUrlConnection.connect();
                     InputStream inputStream = httpsUrlConnection.getInputStream();
                     return  readStreamToString(inputStream);
                } catch (IOException io) {
                    io.printStackTrace();
                 } catch (NoSuchAlgorithmException e) {
                     e.printStackTrace();
                 } catch (KeyManagementException e) {
                     e.printStackTrace();
                 }

            } else {
                if(isUploadImage)
                {
                        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder
                                .create();

                        multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                        Pair imgPair = null;
                        for(int i = 0;i<nameValuePairs.size(); i++) {

                            Pair p = nameValuePairs.get(i);
                            //File Upload check
                            if(p.first.toString().contentEquals("file")){
                                String text = p.second.toString().replace("file://","/");
                                    multipartBuilder.addPart("file", new FileBody(new File(text)));
                                imgPair = new Pair<>("file",text);
                            } else {
                                multipartBuilder.addTextBody(p.first.toString(), p.second.toString(),
                                        ContentType.TEXT_PLAIN);
                            }
                        }

                    // Without a pair keyed "file", nothing is sent and null is returned. The file
                    // pair stays in nameValuePairs, so it is also sent as a text part.
                    if(imgPair != null)
                    {
                        try {
                            URLConnection httpsUrlConnection = getHttpsInputStream(url, null, null, "POST", LnwApplication.AppName, nameValuePairs, imgPair);
                            httpsUrlConnection.connect();
                            InputStream inputStream = httpsUrlConnection.getInputStream();
                            return readStreamToString(inputStream);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (KeyManagementException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


        } catch (IOException e) {
            MikeUtils.mikeHandleError(e,"mikeHTTP : post client io exception");
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Logs the finish using the URL kept by doInBackground, then reports the result. The
     * references are cleared afterwards, so the finished task holds neither the callback nor the
     * pairs.
     */
    @Override
    protected void onPostExecute(String string) {
        super.onPostExecute(string);

        logAPIName(showingUrl, "finish");


        if (fn != null) {
            if (index != null) {
                fn.onResponse(string, index);
            } else {
                fn.onResponse(string);
            }
        }

        if(LnwApplication.testVals.get(AllTestInterfaces.class.getSimpleName()) != null){
            ((AllTestInterfaces)LnwApplication.testVals.get(AllTestInterfaces.class.getSimpleName())).endLoad();
        }
        fn = null;
        nameValuePairs = null;
        showingUrl = null;

    }
}
