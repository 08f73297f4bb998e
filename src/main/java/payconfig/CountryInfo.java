/*
 * One supported country from the config: its code, area code, names, icon URL and a
 * comma-separated mcc list. It also carries two provider lists. allSpInfos is filled by PayConfig
 * from matching profiles, while spInfos is set by callers and is the list that the selected index
 * points into. getSelectedSpInfo combines the two and returns null when the index is out of range.
 */
package payconfig;

import android.text.TextUtils;

import com.transsion.zepay.activity.RecyclingImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public class CountryInfo extends BaseConfig {
    private String countryCode;
    private String[] mccs;
    private String iconUrl;
    private String areaCode;
    private String nameEn;
    private String nameLocal;

    @Override
    protected void parseFields(String key, JSONObject object) {
        countryCode = object.getString("countryCode");
        iconUrl = object.getString("iconUrl");
        areaCode = object.getString("areaCode");
        nameEn = object.getString("nameEn");
        nameLocal = object.getString("nameLocal");
        // The mcc string is split on commas with no trimming. Example: "100,200" gives
        // {"100","200"}, but "100, 200" gives " 200", which supportsMcc will not match against
        // "200".
        mccs = object.getString("mcc").split(",");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[] {"countryCode", "iconUrl", "mcc", "areaCode", "nameEn", "nameLocal"};
    }

    /**
     * Exact, case-sensitive match against each entry of the mcc list; returns false when the list
     * has no match.
     */
    public boolean supportsMcc(String mcc) {
        for (String m : mccs) {
            if (m.equals(mcc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appended only through addSpInfo during PayConfig linking, and never cleared here.
     */
    private ArrayList<SpInfo> allSpInfos = new ArrayList<SpInfo>();
    private ArrayList<SpInfo> spInfos = new ArrayList<SpInfo>();
    /**
     * Not range-checked when it is set; reads are guarded in getSelectedSpInfo. SpInfoAdapter also
     * compares row positions against it.
     */
    private int selectedIndex = 0;

    void addSpInfo(SpInfo sp) {
        allSpInfos.add(sp);
    }

    public SpInfo getSelectedSpInfo() {
        // Example: with 2 providers, an index of 2 returns null.
        if (spInfos.size() == 0 || selectedIndex >= spInfos.size()) return null;
        return spInfos.get(selectedIndex);
    }

    /**
     * Copies the elements into the list this object owns and leaves selectedIndex unchanged, even
     * if the new list is shorter.
     */
    public void setSpInfos(ArrayList<SpInfo> spInfos) {
        this.spInfos.clear();
        this.spInfos.addAll(spInfos);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<SpInfo> getSpInfos() {
        return spInfos;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Falls back to the English name when the local name is null or empty.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(nameLocal) ? nameEn : nameLocal;
    }

    public ArrayList<SpInfo> getAllSpInfos() {
        return allSpInfos;
    }

    public void loadIcon(RecyclingImageView iconView) {
        ImageLoader.getInstance().load(iconView, iconUrl);
    }

}
