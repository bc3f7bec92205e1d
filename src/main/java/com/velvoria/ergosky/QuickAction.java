package com.velvoria.ergosky;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Quick-action popup: a PopupWindow anchored at a view, holding a vertical list of items (icon and
 * title). Clicking an item hands its position (order of addActionItem) and its action id to the
 * listener, then dismisses the popup. The views are built in code; the content view is the list
 * itself, one clickable child per item.
 */
public class QuickAction {

    private Context context;
    private PopupWindow popupWindow;
    private LinearLayout trackView;
    private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mItemClickListener;

    /**
     * Animation style asked by the callers. There are no animation resources, so it is only kept.
     */
    private int animStyle = 0;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public QuickAction(Context context) {
        this.context = context;

        trackView = new LinearLayout(context);
        trackView.setOrientation(LinearLayout.VERTICAL);

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(trackView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE303030")));
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        final int pos = actionItems.size();
        final int actionId = action.getActionId();
        actionItems.add(action);

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        int iconSize = (int) (32 * density);

        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.HORIZONTAL);
        itemView.setGravity(Gravity.CENTER_VERTICAL);
        itemView.setPadding(padding, padding, padding * 2, padding);

        if (action.getIcon() != null) {
            ImageView img = new ImageView(context);
            img.setImageDrawable(action.getIcon());
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            itemView.addView(img, new LinearLayout.LayoutParams(iconSize, iconSize));
        }

        TextView text = new TextView(context);
        text.setText(action.getTitle());
        text.setTextColor(Color.WHITE);
        text.setPadding(padding, 0, 0, 0);
        itemView.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        itemView.setClickable(true);
        itemView.setFocusable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }
                popupWindow.dismiss();
            }
        });

        trackView.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public ActionItem getActionItem(int index) {
        return actionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Shows the popup below the anchor, or where it fits when there is no room below.
     */
    public void show(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }
}
