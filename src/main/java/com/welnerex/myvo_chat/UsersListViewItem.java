/*
 * Immutable display data for one user row: icon, title, description and avatar file path.
 */
package com.welnerex.myvo_chat;

import android.graphics.drawable.Drawable;

public class UsersListViewItem {
    public final Drawable icon;
    public final String title;
    public final String description;
    public final String user_avatar_path;

    public UsersListViewItem(Drawable icon, String title, String description, String user_avatar_path) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.user_avatar_path = user_avatar_path;
    }
}
