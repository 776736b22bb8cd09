/*
 * Static Android helpers that load remote images into ImageViews through Picasso's shared instance
 * and cross-fade a new bitmap into a view. Others format timestamps in the Asia/Hong_Kong zone,
 * cache one SharedPreferences file named PMP, hide the soft keyboard and check connectivity. The
 * cached preferences are the only state the helpers share.
 */
package com.zenmeria.syvolor.corefoundation.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class PMPUtil {
    public static void setImageWithURL(ImageView imageView, String imageUrl) {
        setImageWithURL(imageView, imageUrl, false);
    }

    public static void setImageWithURL(ImageView imageView, String imageUrl,
                                       boolean generateGaussian) {
        if (imageView == null)
            return;

        if (!TextUtils.isEmpty(imageUrl)) {
            Uri uri = Uri.parse(imageUrl);
            // A URI without a host, such as a bare file name like img/a.png, is skipped, and the
            // view keeps whatever image it already shows.
            if (uri.getHost() != null) {
                Picasso.get().load(imageUrl).into(imageView);
            }
        }
    }

    /**
     * Fades the view out, swaps in the new bitmap when the fade-out ends, then fades it back in.
     * The swap waits for the end callback so the image change happens while the view is faded out.
     */
    public static void addFadeAnimation(final ImageView view,
                                        final Bitmap newImage) {
        if (view == null || newImage == null)
            return;

        final Context context = view.getContext();
        if (context == null)
            return;

        // Animations
        final Animation animOut = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_out);
        final Animation animIn = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_in);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            // Runs once the fade-out finishes, so the fade-in always starts from the new bitmap.
            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setImageBitmap(newImage);
                animIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {

                    }
                });
                view.startAnimation(animIn);
            }
        });
        view.startAnimation(animOut);
    }

    public static String getDate(long milliSeconds, String dateFormat) {
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        // The calendar and formatter share one zone, so the text shows local time in that zone
        // whatever the device zone is. The pattern is interpreted with the default locale.
        Calendar calendar = Calendar.getInstance(java.util.TimeZone
                .getTimeZone("Asia/Hong_Kong"));
        calendar.setTimeInMillis(milliSeconds);
        formatter.setTimeZone(calendar.getTimeZone());
        return formatter.format(calendar.getTime());
    }

    /**
     * Created on the first call and reused afterwards, so the context passed on later calls is
     * ignored once the field is set.
     */
    private static SharedPreferences preferences;

    public static SharedPreferences getSharedPreferences(Context context) {
        if (preferences == null)
            preferences = context.getSharedPreferences("PMP",
                    Context.MODE_PRIVATE);

        return preferences;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same empty and host checks and the same Picasso load as the two-argument
     * setImageWithURL.
     */
    public static void setImageWithURLForListView(ImageView imageView,
                                                  String imageUrl) {
        if (imageView == null)
            return;

        if (!TextUtils.isEmpty(imageUrl)) {
            Uri uri = Uri.parse(imageUrl);
            if (uri.getHost() != null) {
                Picasso.get().load(imageUrl).into(imageView);
            }
        }

    }
}
