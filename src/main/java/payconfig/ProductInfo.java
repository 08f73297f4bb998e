/*
 * Product details from the config's cpInfo object: logo URL, product name and a comma-separated
 * country list stored as an array. The logo is loaded into a view through the ImageLoader
 * singleton, and PayConfig parses this object with the path "cpInfo".
 */
package payconfig;

import com.transsion.zepay.activity.RecyclingImageView;

import org.json.JSONObject;

public class ProductInfo extends BaseConfig {

    private String logoUrl;
    private String productName;
    private String[] countries;

    @Override
    protected void parseFields(String key, JSONObject object) {
        logoUrl = object.getString("logoUrl");
        productName = object.getString("productName");
        // The split does no trimming. Example: "A,B" gives {"A","B"}, and a value with no commas
        // gives a single entry.
        countries = object.getString("country").split(",");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[] {"logoUrl", "productName", "country"};
    }

    public void loadLogo(RecyclingImageView imageView) {
        ImageLoader.getInstance().load(imageView, logoUrl);
    }

    public String getProductName() {
        return productName;
    }

}
