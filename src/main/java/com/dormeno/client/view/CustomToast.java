/*
 * Wraps a platform Toast around an inflated custom layout holding a text view and a progress bar.
 * Each factory call builds a new Toast: makeText sets the text and duration, and the gravity
 * overloads then reposition it. makeProgressText also shows the progress bar. Nothing appears
 * until show() is called.
 */
package com.dormeno.client.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.client.R;

public class CustomToast {

    private TextView textView;
    private ProgressBar progressBar;
    private Toast toast;

    private CustomToast(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
        // setAlpha takes 0 to 255, so 190 leaves the background about 75% opaque.
        view.getBackground().setAlpha(190);
        textView = (TextView) view.findViewById(R.id.toastShow);
        progressBar = (ProgressBar) view.findViewById(R.id.toastProgressBar);
        toast = new Toast(context);
        // The default placement is vertically centred with no offset; the gravity overloads
        // replace it.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(view);
    }

    public static CustomToast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }

    public static CustomToast makeText(Context context, String text, int duration) {
        CustomToast toast = new CustomToast(context);
        toast.textView.setText(text);
        toast.toast.setDuration(duration);
        return toast;
    }

    public static CustomToast makeText(Context context, int resId, int duration, int gravity,
            int yOffset, int xOffset) {
        return makeText(context, context.getString(resId), duration, gravity, yOffset, xOffset);
    }

    public static CustomToast makeText(Context context, String text, int duration, int gravity,
            int yOffset, int xOffset) {
        CustomToast toast = makeText(context, text, duration);
        // These overloads take yOffset before xOffset, while Toast.setGravity takes x first, so
        // the two values are swapped into place here.
        toast.toast.setGravity(gravity, xOffset, yOffset);
        return toast;
    }

    public static CustomToast makeProgressText(Context context, int resId, int duration) {
        return makeProgressText(context, context.getString(resId), duration);
    }

    public static CustomToast makeProgressText(Context context, String text, int duration) {
        CustomToast toast = makeText(context, text, duration);
        // Only makeProgressText changes the progress bar's visibility; makeText leaves it as the
        // layout inflates it.
        toast.progressBar.setVisibility(View.VISIBLE);
        return toast;
    }

    public static CustomToast makeProgressText(Context context, int resId, int duration,
            int gravity, int yOffset, int xOffset) {
        return makeProgressText(context, context.getString(resId), duration, gravity, yOffset,
                xOffset);
    }

    public static CustomToast makeProgressText(Context context, String text, int duration,
            int gravity, int yOffset, int xOffset) {
        CustomToast toast = makeProgressText(context, text, duration);
        toast.toast.setGravity(gravity, xOffset, yOffset);
        return toast;
    }

    public void show() {
        toast.show();
    }

}
