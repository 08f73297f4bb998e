/*
 * Limits for one currency within a profile. The min and max stay as the raw JSON strings and are
 * not converted to numbers. All three keys are required, and ProfileInfo.findCurrencyInfo looks up
 * entries by exact currency code.
 */
package payconfig;

import org.json.JSONObject;

public class CurrencyInfo extends BaseConfig {

    private String currency;
    private String min;
    private String max;

    @Override
    protected void parseFields(String key, JSONObject object) {
        currency = object.getString("currency");
        min = object.getString("min");
        max = object.getString("max");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"currency", "min", "max"};
    }

    public String getCurrency() {
        return currency;
    }

    public String getMax() {
        return max;
    }

    public String getMin() {
        return min;
    }

}
