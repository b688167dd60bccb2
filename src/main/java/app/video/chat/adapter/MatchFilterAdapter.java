/*
 * Backs one list that switches between two modes: regions (REGION_GLOBAL followed by every ISO
 * country code) and the three gender values. Each row shows its label, plus a flag in region mode,
 * and is selected when its value equals the stored MatchPreferences choice. Tapping a row stores
 * its value and redraws, so the selection moves.
 */
package app.video.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blongho.country_data.World;
import com.welbero.android.R;
import com.welbero.android.activity.CameraActivity;
import com.welbero.android.auth.SocketProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.video.chat.session.MatchPreferences;

/** The filter dialog's list: regions (everyone, or one country) or genders; a tap picks the row. */
public class MatchFilterAdapter extends BaseAdapter {
    /**
     * Gender rows appear in this order: any, male, female.
     */
    private static final String[] GENDERS = {SocketProtocol.GENDER_ANY, SocketProtocol.GENDER_MALE, SocketProtocol.GENDER_FEMALE};
    private final Context context;
    private final List<String> regions = new ArrayList<>();
    private boolean showRegions = true;

    public MatchFilterAdapter(Context context, CameraActivity owner) {
        this.context = context;
        // Global is added first, so position 0 in region mode is always the everyone row.
        regions.add(SocketProtocol.REGION_GLOBAL);
        for (String code : Locale.getISOCountries()) {
            regions.add(code);
        }
    }

    /**
     * Switches the mode and redraws; positions then index the other list.
     */
    public void showRegions(boolean regions) {
        showRegions = regions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return showRegions ? regions.size() : GENDERS.length;
    }

    @Override
    public String getItem(int position) {
        return showRegions ? regions.get(position) : GENDERS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_match_filter, parent, false);
        }
        String value = getItem(position);
        MatchPreferences preferences = MatchPreferences.getInstance();
        TextView text = view.findViewById(R.id.textViewFilterItem);
        ImageView image = view.findViewById(R.id.imageViewFilterItem);
        image.setVisibility(showRegions ? View.VISIBLE : View.GONE);
        if (showRegions) {
            image.setImageResource(World.getFlagOf(value));
            // Country names come from Locale in the device's default language, not from the flag
            // library.
            text.setText(value.equals(SocketProtocol.REGION_GLOBAL) ? context.getString(R.string.match_filter_everyone)
                    : new Locale("", value).getDisplayCountry());
        } else {
            // Any value other than male or female, including GENDER_ANY, is shown as everyone.
            text.setText(context.getString(value.equals(SocketProtocol.GENDER_MALE) ? R.string.match_filter_male
                    : value.equals(SocketProtocol.GENDER_FEMALE) ? R.string.match_filter_female : R.string.match_filter_everyone));
        }
        // Compares the row's value with the preference of the current mode. For example, a stored
        // region equal to a country code marks only that country's row.
        view.setSelected(value.equals(showRegions ? preferences.getRegionPreference() : preferences.getGenderPreference()));
        // The listener captures this row's value at bind time; a recycled view gets a new listener
        // on its next bind.
        view.setOnClickListener(v -> {
            if (showRegions) {
                preferences.setRegionPreference(value);
            } else {
                preferences.setGenderPreference(value);
            }
            notifyDataSetChanged();
        });
        return view;
    }
}
