/*
 * Shows a drop-down list of countries under an anchor view and lets the user pick one. The
 * constructor inflates the popup layout, fills a CountryAdapter with a copy of the given list, and
 * builds a PopupWindow whose height fits the row count. Tapping a row stores the chosen country
 * code in the manager singleton, marks that country selected, logs a click event and dismisses.
 * Dismissal detaches the content view and clears popupWindow, so show rebuilds the window on its
 * next call while reusing the same list view and adapter.
 */
package com.transsion.zepay.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.transsion.core.CoreUtil;
import com.transsion.zepay.R;

import java.util.ArrayList;
import java.util.List;

import payconfig.CountryInfo;
import payconfig.PayStats;
import payconfig.ZePayManager;

public class CountryPopup {
    private PopupWindow popupWindow;
    private CountryAdapter adapter;
    private Context context;
    /**
     * Pixel height of one row. setupPopup uses it for the list height and getView for each row's
     * layout params, so the list height tracks the row count.
     */
    private int itemHeight;
    private ListView listView;
    View contentView;

    public CountryPopup(Context context, List<CountryInfo> countries) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.pay_popmenu, null);
        itemHeight = CoreUtil.getContext().getResources().getDimensionPixelSize(R.dimen.pay_dimen_48);

        listView = contentView.findViewById(R.id.popup_view_listView);
        adapter = new CountryAdapter(countries);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order is fixed: first the global country code, then the adapter highlight,
                // then the stats event, and last dismiss, which sets popupWindow to null through
                // the dismiss listener.
                CountryInfo c = adapter.getItemAt(position);
                ZePayManager.getInstance().setCountryCode(c.getCountryCode());
                adapter.setSelected(c);
                PayStats.newEventBuilder()
                        .setAppId("zp_paymethod_cty_cl")
                        .withSdk().withDefaultCc().trackClick();
                dismiss();
            }
        });

        setupPopup();
    }

    /**
     * A null list is ignored by setItems. The window height is fixed when setupPopup builds the
     * window, so a new item count only affects its size once a dismiss has led show to rebuild it.
     */
    public void updateItems(List<CountryInfo> items) {
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    /**
     * The content view is detached from any earlier parent first, because a view can have only one
     * parent and the new window must host it. Example: with 5 countries the list and the window
     * are both 5 × itemHeight pixels tall, and an empty list gives height 0.
     */
    private void setupPopup() {
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = itemHeight * adapter.getCount();
        listView.setLayoutParams(params);
        popupWindow = new PopupWindow(contentView,
                context.getResources().getDimensionPixelSize(R.dimen.pay_popmenu_width),
                params.height);
        // A non-null background lets the window receive outside touches and dismiss on them on
        // platform versions where that depends on having a background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                // Clearing the field is what makes the next show call setupPopup again.
                popupWindow = null;
            }
        });
    }

    /**
     * The window is placed 10 px to the right of the anchor's left edge, and the vertical offset
     * comes from the pay_popmenu_yoff dimension; update applies the outside-touchable flag before
     * the window is shown.
     */
    public void show(View anchorView) {
        if (popupWindow == null) {
           setupPopup();
        }
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.showAsDropDown(anchorView, 10, context.getResources().getDimensionPixelSize(R.dimen.pay_popmenu_yoff));
    }

    /**
     * Safe to call when already dismissed. When the window is open, this fires onDismiss, which
     * clears popupWindow.
     */
    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Keeps its own copy of the rows and the currently selected country. The selection starts as
     * the manager's current country and is changed by row taps.
     */
    private final class CountryAdapter extends BaseAdapter {
        List<CountryInfo> items = new ArrayList<>();
        CountryInfo selected;

        public CountryAdapter(List<CountryInfo> countries) {
            if (countries != null) {
                items.addAll(countries);
            }
            selected = ZePayManager.getInstance().getCountryInfo();
        }

        public void setSelected(CountryInfo country) {
            selected = country;
            notifyDataSetChanged();
        }

        public void setItems(List<CountryInfo> countries) {
            if (countries != null) {
                items.clear();
                items.addAll(countries);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public CountryInfo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            CountryViewHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.pay_popmenu_item, null);
                holder = new CountryViewHolder();
                view.setTag(holder);
                holder.nameText = view.findViewById(R.id.textView_sp);
                holder.icon = view.findViewById(R.id.imageView_sp);
                holder.selectIcon = view.findViewById(R.id.imageView_select);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
            } else {
                view = convertView;
                holder = (CountryViewHolder)view.getTag();
            }
            CountryInfo country = getItemAt(position);
            holder.nameText.setText(country.getDisplayName());
            country.loadIcon(holder.icon);
            if (selected != null) {
                // Rows are compared by identity, so a row is checked only when it is the same
                // CountryInfo instance as selected. When selected is null, the recycled view keeps
                // whatever visibility it already had.
                holder.selectIcon.setVisibility(country == selected ? View.VISIBLE : View.INVISIBLE);
            }
            return view;
        }

        private final class CountryViewHolder {
            TextView nameText;
            RecyclingImageView icon;
            ImageView selectIcon;
        }
    }
}
