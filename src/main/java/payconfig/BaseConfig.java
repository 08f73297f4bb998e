/*
 * Base class for config objects parsed from JSON. Each subclass lists its required keys and reads
 * its own fields, while this class checks the keys, tracks a path for error messages and builds
 * child lists. parseJson is the top-level entry point, and nested objects go through parseObject
 * by way of parseArray. A JSONException thrown anywhere in the tree reaches parseJson, becomes the
 * returned reason, is shown as a toast in debug builds and is sent as a stats event together with
 * the raw data.
 */
package payconfig;

import android.text.TextUtils;

import com.transsion.core.CoreUtil;
import com.transsion.core.utils.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseConfig {

    /**
     * Trail used only in error text. Each child's path is its parent's path plus "->" plus the
     * array key. Example: the root is "", a profile is "->profiles", and a missing min in a
     * currency gives "no key: ->profiles->currencyInfo->min".
     */
    private String path;

    public BaseConfig() {
        super();
        path = "";
    }

    protected abstract String[] requiredKeys();

    protected abstract void parseFields(String key, JSONObject object);

    /**
     * Required keys are checked before parseFields runs, so subclasses can read required keys
     * without calling has first.
     */
    void parseObject(String root, JSONObject object) {
        path = root;
        checkRequiredKeys(object);
        parseFields(root, object);
    }

    // parse json, return error reason and collect stats
    public String parseJson(String data) {
        // An empty string means success; otherwise this holds the exception message. Only
        // JSONException is caught here.
        String reason = "";
        try {
            JSONObject result = new JSONObject(data);
            parseObject("", result);
        } catch (JSONException ex) {
            reason = ex.getMessage();
            if (CoreUtil.isDebug()) {
                ToastUtil.showToast(reason);
            }
            PayStats.newEventBuilder().setAppId("zp_config_error_ep").presetCommon()
                    .addParam("data", data)
                    .addParam("reason", reason)
                    .trackEvent(10437002);
            ex.printStackTrace();
        }
        return reason;
    }

    /**
     * getJSONArray runs before clear, so a missing key throws and leaves items untouched. After
     * that, an exception partway through leaves only the entries parsed so far. clazz must be a
     * BaseConfig subclass with a public no-argument constructor; an instantiation error is printed
     * and ends the loop.
     */
    public <T> void parseArray(JSONObject parent, String key, ArrayList<T> items, Class<T> clazz) {
        JSONArray array = parent.getJSONArray(key);
        items.clear();
        try {
            for (int i = 0; i < array.length(); i++) {
                BaseConfig bc = (BaseConfig) clazz.newInstance();
                bc.parseObject(path+"->"+key, array.getJSONObject(i));
                items.add((T)bc);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the whole offending object as JSON before throwing, which names the first missing key
     * in the order of requiredKeys.
     */
    private void checkRequiredKeys(JSONObject object) {
        for (String key: requiredKeys()) {
            if (!object.has(key)) {
                PayLog.log.json(object.toString());
                throw new JSONException("no key: "+path+"->"+key);
            }
        }
    }

    /**
     * Both null and "" fail this check.
     */
    protected void checkStringKey(String data, String key) {
        if (TextUtils.isEmpty(data)) {
            throw new JSONException("no string key: "+path+"->"+key);
        }
    }

    /**
     * Integer.MIN_VALUE means the value was never set, so int fields checked this way must start
     * at that value.
     */
    void checkIntKey(int data, String key) {
        if (data == Integer.MIN_VALUE) {
            throw new JSONException("no int key: "+path+"->"+key);
        }
    }
}
