/*
 * Root of the payment config. It parses providers, countries, profiles and product info from one
 * JSON object and then links them together. Countries with no profile are removed, and each
 * remaining country receives, through addSpInfo, the provider of every profile that names it. The
 * lookup methods scan their lists in order and return the first match or null.
 */
package payconfig;

import java.util.ArrayList;

import org.json.JSONObject;

public class PayConfig extends BaseConfig {

    ArrayList<CountryInfo> countries = new ArrayList<CountryInfo>();
    ArrayList<SpInfo> spInfos = new ArrayList<>();
    ArrayList<ProfileInfo> profiles = new ArrayList<>();
    ProductInfo cpInfo = new ProductInfo();

    @Override
    protected void parseFields(String key, JSONObject object) {
        // Profiles are first parsed into a throwaway list as a guard. If there are none, nothing
        // else is parsed and the fields keep their earlier contents, which are empty on a new
        // object.
        ArrayList<ProfileInfo> ps = new ArrayList<>();
        parseArray(object, "profiles", ps, ProfileInfo.class);
        if (ps.size() == 0) {
            return;
        }

        // Providers and countries must be filled before the removal and linking loops below run.
        parseArray(object, "supportedSp", spInfos, SpInfo.class);
        parseArray(object, "supportedCountries", countries, CountryInfo.class);
        parseArray(object, "profiles", profiles, ProfileInfo.class);
        // The product info is given the literal path "cpInfo", so its errors read, for example,
        // "no key: cpInfo->logoUrl".
        cpInfo.parseObject("cpInfo", object.getJSONObject("cpInfo"));

        // remove countries that doesn't have payment profiles.
        for (int i = countries.size()-1; i >= 0; i--) {
            // The loop runs backwards so that remove(i) does not shift entries it has not checked
            // yet. Example: with countries A, B, C and profiles only for A and C, i=2 keeps C, i=1
            // removes B and i=0 keeps A.
            boolean hasProfile = false;
            for (ProfileInfo p : profiles) {
                if (p.getCountryCode().equals(countries.get(i).getCountryCode())) {
                    hasProfile = true;
                }
            }
            if (!hasProfile) {
                countries.remove(i);
            }
        }

        // A profile is skipped when its country was removed or its spId matches no provider. A
        // country with two profiles for the same provider gets that provider twice.
        for (ProfileInfo profile: profiles) {
            CountryInfo country = findCountryByCode(profile.getCountryCode());
            SpInfo sp = findSpInfo(profile.getSpId());
            if (country != null && sp != null) {
                country.addSpInfo(sp);
            }
        }
    }

    @Override
    protected final String[] requiredKeys() {
        return new String[] {"supportedSp", "supportedCountries", "cpInfo", "profiles"};
    }

    public ArrayList<CountryInfo> getCountries() {
        return countries;
    }

    public ArrayList<ProfileInfo> getProfiles() {
        return profiles;
    }

    public ArrayList<SpInfo> getSpInfos() {
        return spInfos;
    }

    /**
     * When two countries share an mcc, the earlier one in list order wins.
     */
    public CountryInfo findCountryByMcc(String mcc) {
        for (CountryInfo country: countries) {
            if (country.supportsMcc(mcc)) {
                return country;
            }
        }
        return null;
    }

    public CountryInfo findCountryByCode(String countryCode) {
        for (CountryInfo country: countries) {
            if (country.getCountryCode().equals(countryCode)) {
                return country;
            }
        }
        return null;
    }

    public SpInfo findSpInfo(long id) {
        for (SpInfo spInfo : spInfos) {
            if (spInfo.getId() == id) {
                return spInfo;
            }
        }
        return null;
    }

    public ProfileInfo findProfile(String countryCode, long spId) {
        for (ProfileInfo profile : profiles) {
            if (profile.getCountryCode().equals(countryCode) && profile.getSpId() == spId) {
                return profile;
            }
        }
        return null;
    }

    public ProductInfo getCpInfo() {
        return cpInfo;
    }
}
