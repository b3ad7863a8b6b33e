// Stand-in for the YouTube player library (com.pierfrancescosoffritti.androidyoutubeplayer) 10.x,
// which no registry serves (11.x and 12.x lack this API).
// The player's controls: here only the two custom action buttons.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface PlayerUiController {
    PlayerUiController showCustomAction1(boolean show);

    PlayerUiController showCustomAction2(boolean show);

    PlayerUiController setCustomAction1(Drawable icon, View.OnClickListener clickListener);

    PlayerUiController setCustomAction2(Drawable icon, View.OnClickListener clickListener);
}
