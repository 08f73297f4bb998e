/*
 * One payment provider: id, name, logo, alias and client parameters that set the payment and query
 * URLs plus three round values. clientParameters is an array of objects in which one key per
 * object selects the field to set. After the loop, both URLs must be non-empty and all three round
 * values must have been set. The URLs start as "" and the round values as Integer.MIN_VALUE, and
 * these starting values are what the checks test.
 */
package payconfig;

import com.transsion.zepay.activity.RecyclingImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpInfo extends BaseConfig {

    private long id;

    private String spName;
    private String spLogo;
    private String spAlias; //简称

    private String paymentUrl = "";
    private String queryUrl = "";

    /**
     * Sentinel for "not set", tested by checkIntKey.
     */
    private int roundStart = Integer.MIN_VALUE;
    private int roundInterval = Integer.MIN_VALUE;
    private int roundMax = Integer.MIN_VALUE;

    @Override
    protected void parseFields(String key, JSONObject object) {
        id = object.getLong("id");
        spName = object.getString("spName");
        spLogo = object.getString("spLogo");
        spAlias = object.getString("spAlias");
        JSONArray array = object.getJSONArray("clientParameters");
        parseClientParams(array);
    }

    private void parseClientParams(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Only one key is read from each object, so any extra keys in the same object are
            // ignored.
            String key = object.keys().next();
            switch (key) {
                case "paymentUrl":
                    paymentUrl = object.getString(key);
                    break;
                case "queryUrl":
                    queryUrl = object.getString(key);
                    break;
                case "roundStart":
                    // getInt throws when the value cannot be read as a number, and the exception
                    // reaches parseJson.
                    roundStart = object.getInt(key);
                    break;
                case "roundInterval":
                    roundInterval = object.getInt(key);
                    break;
                case "roundMax":
                    roundMax = object.getInt(key);
                    break;
                default:
                    PayLog.log.e(key+"is not handled in SpInfo");
                    break;
            }
        }
        // Example: a parameter list with no queryUrl entry fails with "no string key:
        // ->supportedSp->queryUrl". A round value of exactly -2147483648 cannot be told apart from
        // an unset value and also fails.
        checkStringKey(paymentUrl, "paymentUrl");
        checkStringKey(queryUrl, "queryUrl");
        checkIntKey(roundStart, "roundStart");
        checkIntKey(roundInterval, "roundInterval");
        checkIntKey(roundMax, "roundMax");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[] {"id", "spName", "clientParameters", "spLogo", "spAlias"};
    }

    public long getId() {
        return id;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public int getRoundInterval() {
        return roundInterval;
    }

    public int getRoundMax() {
        return roundMax;
    }

    public int getRoundStart() {
        return roundStart;
    }

    public String getSpName() {
        return spName;
    }

    public String getSpAlias() {
        return spAlias;
    }

    public void loadLogo(RecyclingImageView logoView) {
        ImageLoader.getInstance().load(logoView, spLogo);
    }
}
