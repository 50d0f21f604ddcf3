package com.welnerex.myvo_chat;

import android.graphics.drawable.Drawable;

/**
 * Immutable row model for the search list. The adapter always passes a null description.
 */
public class SearchListViewItem {
    public final Drawable icon;    // the drawable for the ListView item ImageView - gender
    public final int user_id;
    public final String title;    // the name and age for the ListView item
    public final String description;

    public SearchListViewItem(Drawable icon, final int user_id, String title, String description) {
        this.user_id = user_id;
        this.icon = icon;
        this.title = title;
        this.description = description;
    }
}
