/*
 * Static helpers that send HTTP GET and POST requests through Apache HttpClient and return the
 * response body as a string or a saved file, plus two helpers that turn a parameter map into a
 * query string and back. Each request method builds its own client, sets only a per-request socket
 * timeout, runs one request and closes the client in finally, so calls share no connections or
 * state. The short overloads fill in default timeouts and chain into the full versions. The post
 * variants return the body whatever the status, while get, postJson and getFile reject statuses of
 * 300 and above.
 */
package org.welmemex.util.http;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    /**
     * Size in bytes of both the output stream buffer and the read chunk used by getFile: 16 * 1024
     * = 16384.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * POST 发送信息
     *
     * @param url    请求URL
     * @param params 参数
     * @return String
     * @throws IOException IOException
     */
    public static String post(String url, Map<String, String> params) throws IOException {
        // Default socket timeout of 10000 ms; the empty varargs reach the full map overload, which
        // never reads them.
        return post(url, params, 10000);
    }

    /**
     * POST 发送信息
     *
     * @param url    请求URL
     * @param entity POST的字符串
     * @return String
     * @throws IOException IOException
     */
    public static String post(String url, String entity) throws IOException {
        // Ten-second socket timeout and no extra headers; ends in the four-argument string
        // overload.
        return post(url, entity, 10000);
    }

    /**
     * POST 发送信息
     *
     * @param url     请求URL
     * @param entity  POST的字符串
     * @param timeout 请求超时时间
     * @return String
     * @throws IOException IOException
     */
    public static String post(String url, String entity, int timeout) throws IOException {
        return post(url, entity, timeout, null);
    }

    /**
     * POST 发送信息
     *
     * @param content 发送的内容
     * @return String
     * @throws IOException IOException
     */
    public static String post(String url, byte[] content) throws IOException {
        // Byte bodies get a longer 30000 ms default than string and map posts.
        return post(url, content, 30000);
    }

    /**
     * GET 发送信息
     *
     * @param url    请求URL
     * @param params 参数
     * @return String
     * @throws IOException IOException
     */
    public static String get(String url, Map<String, String> params) throws IOException {
        // 30000 ms socket timeout; the three-argument get drops null or empty parameter values.
        return get(url, params, 30000);
    }

    /**
     * POST 发送信息
     *
     * @param url     请求URL
     * @param entity  POST的字符串
     * @param timeout 请求超时时间
     * @param headers 请求头
     * @return String
     * @throws IOException IOException
     */
    public static String post(String url, String entity, int timeout, Map<String, String> headers) throws IOException {
        String retVal = "";
        // 创建默认的httpClient实例.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            //创建httppost
            HttpPost httppost = new HttpPost(url);
            //设置超时参数
            RequestConfig config = RequestConfig.custom().setSocketTimeout(timeout).setExpectContinueEnabled(false).build();
            // Only the socket (read) timeout is set, so connect time is left to client defaults.
            // Expect-continue is off, so the body is sent without waiting for a 100 response.
            httppost.setConfig(config);

            // 设置请求头
            if (headers != null) {
                // Caller headers are copied as they are; setHeader replaces any earlier value with
                // the same name.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    httppost.setHeader(header.getKey(), header.getValue());
                }
            }

            // 设置请求正文
            if (headers != null && headers.get("Content-Type") != null) {
                // The charset comes from the second ;-separated part of the caller's Content-Type.
                // For "application/json;charset=GBK" the parts are "application/json" and
                // "charset=GBK", so the body is encoded as GBK; "text/xml" alone falls back to
                // UTF-8.
                String[] contentType = headers.get("Content-Type").split(";");
                httppost.setEntity(new StringEntity(entity, ContentType.create(contentType[0], contentType.length > 1 ? contentType[1].split("=")[1] : "UTF-8")));
            } else {
                // Without a caller Content-Type the body is UTF-8 encoded under the entity's
                // default text/plain type.
                httppost.setEntity(new StringEntity(entity, Consts.UTF_8));
            }

            // Statuses of 300 and above are not rejected here; their body is returned like any
            // other.
            HttpResponse response = httpclient.execute(httppost);
            Header[] heads = response.getAllHeaders();

            // 默认判断是否为UTF-8编码
            boolean isEncoding = true;

            // The flag is cleared when a Content-Type header names UTF-8 or GBK (compared
            // upper-case), meaning the charset is declared and EntityUtils will already decode
            // with it.
            for (Header h : heads) {
                if ("content-type".equalsIgnoreCase(h.getName().toLowerCase()) && (h.getValue().toUpperCase().indexOf(Consts.UTF_8.displayName()) >= 0 || h.getValue().toUpperCase().indexOf("GBK") >= 0)) {
                    isEncoding = false;
                }
            }
            // ISO-8859-1 is only the fallback. EntityUtils prefers the charset named in the
            // response's content type, and with no charset it maps each byte to one char, so no
            // bytes are lost.
            HttpEntity responseEntity = response.getEntity();
            // When no UTF-8 or GBK charset was declared, the ISO-8859-1 text is turned back into
            // the original bytes and decoded as UTF-8. For example, the three bytes of one UTF-8
            // encoded Chinese character first become three chars, then one.
            if (responseEntity != null)
                retVal = EntityUtils.toString(responseEntity, Consts.ISO_8859_1);

            // 修改编码  ISO_8859_1 转UTF-8
            if (isEncoding)
                retVal = new String(retVal.getBytes(Consts.ISO_8859_1), Consts.UTF_8);

        } catch (IOException e) {
            // Rethrown unchanged; the finally block still closes the client.
            throw e;
        } finally {
            // 如果此时不打算与网络连接交互，则关闭连接 使用连接池可不关闭
            httpclient.close();
        }

        // Empty string when the response had no entity.
        return retVal;
    }

    /**
     * POST 发送信息
     *
     * @param url     请求URL
     * @param params  POST的Map
     * @param timeout 请求超时时间
     * @param objects 附加参数（未使用）
     * @return String
     */
    public static String post(String url, Map<String, String> params, int timeout, Object... objects) throws IOException {
        // 创建默认的httpClient实例.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        // 声明返回字符串
        String retVal = "";
        try {
            // 创建参数队列
            List<NameValuePair> formparams = new ArrayList<NameValuePair>();
            // A null map yields an empty form body rather than an error.
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    formparams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                }
            }

            // Keys and values are form-encoded as UTF-8, for example {name=a b} becomes name=a+b.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");

            HttpPost httppost = new HttpPost(url);
            //设置超时参数
            RequestConfig config = RequestConfig.custom().setSocketTimeout(timeout).setExpectContinueEnabled(false).build();
            httppost.setConfig(config);
            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost);
            Header[] heads = response.getAllHeaders();
            // 默认判断是否为UTF-8编码
            boolean isEncoding = true;
            // Here only a Content-Type containing utf-8 (case-insensitive) clears the re-decode
            // flag, unlike the string overload, which also accepts GBK.
            for (Header h : heads) {
                if ("content-type".equalsIgnoreCase(h.getName().toLowerCase()) && h.getValue().toLowerCase().indexOf("utf-8") >= 0)
                    isEncoding = false;
            }
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null)
                retVal = EntityUtils.toString(responseEntity, Consts.ISO_8859_1);
            // 修改编码
            if (isEncoding)
                retVal = new String(retVal.getBytes(Consts.ISO_8859_1), Consts.UTF_8);
        } catch (IOException e) {
            throw e;
        } finally {
            // 如果此时不打算与网络连接交互，则关闭连接 使用连接池可不关闭
            httpclient.close();
        }
        // 返回目标字符串
        return retVal;
    }

    /**
     * Sends the raw bytes with no Content-Type set by this method and with a caller-chosen socket
     * timeout. Returns null rather than an empty string when the response has no entity.
     */
    public static String post(String url, byte[] content, int timeout) throws IOException {
        // 创建默认的httpClient实例.
        CloseableHttpClient httpclient = HttpClients.createDefault();

        // 声明返回字符串
        String responseBody = null;
        try {
            //创建httppost
            HttpPost httppost = new HttpPost(url);
            //设置超时参数
            RequestConfig config = RequestConfig.custom().setSocketTimeout(timeout).setExpectContinueEnabled(false).build();
            httppost.setConfig(config);

            HttpEntity entity = new ByteArrayEntity(content);
            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost);

            Header[] heads = response.getAllHeaders();
            // 默认判断是否为UTF-8编码
            boolean isEncoding = true;
            // Same utf-8 test as the map overload.
            for (Header h : heads) {
                if ("content-type".equalsIgnoreCase(h.getName().toLowerCase()) && h.getValue().toLowerCase().indexOf("utf-8") >= 0)
                    isEncoding = false;
            }

            // The null check on responseBody below keeps the re-decode from running on a response
            // with no body.
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                responseBody = EntityUtils.toString(responseEntity, Consts.ISO_8859_1);
            }

            // 修改编码
            if (isEncoding && responseBody != null)
                responseBody = new String(responseBody.getBytes(Consts.ISO_8859_1), Consts.UTF_8);

        } catch (IOException e) {
            responseBody = "-2";
            throw e;
        } finally {
            // 如果此时不打算与网络连接交互，则关闭连接
            httpclient.close();
        }
        return responseBody;
    }

    /**
     * GET 发送信息
     *
     * @param url     请求URL
     * @param params  参数
     * @param timeout 请求超时时间
     * @return String
     * @throws IOException IOException
     */
    public static String get(String url, Map<String, String> params, int timeout) throws IOException {
        // 创建默认的httpClient实例.
        CloseableHttpClient httpclient = HttpClients.createDefault();

        // 声明返回字符串
        String retVal = "";
        try {
            // 创建参数队列
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Entries whose value is null or empty are left out of the query string
                    // entirely.
                    if (StringUtils.isNotEmpty(param.getValue()))
                        qparams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                }
            }

            // format joins pairs with & and percent-encodes them in UTF-8. With no pairs it gives
            // an empty string and the URL is left untouched; for example {a=1, b=""} gives
            // url?a=1.
            String paramstr = URLEncodedUtils.format(qparams, "UTF-8");
            if (StringUtils.isNotEmpty(paramstr))
                url += "?" + paramstr;

            HttpGet httpget = new HttpGet(url);
            //设置超时参数
            RequestConfig config = RequestConfig.custom().setSocketTimeout(timeout).build();
            httpget.setConfig(config);

            // Asks for JSON; the response is not checked against this header.
            httpget.setHeader("accept", "application/json");

            // BasicResponseHandler throws HttpResponseException for status 300 or above. Otherwise
            // it returns the body decoded with the declared charset, or with ISO-8859-1 if none is
            // declared.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            retVal = httpclient.execute(httpget, responseHandler);

        } catch (IOException e) {
            throw e;
        } finally {
            // 释放资源
            httpclient.close();
        }
        // 返回目标字符串
        return retVal;
    }

    /**
     * Json POST 发送信息
     *
     * @param url     请求URL
     * @param json    POST的Json字符串
     * @param timeout 超时时间
     * @param objects 可选的编码
     * @return String
     * @throws IOException IOException
     */
    public static String postJson(String url, String json, int timeout, Object... objects) throws IOException {
        // 创建默认的httpClient实例.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        // 声明返回字符串
        String retVal = "";
        try {
            // The first varargs element, if present, sets both the request charset and the branch
            // used to decode the response.
            String encoding = "UTF-8";
            if (objects != null && objects.length > 0)
                encoding = objects[0].toString();

            HttpPost httppost = new HttpPost(url);
            //设置超时参数
            RequestConfig config = RequestConfig.custom().setSocketTimeout(timeout).setExpectContinueEnabled(false).build();
            httppost.setConfig(config);

            StringEntity params = new StringEntity(json, encoding);
            // The charset is also sent in the header, for example application/json;charset=gb2312.
            httppost.addHeader("content-type", "application/json;charset=" + encoding);
            httppost.setEntity(params);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // 读出原始字节，再按指定编码转换
            ResponseHandler<byte[]> bytesHandler = new AbstractResponseHandler<byte[]>() {
                // Returns the raw body bytes. The inherited handleResponse still throws for status
                // 300 or above, so both handlers reject error responses.
                @Override
                public byte[] handleEntity(HttpEntity entity) throws IOException {
                    return EntityUtils.toByteArray(entity);
                }
            };
            // With no encoding argument, the raw bytes are decoded as UTF-8 whatever charset the
            // response declares.
            if (objects == null || objects.length == 0)
                retVal = new String(httpclient.execute(httppost, bytesHandler), "UTF-8");
            else {
                // Only the exact lowercase strings utf-8 and gb2312 pick special paths. utf-8 uses
                // BasicResponseHandler's own decoding and gb2312 decodes the raw bytes as GB2312.
                // Any other value takes the handler's string, re-encodes it with the platform
                // default charset and reads the result as UTF-8.
                if (objects != null && objects[0].equals("utf-8")) {
                    retVal = httpclient.execute(httppost, responseHandler);
                } else if (objects != null && objects[0].equals("gb2312")) {
                    retVal = new String(httpclient.execute(httppost, bytesHandler), "gb2312");
                } else
                    retVal = new String(httpclient.execute(httppost, responseHandler).getBytes(), "UTF-8");
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // 释放资源
            httpclient.close();
        }
        // 返回目标字符串
        return retVal;
    }

    /**
     * GET 发送信息
     *
     * @param url      请求URL
     * @param params   参数
     * @param fileName 存储的文件路径
     * @return File
     * @throws IOException IOException
     */
    public static File getFile(String url, Map<String, String> params, String fileName) throws IOException {
        // 创建默认的httpClient实例.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        // 创建存储文件
        File file = new File(fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            // 创建参数队列
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();
            // Unlike get, null and empty values are kept here.
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    qparams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                }
            }

            String paramstr = URLEncodedUtils.format(qparams, "UTF-8");
            if (StringUtils.isNotEmpty(paramstr))
                url += "?" + paramstr;

            HttpGet httpget = new HttpGet(url);
            //设置超时参数
            RequestConfig config = RequestConfig.custom().setSocketTimeout(100000).build();
            // The socket timeout is fixed at 100000 ms and the caller cannot change it.
            httpget.setConfig(config);

            // 读取返回流
            HttpResponse httpResponse = httpclient.execute(httpget);
            // Any status of 300 or above aborts before the file stream is opened, so the target is
            // neither created nor truncated.
            if (httpResponse.getStatusLine().getStatusCode() >= 300)
                throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
            // A response without an entity or content stream returns null instead of the File, and
            // the finally block still runs.
            if (httpResponse.getEntity() == null)
                return null;
            in = httpResponse.getEntity().getContent();
            if (in == null)
                return null;

            // Opening the stream creates or truncates the target file, and the parent directory
            // must already exist.
            out = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // read returns -1 at end of stream, which ends the copy; each chunk is at most
            // BUFFER_SIZE bytes.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing out flushes what is left in its 16 KB buffer, so the file is only complete
            // after this block.
            if (null != in)
                in.close();
            if (null != out)
                out.close();
            // 释放资源
            httpclient.close();
        }
        return file;
    }

    /**
     * 参数map转成get
     *
     * @param params
     * @return
     */
    public static String getParamsPath(Map<String, String> params) {
        // Returns an empty string for a null or empty map, otherwise a query string starting with
        // ?. For example {a=1, b=x y} gives ?a=1&b=x+y, in the map's iteration order.
        String url = "";
        // 创建参数队列
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                qparams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
        }
        String paramstr = URLEncodedUtils.format(qparams, "UTF-8");
        if (StringUtils.isNotEmpty(paramstr))
            url += "?" + paramstr;
        return url;
    }

    /**
     * get转换成map
     *
     * @param path
     * @return
     */
    public static Map<String, String> parsePath(String path) {
        Map<String, String> params = new HashMap<String, String>();
        // Returns an empty map for null, blank, a path without ? or one that starts with ?,
        // because the check needs ? at index 1 or later.
        if (path == null || path.trim().length() <= 0 || path.indexOf("?") <= 0)
            return params;

        String paramstr = path.substring(path.indexOf("?") + 1);
        // The part before ? is stored under the key url; a query parameter also named url is added
        // later and overwrites it.
        params.put("url", path.substring(0, path.indexOf("?")));
        // Values are percent-decoded as UTF-8, and a repeated name keeps its last value; for
        // example /p?a=1&a=2 gives {url=/p, a=2}.
        for (NameValuePair param : URLEncodedUtils.parse(paramstr, Consts.UTF_8, '&')) {
            params.put(param.getName(), param.getValue());
        }

        return params;
    }

    /**
     * @param shortUrl
     * @return
     * @Title: backShortUrl
     * @Description: 还原短网址
     */
    public static String backShortUrl(String shortUrl) {
        // Returns the first Location header found, first from a POST and then from a GET with
        // redirects disabled. Returns shortUrl itself if neither response has one or if anything
        // throws.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {

            //创建httppost
            HttpPost httppost = new HttpPost(shortUrl);
            //设置超时参数
            RequestConfig config = RequestConfig.custom().setSocketTimeout(100000).setExpectContinueEnabled(false).build();
            httppost.setConfig(config);

            // A redirect response that the default client leaves unfollowed keeps its Location
            // header, which is read here.
            HttpResponse response = httpclient.execute(httppost);
            Header[] heads = response.getHeaders("Location");
            if (heads != null && heads.length > 0) {
                // Returning inside try still runs the finally block, which closes the client.
                return heads[0].getValue();
            }

            // The first client is closed before the variable is reassigned, because finally only
            // closes the client the variable holds last.
            httpclient.close();
            httpclient = HttpClients.custom().disableRedirectHandling().build();
            HttpGet httpget = new HttpGet(shortUrl);
            response = httpclient.execute(httpget);
            heads = response.getHeaders("Location");
            if (heads != null && heads.length > 0) {
                return heads[0].getValue();
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, is printed and swallowed, so the caller gets
            // shortUrl back.
            e.printStackTrace();
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return shortUrl;
    }
}
