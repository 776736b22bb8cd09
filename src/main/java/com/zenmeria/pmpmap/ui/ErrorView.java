/*
 * An error panel that picks its icon, title and description from an int error type, with a retry
 * button that calls a registered listener. setErrorType maps the codes 1 to 5 onto drawable and
 * string resources. The code constants are private, so callers pass the raw ints. All four
 * constructors inflate the same layout and wire the button.
 */
package com.zenmeria.pmpmap.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;

public class ErrorView extends RelativeLayout {

    /**
     * The codes that setErrorType recognises; any other value, including the starting value 0,
     * takes the default branch.
     */
    private static final int ERROR_TYPE_NETWORK_CONNECTION   = 1;
    private static final int ERROR_TYPE_LOCATION_SERVICE     = 2;
    private static final int ERROR_TYPE_PATH_NOT_FOUND       = 3;
    private static final int ERROR_TYPE_NO_GPS               = 4;
    private static final int ERROR_TYPE_BLT_ERROR            = 5;

    private ImageView iconView;
    private TextView titleText;
    private TextView descText;
    private Button retryButton;

    /**
     * The callback is read at click time, so a listener set or replaced after construction takes
     * effect. With no listener set, a retry click does nothing.
     */
    private RetryListener retryCallback;
    
    private int errorType = 0;

    public ErrorView(Context context) {
        super(context);
        initViews();
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }
    
    private void initViews() {
        // The static View.inflate with this as the root attaches the layout's views to this view,
        // which is what lets the findViewById calls below find them.
        inflate(getContext(), R.layout.pmp_error_view, this);
        this.iconView = findViewById(R.id.iv_icon);
        this.titleText = findViewById(R.id.tv_title);
        this.descText = findViewById(R.id.tv_desc);
        this.retryButton = findViewById(R.id.btn_retry);
        this.retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryCallback != null)
                    retryCallback.onRetry();
            }
        });
    }

	public int getErrorType() {
		return errorType;
	}
    

    public RetryListener getRetryCallback() {
		return retryCallback;
	}

	/**
	 * Stores the type, then fills the three views from the switch. All listed codes use the same
	 * no-signal icon, and code 5 takes the network-connection title with the preview message as
	 * its description. For an unlisted type, the three ids keep their start value of -1 when they
	 * are passed to the views.
	 */
	public void setErrorType(int type) {
    	errorType = type;
		int icon = -1;
        int title = -1;
        int desc = -1;
        switch (type) {
            case ERROR_TYPE_NETWORK_CONNECTION :
                icon = R.drawable.icon_no_signal;
                title = R.string.PMPMAP_ERROR_NETWORK_CONNECTION_TITLE;
                desc = R.string.PMPMAP_ERROR_NETWORK_CONNECTION_DESC;
                break;
            case ERROR_TYPE_LOCATION_SERVICE:
                icon = R.drawable.icon_no_signal;
                title = R.string.PMPMAP_ERROR_LOCATION_SERVICE_DISABLED_TITLE;
                desc = R.string.PMPMAP_ERROR_LOCATION_SERVICE_DISABLED_DESC;
                break;
            case ERROR_TYPE_PATH_NOT_FOUND:
                icon = R.drawable.icon_no_signal;
                title = R.string.PMPMAP_ERROR_PATH_NOT_FOUND_TITLE;
                desc = R.string.PMPMAP_ERROR_PATH_NOT_FOUND_DESC;
                break;
            case ERROR_TYPE_NO_GPS:
                icon = R.drawable.icon_no_signal;
                title = R.string.PMPMAP_ERROR_NO_GPS_SIGNAL_TITLE;
                desc = R.string.PMPMAP_ERROR_NO_GPS_SIGNAL_DESC;
                break;
            case ERROR_TYPE_BLT_ERROR:
                icon = R.drawable.icon_no_signal;
            	title = R.string.PMPMAP_ERROR_NETWORK_CONNECTION_TITLE;
                desc = R.string.PMPMAP_NAV_PREVIEW_BLT_MSG;
                break;
            default:
                break;
        }
        this.iconView.setImageResource(icon);
        this.titleText.setText(title);
        this.descText.setText(desc);
    }

    public void setRetryCallback(RetryListener listener) {
        this.retryCallback = listener;
    }

    /**
     * Called from the retry button's click handler, on the thread that delivers that view's
     * clicks.
     */
    public interface RetryListener {
        void onRetry();
    }
}
