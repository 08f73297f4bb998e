/*
 * Config entry with three required string fields, source, target and converter, read from one JSON
 * object after the base class has confirmed that all three keys exist.
 */
package payconfig;

import org.json.JSONObject;

public class ConverterInfo extends BaseConfig {

    private String source;
    private String target;
    private String converter;

    @Override
    protected void parseFields(String key, JSONObject object) {
        source = object.getString("source");
        target = object.getString("target");
        converter = object.getString("converter");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[] {"source", "target", "converter"};
    }
}
