/*
 * A FrameLayout that inflates the navigation bar layout, keeps references to its child views, and
 * offers setters that callers use to push instruction text, distance, icon and background colour.
 * Taps on the close, end-navigation and proximity-banner controls are forwarded to whichever
 * listener was registered, and do nothing when none is set. updateNavigation posts its work to the
 * view's message queue, so it can be called from a background thread. The other setters touch
 * views directly and so belong on the UI thread. The POI given to setPoi only decides the text
 * colour chosen in updateNavigation.
 */
package com.zenmeria.pmpmap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;
import com.pmp.mapsdk.cms.model.Pois;
import com.pmp.mapsdk.external.PMPMapSDK;

/**
 * Displays the current navigation state to the user.
 */


public class NavTopView extends FrameLayout {

    private View rootView;
    private RelativeLayout navHolder;
    /**
     * Proximity message banner shown over the nav bar.
     */
    private RelativeLayout proximityBanner;
    private LinearLayout topBar;
    
    private ImageView navIcon;
    private TextView navDistance;
    private TextView instructionText;
    private TextView destNameText;
    private Button offNavButton;
    private TextView distanceText;
    private CloseNavigationListener closeNavigationListener;
    private ProximityClickListener proximityClickListener;
    private Pois poi;

    public interface ProximityClickListener {
        void onProximityClick();
        void onCloseClick();
    }

    public interface CloseNavigationListener {
        void onCloseNavigation();
    }

    public NavTopView(Context context) {
        super(context);
        initViews();
    }

    public NavTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NavTopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Runs from every constructor. inflate is given this view as its root, so the layout's views
     * become children of this view and rootView refers to this view itself. The nav holder starts
     * with the SDK theme colour, which resetNavBackground later restores.
     */
    private void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.pmp_nav_top_view, this);
        navHolder = (RelativeLayout) rootView.findViewById(R.id.rl_nav_holder);
        navHolder.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
        proximityBanner = (RelativeLayout) rootView.findViewById(R.id.rl_proximity_msg);
        topBar = (LinearLayout) rootView.findViewById(R.id.rl_nav_top_bar);
        navIcon= (ImageView) rootView.findViewById(R.id.iv_nav_icon);
        navDistance=(TextView) rootView.findViewById(R.id.tv_nav_distance);
        instructionText=(TextView) rootView.findViewById(R.id.tv_instruction);
        destNameText=(TextView) rootView.findViewById(R.id.tv_dest_name);
        offNavButton=(Button) rootView.findViewById(R.id.btn_off_nav);
        distanceText=(TextView) rootView.findViewById(R.id.tv_distance);
        // The proximity close button is only needed for its click listener, so it is kept as a
        // local rather than a field.
        Button closeProximityButton = (Button) rootView.findViewById(R.id.btn_close);


        closeProximityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (proximityClickListener != null) {
                    proximityClickListener.onCloseClick();
                }
            }
        });

        offNavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeNavigationListener != null) {
                    closeNavigationListener.onCloseNavigation();
                }
            }
        });

        proximityBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (proximityClickListener != null) {
                    proximityClickListener.onProximityClick();
                }
            }
        });
        // Consume all touches so they do not reach views underneath
        rootView.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		      return true;
	}});
    }

    /**
     * Gives the same result as tapping the end-navigation button, so code can end navigation
     * without a tap.
     */
    public void closeNavigation() {
        if (closeNavigationListener != null) {
        	closeNavigationListener.onCloseNavigation();
        }
    }

    /**
     * Updates the navigation bar.
     * @param iconName name of the asset icon, without the ".png" extension
     * @param meters distance in meters; the distance label is hidden when it is 0
     */
    public void updateNavigation(final int instuctionType, final String instructionMessage, final String nextTurnQuestion,
                                 final String iconName, final float angleClockwiseFromAhead, final float meters ){
        // The body runs later on the UI thread, which is why every parameter is final: the
        // Runnable captures them.
        post(new Runnable() {
            public void run() {
                // The distance label is hidden only when the value is exactly 0, but the formatted
                // text is still written so it is current when the label shows again.
                if(meters==0){
                    distanceText.setVisibility(GONE);}else{
                    distanceText.setVisibility(VISIBLE);
                }
                // %.0f rounds to whole metres before the value is put into the localized template,
                // e.g. 12.6 becomes "13".
                distanceText.setText(String.format(getResources().getString(R.string.PMPMAP_N_METER), String.format("%.0f", meters)));
                // With a non-empty question, two lines show: the instruction on top and the
                // question top-aligned below. Otherwise the instruction view is hidden and
                // cleared, and the message moves into the destination view, centred vertically.
                if(nextTurnQuestion!=null&&nextTurnQuestion.length()!=0){
                    instructionText.setVisibility(VISIBLE);
                    destNameText.setGravity(Gravity.TOP);
                    instructionText.setText(instructionMessage);
                    destNameText.setText(nextTurnQuestion);
                }else{
                    instructionText.setVisibility(GONE);
                    destNameText.setGravity(Gravity.CENTER_VERTICAL);
                    instructionText.setText("");
                    destNameText.setText(instructionMessage);
                }
                // The forward arrow is set first so it stays in place when the asset cannot be
                // opened or decoded, since that exception is swallowed.
                navIcon.setImageResource(R.drawable.icon_nav_forward);
                try{
                    Drawable draw = Drawable.createFromStream(getContext().getAssets()
                            .open(iconName + ".png"), null);
                    navIcon.setImageDrawable(draw);
                }catch(Exception e){

                }

                // Black text only when the type is 2 and a POI has been set; any other case resets
                // the text to white.
                if(instuctionType == 2 && poi!=null){
                    instructionText.setTextColor(Color.BLACK);
                    destNameText.setTextColor(Color.BLACK);
                }
                else{
                    instructionText.setTextColor(Color.WHITE);
                    destNameText.setTextColor(Color.WHITE);
                }


            }});


    }


    /**
     * Change navigation background color back to the theme color
     */
    public void resetNavBackground() {
        navHolder.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
    }

    public void showArrivedBackground() {
    	// The instruction text is cleared along with the colour change, so the arrived state shows
    	// only the destination line.
    	instructionText.setText("");
        navHolder.setBackgroundColor(getContext().getResources().getColor(R.color.new_nav_arrived_notcoverd_view_color));
    }

    public void setTransparentYellowBackground() {
        navHolder.setBackgroundColor(getContext().getResources().getColor(R.color.tansparent_yellow));
    }

    public void setBypassBackground() {
        navHolder.setBackgroundColor(getContext().getResources().getColor(R.color.nav_bypass_view_color));
    }

    public int getProximityBannerVisibility() {
        return proximityBanner.getVisibility();
    }

    public void setCloseNavigationListener(CloseNavigationListener listener) {
        this.closeNavigationListener = listener;
    }

    /**
     * The string is concatenated onto "", so a null argument shows the text "null" rather than an
     * empty label.
     */
    public void setDistance(String distance) {
        this.navDistance.setText(""+distance );
    }

    public void setIconImage(Bitmap bitmap) {
        this.navIcon.setImageBitmap(bitmap);
    }

    public void setPoi(Pois poi) {
        this.poi = poi;
    }

    /**
     * Expects a View visibility constant such as VISIBLE or GONE, which
     * getProximityBannerVisibility then reports back.
     */
    public void setProximityBannerVisibility(int visibility) {
        proximityBanner.setVisibility(visibility);
    }

    public void setProximityClickListener(ProximityClickListener listener) {
        this.proximityClickListener = listener;
    }
    

}
