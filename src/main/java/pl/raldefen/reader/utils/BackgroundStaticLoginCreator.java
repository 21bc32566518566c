package pl.raldefen.reader.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.renrator.android.pdfviewer.R;

/**
 * Static background of the login-style screens, used where the background video is not shown.
 */
public class BackgroundStaticLoginCreator {

    /**
     * Puts the background on the root of the activity's layout, so it must be called after
     * setContentView. Without a layout it goes on the content frame.
     */
    public static void setBackground(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildCount() > 0 ? content.getChildAt(0) : content;
        root.setBackgroundResource(R.drawable.login_static_background);
    }
}
