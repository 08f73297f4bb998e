/*
 * Describes one named input field of a payment method, built from a params array of key/value
 * objects. Each entry's key chooses whether its value fills Tips, Reg or Hint, and unknown keys
 * are logged and skipped. After the loop all three must be non-empty, or parsing fails with the
 * missing name in the message.
 */
package payconfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputInfo extends BaseConfig {

    private String name;
    private String reg;
    private String tips;
    private String hint;

    @Override
    protected void parseFields(String key, JSONObject object) {
        name = object.getString("name");
        JSONArray array = object.getJSONArray("params");
        parseParams(array);
    }

    private void parseParams(JSONArray array) {
        // When a key repeats, the later value overwrites the earlier one.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("key");
            switch (key) {
                case "Tips":
                    tips = object.getString("value");
                    break;
                case "Reg":
                    reg = object.getString("value");
                    break;
                case "Hint":
                    hint = object.getString("value");
                    break;
                default:
                    PayLog.log.e(key+" is not handled in InputInfo");
                    break;
            }
        }
        // These checks run after the loop, so the order of the entries does not matter. Example
        // failure: "no string key: ->profiles->paymentsInfo->inputInfo->Reg".
        checkStringKey(tips, "Tips");
        checkStringKey(reg, "Reg");
        checkStringKey(hint, "Hint");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[] {"name", "params"};
    }

    public String getName() {
        return name;
    }

    public String getHint() {
        return hint;
    }

    public String getReg() {
        return reg;
    }

    public String getTips() {
        return tips;
    }
}
