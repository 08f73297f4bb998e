/*
 * One payment method within a profile: a required paymentMedium string, an optional list of target
 * strings and a required list of InputInfo entries. Targets are appended to the list without
 * clearing it first, while inputInfo goes through parseArray, which clears its list before filling
 * it.
 */
package payconfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentMethod extends BaseConfig {

    private String paymentMedium;

    private ArrayList<String> targets = new ArrayList<>();
    private ArrayList<InputInfo> inputInfos = new ArrayList<InputInfo>();

    @Override
    protected void parseFields(String key, JSONObject object) {
        paymentMedium = object.getString("paymentMedium");
        // target is optional, so it is guarded with has instead of being listed in requiredKeys.
        if (object.has("target")) {
            JSONArray array = object.getJSONArray("target");
            for (int i = 0; i < array.length(); i++) {
                targets.add(array.getString(i));
            }
        }
        parseArray(object, "inputInfo", inputInfos, InputInfo.class);

    }

    @Override
    protected String[] requiredKeys() {
        return new String[] {"paymentMedium", "inputInfo"};
    }

    public ArrayList<InputInfo> getInputInfos() {
        return inputInfos;
    }
}
