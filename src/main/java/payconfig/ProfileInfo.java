/*
 * One payment profile linking a country code to a provider id, with scalar metadata and three
 * child lists: currency limits, currency converters and payment methods. All nine keys are
 * required. Each child list is rebuilt by parseArray using this profile's path, so errors name the
 * nested key. findCurrencyInfo does an exact, case-sensitive match on the currency code and
 * returns null when nothing matches.
 */
package payconfig;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileInfo extends BaseConfig {

    private long id;
    private long version;
    private long spId;
    private String countryCode;
    private String supportSdk;
    private String digest;

    private ArrayList<CurrencyInfo> currencyInfos = new ArrayList<CurrencyInfo>();
    private ArrayList<ConverterInfo> currencyTransfers = new ArrayList<ConverterInfo>();
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();

    @Override
    protected void parseFields(String key, JSONObject object) {
        // Scalars are read before the child arrays, so a bad scalar value fails before any child
        // list is touched.
        id = object.getLong("id");
        version = object.getLong("version");
        spId = object.getLong("spId");
        countryCode = object.getString("countryCode");
        supportSdk = object.getString("supportSdk");
        digest = object.getString("digest");

        // The arrays are parsed in this order, so an exception in currencyInfo stops parsing
        // before currencyTransfer and paymentsInfo are read.
        parseArray(object, "currencyInfo", currencyInfos, CurrencyInfo.class);
        parseArray(object, "currencyTransfer", currencyTransfers, ConverterInfo.class);
        parseArray(object, "paymentsInfo", paymentMethods, PaymentMethod.class);
    }

    @Override
    protected String[] requiredKeys() {
        return new String[] {
                "id", "version", "spId", "countryCode",
                "supportSdk", "digest",
                "currencyInfo", "currencyTransfer", "paymentsInfo"
        };
    }
    public String getCountryCode() {
        return countryCode;
    }

    public long getSpId() {
        return spId;
    }

    public long getId() {
        return id;
    }

    public String getDigest() {
        return digest;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public CurrencyInfo findCurrencyInfo(String currency) {
        for (CurrencyInfo ci : currencyInfos) {
            if (ci.getCurrency().equals(currency)) {
                return ci;
            }
        }
        return null;
    }
}
