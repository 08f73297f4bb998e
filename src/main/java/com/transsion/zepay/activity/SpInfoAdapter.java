/*
 * Adapts the service-provider entries of one country into list rows that show a logo, a name and a
 * selection mark. The adapter copies the country's current provider list when it is built and
 * whenever setCountry is called, then notifies the list so the rows redraw. The mark follows the
 * country's own selected index; the adapter keeps no selection of its own.
 */
package com.transsion.zepay.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.zepay.R;

import java.util.ArrayList;
import java.util.List;

import payconfig.CountryInfo;
import payconfig.SpInfo;

public class SpInfoAdapter extends BaseAdapter {

    private Context context;
    private CountryInfo country;
    /**
     * Refilled only by reloadSpInfos. It holds the country's filtered provider list from
     * getSpInfos, not getAllSpInfos.
     */
    public List<SpInfo> spInfos = new ArrayList<SpInfo>();

    public SpInfoAdapter(Context context, CountryInfo country) {
        this.country = country;
        this.context = context;
        reloadSpInfos();
    }

    /**
     * Requires a non-null country. It copies the elements, so later changes to the country's list
     * do not show up here until the next reload.
     */
    private void reloadSpInfos() {
        spInfos.clear();
        spInfos.addAll(country.getSpInfos());
    }

    /**
     * Replaces the country, recopies its providers and then notifies so every row redraws with the
     * new selected index.
     */
    public void setCountry(CountryInfo c) {
        country = c;
        if (spInfos.size() > 0) {
            spInfos.clear();
        }
        reloadSpInfos();
        notifyDataSetChanged();
    }

    public CountryInfo getCountry() {
        return country;
    }

    public int getCount() {
        return spInfos.size();
    }

    public SpInfo getSpInfo(int position) {
        return spInfos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SpInfoViewHolder holder;

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinfo_item, null);
            holder = new SpInfoViewHolder();
            view.setTag(holder);
            holder.icon = view.findViewById(R.id.imageView_sp);
            holder.name = view.findViewById(R.id.textView_sp);
            holder.status = view.findViewById(R.id.iv_status);
        } else {
            view = convertView;
            holder = (SpInfoViewHolder) view.getTag();
        }
        SpInfo spInfo = getSpInfo(position);
        spInfo.loadLogo(holder.icon);
        holder.name.setText(spInfo.getSpName());
        // The on icon appears only on the row at the country's selected index, and only when there
        // is more than one provider. Example: with one provider, row 0 gets the transparent color
        // resource, so no mark appears.
        holder.status.setImageResource(country.getSelectedIndex() == position && getCount() > 1 ? R.drawable.pay_on : R.color.pay_tran);
        return view;
    }

    private final class SpInfoViewHolder {
        RecyclingImageView icon;
        TextView name;
        ImageView status;
    }

    public Object getItem(int position) {
        return getSpInfo(position);
    }
}
