package ru.yandex.afisha.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.List;

import ru.yandex.afisha.R;
import ru.yandex.afisha.data.MetroStation;

/**
 * Station names joined with ", ", each after a bullet in the colour of its line.
 */
public class MetroString {

    private static final String BULLET = "\u25CF ";

    private final List<MetroStation> stations;
    private final Context context;

    public MetroString(List<MetroStation> stations, Context context) {
        this.stations = stations;
        this.context = context;
    }

    public CharSequence getMetroString() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (stations == null) {
            return builder;
        }
        for (MetroStation station : stations) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            int start = builder.length();
            builder.append(BULLET);
            builder.setSpan(new ForegroundColorSpan(parseColor(station.getColor())), start, start + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(station.getName());
        }
        return builder;
    }

    /**
     * "#RRGGBB" or "RRGGBB"; anything else gives the description colour.
     */
    private int parseColor(String color) {
        if (color != null && color.matches("#?[0-9a-fA-F]{6}")) {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        }
        return context.getResources().getColor(R.color.text_description);
    }
}
