package io.dordavan.com.coloringbook.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import io.dordavan.com.coloringbook.R;

/**
 * The five shades of the selected brush's colour, one on each of its children.
 */
public class PaletteView extends LinearLayout {

    private static final int[] BRUSH_IDS = {R.id.brush_blue, R.id.brush_green, R.id.brush_grey,
            R.id.brush_red, R.id.brush_yellow, R.id.brush_brown, R.id.brush_purple};

    private static final String[] COLOR_NAMES = {"blue", "green", "gray", "red", "yellow", "brown", "purple"};

    // the id of each shade's view -> the id of its colour resource
    public final Map<Integer, Integer> colorIds = new HashMap<>();

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPalette(int brushId) {
        int brush = 0;
        while (BRUSH_IDS[brush] != brushId) {
            brush++;
        }
        for (int i = 0; i < getChildCount(); i++) {
            String name = COLOR_NAMES[brush] + "_tint_" + (i + 1);
            int colorId = getResources().getIdentifier(name, "color", getContext().getPackageName());
            getChildAt(i).setBackgroundResource(colorId);
            colorIds.put(getChildAt(i).getId(), colorId);
        }
    }
}
