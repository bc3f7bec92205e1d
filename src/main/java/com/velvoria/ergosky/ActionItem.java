package com.velvoria.ergosky;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: an id given by the caller, a title and an icon.
 */
public class ActionItem {

    private int actionId = -1;
    private String title;
    private Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
