/*
 * Callback for a click and a long click on a view at a list position.
 */
package com.ralroro.thepariksitcentral.ChatFragment.Interface;

import android.view.View;

public interface ClickListener {
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
