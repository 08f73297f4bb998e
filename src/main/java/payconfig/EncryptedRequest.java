/*
 * Builds one HTTP request whose parameters are sent as an encrypted, Base64-encoded JSON body,
 * then sends it from a pooled task and reports the outcome through ResultCallback. Callers chain
 * the setters to collect URL, method, headers, parameters, callback and KeyProvider, then call
 * send(). Inside the task, the provider supplies a key index and a key. The parameters are
 * serialized and encrypted with AesCipher, and digest and index headers describe the payload. A
 * response marked Encrypted is checked against its MD5 digest and decrypted with the key named by
 * its own index header before it reaches the callback.
 */
package payconfig;

import android.text.TextUtils;
import android.util.Base64;

import com.transsion.core.pool.TranssionPoolManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedRequest {
    private String url;
    private String method;
    /**
     * Extra request headers, added before the fixed encryption headers; addRequestProperty appends
     * rather than replaces, so a caller-supplied Content-Type is sent alongside the fixed one.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Each entry becomes one key of the JSON body; putting the same key twice keeps only the last
     * value.
     */
    private Map<String, Object> params = new HashMap<>();
    private ResultCallback callback;
    /**
     * Must be set before send(); without it the task logs and returns without calling the callback
     * at all.
     */
    private KeyProvider keyProvider;


    public EncryptedRequest() {
    }

    public EncryptedRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public EncryptedRequest setPostMethod() {
        this.method = "POST";
        return this;
    }

    public EncryptedRequest setCallback(ResultCallback callback) {
        this.callback = callback;
        return this;
    }

    public EncryptedRequest setKeyProvider(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    public EncryptedRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public EncryptedRequest addStringParam(String key, String value) {
        return addParam(key, value);
    }

    /**
     * Values are stored as they are and serialized by JSONObject only when the request is sent.
     */
    public EncryptedRequest addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }


    /**
     * Copies the map into a JSON object, decodes the Base64 key into raw bytes and hands the JSON
     * text to AesCipher; a null or empty map returns null before the key is touched.
     */
    private <T> byte[] encrypt(Map<String, T> params, String key) {
        if (null == params || params.size() == 0) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        // A JSONException is only printed, so encryption goes ahead with whatever entries were put
        // before the failure.
        try {
            for (Map.Entry<String, T> entry : params.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] bytesKey = Base64.decode(key, Base64.NO_WRAP);
        String requestString = jsonObject.toString();
        AesCipher aesCipher = new AesCipher(bytesKey);
        return aesCipher.encrypt(requestString);
    }

    /**
     * Queues the whole exchange as a task from TranssionPoolManager and returns at once; the
     * callback is invoked from inside that task, never from send() itself.
     */
    public void send() {
        TranssionPoolManager.getInstance(3).addTask(new Runnable() {
            @Override
            public void run() {
                if (keyProvider == null) {
                    PayLog.log.d("请初始化获取秘钥相关方法");
                    return;
                }
                // The same index chooses the encryption key and is sent as Encrypt-Index, so the
                // server can pick the matching key.
                int keyIndex = keyProvider.getIndex();
                byte[] encryptByte = encrypt(params, keyProvider.getKey(keyIndex));
                HttpURLConnection conn = null;
                URL url  = null;
                String temp = "";
                int responseCode = 0;
                try {
                    //请求地址
                    url = new URL(EncryptedRequest.this.url);
                    //调用URL的openConnection()方法,获取HttpURLConnection对象
                    conn = (HttpURLConnection) url.openConnection();
                    // Custom headers must be added before getOutputStream below, because request
                    // properties cannot be added once the connection is open.
                    if (headers.size() > 0) {
                        for (Map.Entry<String, String> entries : headers.entrySet()) {
                            conn.addRequestProperty(entries.getKey(), entries.getValue());
                        }
                    }
                    // The digest is taken over the raw encrypted bytes, not over the Base64 text
                    // that is written to the body.
                    conn.addRequestProperty("Encrypt-Digest", PayUtils.md5Hex(encryptByte));
                    conn.addRequestProperty("Encrypt-Index", keyIndex+"");
                    conn.addRequestProperty("Content-Type", "application/json;charset=utf-8");
                    conn.addRequestProperty("Encrypted", "true");


                    //设置请求方法
                    conn.setRequestMethod(method);
                    //设置读取超时为30秒
                    conn.setReadTimeout(30 * 1000);
                    //设置连接网络超时为30秒
                    conn.setConnectTimeout(30 * 1000);
                    // 设置是否从httpUrlConnection读入，默认情况下是true
                    conn.setDoInput(true);
                    //设置输出流
                    conn.setDoOutput(true);

                    PrintWriter pw = new PrintWriter(conn.getOutputStream());
                    //加密后的请求data做BASE64转码
                    String data = Base64.encodeToString(encryptByte, Base64.NO_WRAP);
                    pw.write(data);
                    try {
                        //将PrintWriter输出流中的内容刷新到输出流中
                        pw.flush();
                    } catch (Exception e) {
                    }
                    try {
                        //关闭PrintWriter输出流对象
                        pw.close();
                    } catch (Exception e) {
                    }
                    // A non-200 status switches reading to the error stream, so the error body is
                    // still captured and passed to onFailure.
                    responseCode = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    InputStream inputStream = null;
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        inputStream = conn.getErrorStream();
                    } else {
                        inputStream = conn.getInputStream();
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    try {
                        reader.close();
                    } catch (Exception e) {
                    }

                    try {
                        //关闭输入流
                        inputStream.close();
                    } catch (Exception e) {
                    }

                    String response = sb.toString();
                    // Drops the first and last characters, e.g. a body of "abc" with its quotes
                    // becomes abc; a body shorter than two characters throws here, and the catch
                    // below reports that through onFailure.
                    temp = response.substring(1, response.length() - 1);
                    PayLog.log.d("url: " + url);
                    PayLog.log.d("Status Code: " + responseCode);
                    PayLog.log.json("返回结果：" + temp);
                    String encrypt = conn.getHeaderField("Encrypted");
                    // Decryption runs only when the response carries Encrypted set to true,
                    // compared without regard to case; otherwise the stripped body is passed on as
                    // plain text.
                    if (!TextUtils.isEmpty(encrypt) && encrypt.equalsIgnoreCase("true")) {
                        String encryptIndex = conn.getHeaderField("Encrypt-Index");
                        // A missing or non-numeric Encrypt-Index makes parseInt throw, which ends
                        // in onFailure with the exception message.
                        int responseKeyIndex = Integer.parseInt(encryptIndex);
                        String encryptDigest = conn.getHeaderField("Encrypt-Digest");
                        byte[] encryptedByte = Base64.decode(temp, Base64.NO_WRAP);
                        // md5Hex yields lowercase hex and equals is case-sensitive, so the
                        // Encrypt-Digest header must match exactly; a mismatch throws, and
                        // onFailure then receives the current status code.
                        if (PayUtils.md5Hex(encryptedByte).equals(encryptDigest)) {
                            String responseKey = keyProvider.getKey(responseKeyIndex);
                            byte[] bytesKey = Base64.decode(responseKey, Base64.NO_WRAP);
                            AesCipher aesCipher = new AesCipher(bytesKey);
                            temp = new String(aesCipher.decrypt(encryptedByte));
                        } else {
                            throw new IOException("Encrypt-Digest mismatch");
                        }
                        PayLog.log.json("解密数据：" + temp);
                    }
                    // An error status has already passed through the decryption step above, so
                    // onFailure receives decrypted text when the error body was encrypted.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (callback != null) {
                            callback.onSuccess(responseCode, temp);
                        }
                    } else {
                        PayLog.log.e("Status Code: " + responseCode + " Response:" + temp);
                        if (callback != null) {
                            callback.onFailure(responseCode, temp);
                        }
                    }

                } catch (Throwable e) {
                    // Any throwable is caught here, including runtime exceptions from parsing or
                    // decryption; responseCode is still 0 if the failure came before a status was
                    // read.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(responseCode, e.getMessage());
                    }
                } finally {
                    // Runs on success and on failure alike, whenever a connection object was
                    // created.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

    }


    /**
     * Both methods receive the HTTP status along with either the response text or, after an
     * exception, the exception message.
     */
    public interface ResultCallback {
        void onSuccess(int responseCode, String response);

        void onFailure(int responseCode, String response);
    }

    /**
     * Supplies Base64-encoded keys by index; getIndex picks the key for the outgoing body, while
     * the response's own index header may name a different key.
     */
    interface KeyProvider {
        String getKey(int keyIndex);

        int getIndex();

    }
}
