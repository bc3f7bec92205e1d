// Stand-in replacement of the floating action menu library (not served here), written from the
// app's calls: a main button and one mini button per item of the menu resource named by the
// layout attribute app:options_menu. The main button opens a closed menu, otherwise it hands the
// click to the caller's listener; a mini button hands its MenuItem to the caller's listener.
package com.github.ag.floatingactionmenu;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class OptionsFabLayout extends LinearLayout {

    public interface OnMiniFabSelectedListener {
        void onMiniFabSelected(MenuItem fabItem);
    }

    private final Button mainFab;
    private final List<Button> miniFabs = new ArrayList<Button>();
    private boolean optionsMenuOpened = false;
    private View.OnClickListener mainFabOnClickListener;
    private OnMiniFabSelectedListener miniFabSelectedListener;

    public OptionsFabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.END);

        int menuRes = 0;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("options_menu".equals(attrs.getAttributeName(i))) {
                    menuRes = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }

        int margin = dp(4);
        if (menuRes != 0) {
            PopupMenu popupMenu = new PopupMenu(context, this);
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(menuRes, menu);
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                Button miniFab = new Button(context);
                miniFab.setId(item.getItemId());
                miniFab.setText(item.getTitle());
                miniFab.setContentDescription(item.getTitle());
                miniFab.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                miniFab.setCompoundDrawablePadding(dp(4));
                miniFab.setBackground(shape(0xFFFFFFFF));
                miniFab.setVisibility(GONE);
                miniFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (miniFabSelectedListener != null) {
                            miniFabSelectedListener.onMiniFabSelected(item);
                        }
                    }
                });
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, margin, margin, margin);
                addView(miniFab, params);
                miniFabs.add(miniFab);
            }
        }

        mainFab = new Button(context);
        mainFab.setText("+");
        mainFab.setTextSize(24);
        mainFab.setTextColor(0xFFFFFFFF);
        mainFab.setContentDescription("Options");
        mainFab.setBackground(shape(0xFF3F51B5));
        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!optionsMenuOpened) {
                    openOptionsMenu();
                } else if (mainFabOnClickListener != null) {
                    mainFabOnClickListener.onClick(v);
                }
            }
        });
        LayoutParams params = new LayoutParams(dp(56), dp(56));
        params.setMargins(margin, margin, margin, margin);
        addView(mainFab, params);
    }

    /**
     * Colour resource ids: the main button's first, then one per mini button in menu order.
     */
    public void setMiniFabsColors(int... colorResIds) {
        for (int i = 0; i < colorResIds.length; i++) {
            int color = ContextCompat.getColor(getContext(), colorResIds[i]);
            if (i == 0) {
                mainFab.setBackground(shape(color));
            } else if (i - 1 < miniFabs.size()) {
                miniFabs.get(i - 1).setBackground(shape(color));
            }
        }
    }

    public void setMainFabOnClickListener(View.OnClickListener listener) {
        mainFabOnClickListener = listener;
    }

    public void setMiniFabSelectedListener(OnMiniFabSelectedListener listener) {
        miniFabSelectedListener = listener;
    }

    public boolean isOptionsMenuOpened() {
        return optionsMenuOpened;
    }

    public void closeOptionsMenu() {
        optionsMenuOpened = false;
        for (Button miniFab : miniFabs) {
            miniFab.setVisibility(GONE);
        }
    }

    private void openOptionsMenu() {
        optionsMenuOpened = true;
        for (Button miniFab : miniFabs) {
            miniFab.setVisibility(VISIBLE);
        }
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(28));
        drawable.setColor(color);
        return drawable;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
