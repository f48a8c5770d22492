/*
 * Sends one HTTP request at a time through HttpURLConnection, configured by public fields that the
 * caller sets beforehand. Post and Post(String) pass a query or body string to PostData, which
 * returns the response text; Down and PostDataAndDown write the response bytes to a file under the
 * external storage directory instead. Both request paths open a connection and pass it through
 * setHttpURLConnection and applyConnectionSettings to apply the proxy, timeouts, method and
 * headers. They then read the response. Failures are not thrown to the caller but recorded in
 * iserr and LasterrMessage; PostData also stores the sent request properties, the response headers
 * and the Set-Cookie values in public fields.
 */
package com.evlaren.max.postdata;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class PostSubmitter {

    /**
     * Set to true by any failure while a request is built or sent, and reset to false at the start
     * of PostData and PostDataAndDown.
     */
    public boolean iserr = false;
    /**
     * Overwritten on each failure but never cleared, so it only describes the current call when
     * iserr is true.
     */
    public String LasterrMessage;

    public static enum PostTypeEnum {
        Get, Post;
    }


    /**
     * Passed to setInstanceFollowRedirects; while false, a 3xx response is returned and read as it
     * is.
     */
    public boolean AutoRedirect = false;

    public boolean PostItemsEncodeCap = true;
    /**
     * Used to URL-encode values in TransformPostItems, to turn the body string into bytes and, in
     * PostData, to decode the response text.
     */
    public String encoding = "GBK";

    /**
     * Connect timeout in milliseconds, passed to setConnectTimeout.
     */
    public int TimeOut = 10000;

    /**
     * Read timeout in milliseconds, passed to setReadTimeout.
     */
    public int ReadTimeOut = 10000;


    public  PostSubmitter(){

    }
    public  PostSubmitter(String url){
        this.Url=url;
    }
    /**
     * Post() later encodes this map into the request data.
     */
    public  PostSubmitter(String url, IdentityStringMap postItems){
        this.PostItems=postItems;
        this.Url=url;
    }

    /**
     * Post writes the data as the request body; Get appends it to the URL after "?".
     */
    public PostTypeEnum Type = PostTypeEnum.Get;

    /**
     * 访问的URL
     */
    public String Url = "";

    /**
     * 请求的COOKIE
     */
    public String Cookie = "";

    /**
     * 来路
     */

    public String Referer = "";

    /**
     * Origin
     */

    public String Origin = "";

    /**
     * User-Agent
     */

    public String UserAgent = "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31";

    public String Accept = "text/html, application/xhtml+xml, */*";

    /**
     * Expected as "host:port". It is only applied when splitting on ":" gives exactly two parts,
     * e.g. "host:8080" gives host "host" and port 8080.
     */
    public String Proxy = "";

    public String Host = "";

    public String ContentType = "application/x-www-form-urlencoded";

    /**
     * Sent as the Connection header unless empty.
     */
    public String KeepAlive = "Keep-Alive";

    public boolean Expect100Continue = false;
    public IdentityStringMap PostItems = new IdentityStringMap();
    /**
     * Applied after all field-based headers, so an entry here replaces a header of the same name
     * set from a field; entries with an empty value are skipped.
     */
    public IdentityStringMap RequestHeaders = new IdentityStringMap();

    /**
     * Filled only by PostData, not by PostDataAndDown.
     */
    public Map<String, List<String>> ResponseHeaders;
    /**
     * Snapshot of the request properties taken before the request is sent; getRequestProperties
     * throws once the connection is connected.
     */
    public Map<String, List<String>> RequestHeaders_send;

    public String Setcookie = "";

    /**
     * Joins the items as key=value pairs separated by "&", URL-encoding only the values with
     * encoding, e.g. a -> "x y" gives "a=x+y". An empty map gives "". If encoding fails, the
     * message is printed and the pairs built so far are used.
     */
    private String TransformPostItems() {
        String tmpstr = "";
        if (PostItems.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            try {
                for (Map.Entry<String, String> entry : PostItems.entrySet()) {
                    buffer.append(entry.getKey().toString())
                            .append("=")
                            .append(
                                    java.net.URLEncoder.encode(entry.getValue().toString(),
                                            encoding)).append("&");
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            // Drops the trailing "&" that the loop leaves after the last pair.
            if (buffer.length() > 0) {
                buffer = buffer.deleteCharAt(buffer.length() - 1);
            }
            tmpstr = buffer.toString();
        }
        return tmpstr;
    }

    /**
     * On any exception, sets the error fields and returns null instead of throwing.
     */
    private HttpURLConnection setHttpURLConnection(HttpURLConnection urlConnection) {
        try {
            urlConnection = applyConnectionSettings(urlConnection);
        } catch (Exception ex) {
            iserr = true;
            LasterrMessage = ex.getMessage();
            return null;
        }
        return urlConnection;
    }

    // Applies proxy, timeouts, method and request headers; a bad proxy setting keeps the original connection
    private HttpURLConnection applyConnectionSettings(HttpURLConnection urlConnection) throws Exception {
        // With an empty Proxy, the connection opened by the caller is used directly.
        if (!Proxy.equals("")) {
            try {
                String[] inf = Proxy.split(":");
                if (inf.length == 2) {
                    // The type Proxy here is java.net.Proxy, while Proxy.split above reads the
                    // String field.
                    Proxy proxy = new Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(inf[0], Integer.parseInt(inf[1])));
                    URL url = urlConnection.getURL();
                    // Replaces the unconnected original connection, so all later settings go to
                    // the proxied one.
                    urlConnection = (HttpURLConnection) url.openConnection(proxy);
                }
            } catch (Exception ex) {
                // A bad proxy value, such as a non-numeric port, flags the error but does not stop
                // the request, which continues without the proxy.
                iserr = true;
                LasterrMessage = ex.getMessage();
            }
        }

        urlConnection.setConnectTimeout(TimeOut);
        urlConnection.setReadTimeout(ReadTimeOut);
        if (Type == PostTypeEnum.Post) {
            urlConnection.setRequestMethod("POST");
        } else {
            urlConnection.setRequestMethod("GET");
        }

        // Each header below is sent only when its field is not empty, so setting a field to ""
        // suppresses that header.
        if (!ContentType.equals("")) {
            urlConnection.setRequestProperty("Content-Type", ContentType);
        }

        if (!Accept.equals("")) {
            urlConnection.setRequestProperty("Accept", Accept);
        }

        if (!KeepAlive.equals("")) {
            urlConnection.setRequestProperty("Connection", KeepAlive);
        }

        if (!UserAgent.equals("")) {
            urlConnection.setRequestProperty("User-Agent", UserAgent);
        }

        urlConnection.setInstanceFollowRedirects(AutoRedirect);

        if (!Host.equals("")) {
            urlConnection.setRequestProperty("Host", Host);
        }
        if (!Referer.equals("")) {
            urlConnection.setRequestProperty("Referer", Referer);
        }

        if (!Origin.equals("")) {
            urlConnection.setRequestProperty("Origin", Origin);
        }
        if (!Cookie.equals("")) {
            urlConnection.setRequestProperty("Cookie", Cookie);
        }

        // Each value is looked up again by key, once for the check and once to set it.
        for (String key : RequestHeaders.keySet()) {
            if (!RequestHeaders.get(key).equals("")) {
                urlConnection.setRequestProperty(key, RequestHeaders.get(key));
            }
        }
        return urlConnection;
    }

    /**
     * Sends postData to url with the current settings and returns the response body as one string,
     * or "" when the URL or the send fails. Setcookie is reset first, so it only holds cookies
     * from this response.
     */
    public String PostData(String url, String postData) {
        iserr=false;
        Setcookie="";
        BufferedReader br = null;
        PrintWriter out = null;
        String result = "";
        try {
            HttpURLConnection urlConnection = null;
            if(Type==PostTypeEnum.Post)
            {
                try {
                    URL rl  = new URL(url);
                    urlConnection = (HttpURLConnection) rl.openConnection();
                }catch (Exception eb2){
                    iserr = true;
                    LasterrMessage="Url地址无效:" + eb2.getMessage();
                    return "";
                }
                try {
                    urlConnection = setHttpURLConnection(urlConnection);
                    urlConnection.setDoOutput(true);//设置是否向httpUrlConnection输出
                    urlConnection.setDoInput(true);//设置是否向httpUrlConnection读入
                    urlConnection.setUseCaches(false);// post请求不能使用缓存

                    // Taken before getOutputStream, which connects the request.
                    RequestHeaders_send=urlConnection.getRequestProperties();
                    OutputStream outputStream = urlConnection.getOutputStream();
                    // The body is sent as the bytes of postData in encoding, with no further
                    // encoding; postData must not be null.
                    outputStream.write(postData.getBytes(encoding));
                    outputStream.close();
                }catch (Exception eb){
                    iserr = true;
                    LasterrMessage="发送POST请求出现异常！" + eb;
                    return "";
                }
            }
            else{
                String get_url="";
                try {
                    if (postData.equals("")) {
                        get_url = url;
                    } else {
                        get_url = url + "?" + postData;
                    }
                }catch (Exception eb){
                    iserr = true;
                    LasterrMessage="发送GET请求出现异常！" + eb;
                    return "";
                }
                try {
                    URL rl  = new URL(get_url);
                    urlConnection = (HttpURLConnection) rl.openConnection();
                }catch (Exception eb2){
                    iserr = true;
                    LasterrMessage="Url地址无效:" + eb2.getMessage();
                    return  "";
                }
                try {
                    urlConnection = setHttpURLConnection(urlConnection);
                    RequestHeaders_send=urlConnection.getRequestProperties();
                }catch (Exception eb){
                    iserr = true;
                    LasterrMessage="发送GET请求出现异常！" + eb;
                    return "";
                }
            }
            // For a GET, this call is what actually sends the request.
            ResponseHeaders=urlConnection.getHeaderFields();
            // Field 0 is the status line, whose key is null, so the keys start at 1.
            for (int i=1; ; i++) {
                String key = urlConnection.getHeaderFieldKey(i);

                // Stops at the first index with no header.
                if (key==null)
                    break;

                // Each Set-Cookie value of this response is appended to Setcookie followed by ";".
                if (key.equalsIgnoreCase("set-cookie")) {
                    String cookie = urlConnection.getHeaderField(i);
                    // For example, "a=1; Path=/" and "b=2" give "a=1; Path=/;b=2;".
                    Setcookie=Setcookie + cookie + ";";
                }

            }

            int responseCode = urlConnection.getResponseCode();
            String responseMsg = urlConnection.getResponseMessage();
            System.out.println(responseCode);
            System.out.println(responseMsg);
            // Codes from 400 up are read from the error stream, because getInputStream throws for
            // error responses.
            if(responseCode>=400){
                // An error response body is still decoded and returned as the result, so the
                // caller has to check it separately.
                br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), encoding));
            }
            else{
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), encoding));
            }

            String line = "";
            while ((line = br.readLine()) != null) {
                // readLine drops the line breaks, so the lines are joined with nothing between
                // them; "a\nb" becomes "ab".
                result += line;
            }

        } catch (Exception e) {
            // The result keeps any text read before the failure.
            iserr = true;
            LasterrMessage="发送请求出现异常！" + e;
            System.out.println("发送请求出现异常！" + e);
            e.printStackTrace();
        }
        // 使用finally块来关闭输出流、输入流
        finally {
            try {
                // out is never assigned in this method, so only br is ever closed here.
                if (out != null) {
                    out.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the Url field as the address. postData is sent as the body or the query depending on
     * Type.
     */
    public Boolean Down(String postData,String File_name){
        // Saves to File_name under the external storage directory and returns true only when
        // nothing set iserr.
        return PostDataAndDown(Url, postData, File_name);
    }

    /**
     * Builds the same key=value&... form as TransformPostItems but leaves the values unencoded,
     * e.g. a -> "x y" gives "a=x y".
     */
    public String GetParameters(){
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : PostItems.entrySet()) {
            if (sb == null) {
                sb = new StringBuilder();
            }
            if (sb.length() != 0) {
                sb.append("&");
            }
            sb.append(p.getKey()).append("=").append(p.getValue());
        }
        return sb.toString();
    }

    /**
     * Encodes PostItems and sends them to Url, as a body or as a query depending on Type.
     */
    public String Post() {
            String postData = TransformPostItems();
            return PostData(Url, postData);
    }
    /**
     * Sends Request unchanged, so the caller must supply already-encoded data.
     */
    public String Post(String Request) {
        return PostData(Url, Request);
    }

    /**
     * Sets up the request the same way as PostData, but streams the response into a file and does
     * not record the response headers or cookies.
     */
    public Boolean PostDataAndDown(String url, String postData,String File_name) {
        iserr=false;
        InputStream in  = null;
        FileOutputStream fos = null;
        try {
            HttpURLConnection urlConnection = null;
            if(Type==PostTypeEnum.Post)
            {
                try {
                    URL rl  = new URL(url);
                    urlConnection = (HttpURLConnection) rl.openConnection();
                }catch (Exception eb2){
                    iserr = true;
                    LasterrMessage="Url地址无效:" + eb2.getMessage();
                    return false;
                }
                try {
                    urlConnection = setHttpURLConnection(urlConnection);

                    urlConnection.setDoOutput(true);//设置是否向httpUrlConnection输出
                    urlConnection.setDoInput(true);//设置是否向httpUrlConnection读入
                    urlConnection.setUseCaches(false);// post请求不能使用缓存
                    RequestHeaders_send=urlConnection.getRequestProperties();
                    OutputStream outputStream = urlConnection.getOutputStream();
                    outputStream.write(postData.getBytes(encoding));
                    outputStream.close();


                }catch (Exception eb){
                    iserr = true;
                    LasterrMessage="发送POST请求出现异常！" + eb;
                    return false;

                }

            }
            else{
                String get_url="";
                try {
                    if (postData.equals("")) {
                        get_url = url;
                    } else {
                        get_url = url + "?" + postData;
                    }
                }catch (Exception eb){
                    iserr = true;
                    LasterrMessage="发送GET请求出现异常！" + eb;
                    return false;
                }
                try {
                    URL rl  = new URL(get_url);
                    urlConnection = (HttpURLConnection) rl.openConnection();
                }catch (Exception eb2){
                    iserr = true;
                    LasterrMessage="Url地址无效:" + eb2.getMessage();
                    return false;
                }
                try {
                    urlConnection = setHttpURLConnection(urlConnection);
                    RequestHeaders_send=urlConnection.getRequestProperties();
                }catch (Exception eb){
                    iserr = true;
                    LasterrMessage="发送GET请求出现异常！" + eb;
                    return false;
                }
            }

            int responseCode = urlConnection.getResponseCode();
            String responseMsg = urlConnection.getResponseMessage();
            System.out.println(responseCode);
            System.out.println(responseMsg);
            // An error body is saved as well, so a 4xx or 5xx response still produces a file and a
            // true result unless an exception occurred.
            if(responseCode>=400){
                in = urlConnection.getErrorStream();
            }
            else{
                in = urlConnection.getInputStream();
            }
            // The file goes directly under the external storage root; FileOutputStream replaces
            // any existing file with that name.
            File outPutFile = new File(Environment.getExternalStorageDirectory().toString()+"/"+File_name);
            fos = new FileOutputStream(outPutFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != (-1)) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            fos.close();
            System.out.println("下载成功");
        }
        catch (Exception e) {

            // Because iserr is now true, the method returns false at its end.
            iserr = true;
            System.out.println("发送 POST 请求出现异常！" + e);
            LasterrMessage = e.getMessage();
            e.printStackTrace();
        }
        // 使用finally块来关闭输出流、输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                LasterrMessage = ex.getMessage();
                // Returning from finally makes the result false when a close fails, even after a
                // successful download.
                return false;
            }
        }
        // A proxy parse error flagged earlier also makes this false, even though the file was
        // written.
        return !iserr;
    }
}
