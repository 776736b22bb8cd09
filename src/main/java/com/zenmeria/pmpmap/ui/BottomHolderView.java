/*
 * A bottom panel that slides on and off the map according to a numeric stage, showing either POI
 * details or navigation info. It moves the floor control inset, the locate-me inset and two
 * buttons supplied from outside so that they stay clear of the panel. setBottomHolderStage does
 * the work: it notifies the listener, hides the panel for stage 0, and for any other stage picks
 * the visible inner holder, sets the insets, animates the buttons and posts a delayed slide-in.
 * mapConfig has to be injected before any stage change, because it is used without a null check.
 * The start-nav click and the POI-holder click pass the current poi to the listener.
 */
package com.zenmeria.pmpmap.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmapsdk.R;
import com.pmp.mapsdk.cms.model.Maps;
import com.pmp.mapsdk.cms.model.PoiCategories;
import com.pmp.mapsdk.cms.model.Pois;
import com.pmp.mapsdk.utils.PMPUtil;

public class BottomHolderView extends FrameLayout {

    PMPMapConfig mapConfig;
    
    private BottomHolderListener listener;
    private Button indoorButton;
    private Button googleMapLocateMeButton;

    /**
     * The inset given to the floor control and the locate-me button while the panel shows; it is
     * negated as the button offset, which setIndoorBtnAnimation treats as dp.
     */
    private final int collapsedInset = 80;
    /**
     * The length in ms of every slide in setBottomHolderStage, and also the delay before the
     * slide-in when the panel must first slide out.
     */
    private final int animationDuration = 300;

    private boolean overViewMode = false;
    private boolean indoorLocationDetected = false;
    private Pois poi;
    /**
     * The last value passed to setBottomHolderStage. 0 hides the panel, 2 and 3 show navHolder and
     * 4 shows poiHolder. 1, and any value not listed, shows the panel with no inner holder
     * visible.
     */
    private int stage;

    private View contentView;
    private RelativeLayout poiHolder;

    private TextView nameText;
    private TextView locationText;
    private Button startNavButton;

    private RelativeLayout navHolder;

    private TextView navTimeText;
    private TextView navDistanceText;
    private TextView destNameText;
    private ImageView iconView;
    private RelativeLayout bypassHolder;
    /**
     * The current translationY of both buttons in pixels. Each animation starts from this value,
     * so only setIndoorBtnAnimation should change it.
     */
    private float indoorBtnOffset = 0f;
    /**
     * Bound to the Looper of the thread that creates the view. Holds the delayed slide-in, which a
     * later stage change cancels.
     */
    private final Handler handler = new Handler();

    public BottomHolderView(Context context) {
        super(context);
        initViews();
    }

    public BottomHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BottomHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // With this as the root, inflate attaches the layout and returns the root itself, so
        // contentView is this view, and hiding or animating it moves the whole panel.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.pmp_bottom_holder_view, this);
        this.poiHolder = contentView.findViewById(R.id.rl_poi_holder);
        this.startNavButton = contentView.findViewById(R.id.btn_start_nav);
        this.nameText = contentView.findViewById(R.id.tv_name);
        this.locationText = contentView.findViewById(R.id.tv_location);
        // Both click handlers read the poi field at click time, so they pass the POI that setPOI
        // stored last, which is null if setPOI was never called.
        this.startNavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onStartNavClick(poi);
            }
        });
        this.poiHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPoiInfoClick(poi);
            }
        });
        this.navHolder = contentView.findViewById(R.id.rl_nav_holder);
        this.navTimeText = contentView.findViewById(R.id.tv_nav_time);
        this.navDistanceText = contentView.findViewById(R.id.tv_nav_distance);
        this.destNameText = contentView.findViewById(R.id.tv_dest_name);
        this.bypassHolder = contentView.findViewById(R.id.rl_bypass);
        this.iconView = contentView.findViewById(R.id.iv_icon);
    }

    /**
     * Converts value from dp to pixels with the display density, then animates both buttons
     * linearly over 300 ms from the stored offset to the new one. Example: value -80 at density 2
     * moves them from indoorBtnOffset to -160 px and stores -160.
     */
    private void setIndoorBtnAnimation(float value) {

        float fromValue = indoorBtnOffset;

        final float density = getResources().getDisplayMetrics().density;
        final float dpVal = value * density;

        ObjectAnimator anim = ObjectAnimator.ofFloat(indoorButton, "translationY", fromValue, dpVal);
        anim.setDuration(300);
        anim.setRepeatCount(0);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(googleMapLocateMeButton, "translationY", fromValue, dpVal);
        anim2.setDuration(300);
        anim2.setRepeatCount(0);
        anim2.setInterpolator(new LinearInterpolator());
        anim2.start();

        indoorBtnOffset = dpVal;

    }

    public void setBottomHolderStage(int s) {
        stage = s;
        // Cancels any slide-in still pending from an earlier call, so a quick change to stage 0 is
        // not followed by the old runnable making the panel visible again.
        handler.removeCallbacksAndMessages(null);
        if (listener != null) {
            listener.onStageChanged(stage);
        }
        // Stage 0 resets both insets and the button offset to 0. If the panel is visible, it
        // slides down by its own height and is set GONE when that animation ends.
        if (stage == 0) {
            if (contentView.getVisibility() == GONE) {
            	mapConfig.pmpSetFloorControlContentInset(0, 0, 0, 0);
                mapConfig.pmpSetLocateMeButtonContentInset(0, 0);
                setIndoorBtnAnimation(0);
            } else {
                mapConfig.pmpSetFloorControlContentInset(0, 0, 0, 0);
                mapConfig.pmpSetLocateMeButtonContentInset(0, 0);
                setIndoorBtnAnimation(0);

                Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1f);
                anim.setDuration(animationDuration);
                anim.setRepeatCount(0);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        contentView.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                contentView.startAnimation(anim);
            }

            return;
        } else {
            int animOffset = 0;
            Animation anim;
            // A panel that is already showing slides out first, unless the new stage is 3.
            // fillAfter keeps it off-screen until the slide-in replaces that animation, and
            // animOffset delays the slide-in by animationDuration so the two animations do not
            // overlap.
            if (!(contentView.getVisibility() == GONE || stage == 3)) {
            	anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1f);
                anim.setDuration(animationDuration);
                anim.setFillAfter(true);
                anim.setFillEnabled(true);
                anim.setRepeatCount(0);
                contentView.startAnimation(anim);
                animOffset = animationDuration;
            }
            // All three holders are hidden first, so at most one of navHolder and poiHolder ends
            // up visible; bypassHolder stays hidden in every stage.
            poiHolder.setVisibility(GONE);
            navHolder.setVisibility(GONE);
            bypassHolder.setVisibility(GONE);
            if (stage == 2 || stage == 3) {
            	navHolder.setVisibility(VISIBLE);
            } else if (stage == 4) {
            	poiHolder.setVisibility(VISIBLE);
            }

            
            float offset = 0;

            // Stage 1 with indoor location uses an inset of SearchOverView.holderHeight + 10 and
            // moves the buttons by -(holderHeight + 20) dp, so a holderHeight of 100 gives an
            // inset of 110 and an offset of -120. Without indoor location, and in every other
            // non-zero stage, the code uses collapsedInset and -collapsedInset.
            if (stage == 1) {
            	mapConfig.pmpSetFloorControlContentInset(0, isIndoorLocationDetected() ? SearchOverView.holderHeight + 10 : collapsedInset, 0, 0);
                offset = -collapsedInset;
                mapConfig.pmpSetLocateMeButtonContentInset(0, isIndoorLocationDetected() ? SearchOverView.holderHeight + 10 : collapsedInset);
                if (isIndoorLocationDetected())
                    offset = -SearchOverView.holderHeight - 20;
            } else {
            	mapConfig.pmpSetFloorControlContentInset(0, collapsedInset, 0, 0);
            	mapConfig.pmpSetLocateMeButtonContentInset(0, collapsedInset);
                offset = -collapsedInset;
            }

            setIndoorBtnAnimation(offset);

            // Runs after animOffset ms, either 0 or animationDuration. It makes the panel visible,
            // then slides it up from one panel height below into place and holds it there.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentView.setVisibility(VISIBLE);
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1f,
                            Animation.RELATIVE_TO_SELF, 0f);
                    anim.setDuration(animationDuration);
                    anim.setFillAfter(true);
                    anim.setFillEnabled(true);
                    anim.setRepeatCount(0);
                    contentView.startAnimation(anim);
                }
            }, animOffset);
        }
    }

    public boolean isIndoorLocationDetected() {
        return indoorLocationDetected;
    }

    public int getBottomHolderStage() {
        return stage;
    }

    public void setBottomHolderListener(BottomHolderListener listener) {
        this.listener = listener;
    }

    public void setDestinationIcon(String img) {
        PMPUtil.loadImage(iconView, img);
    }

    public void setDestinationName(String name) {
    	destNameText.setText(name);
    }


    public void setGoogleMapLocateMeButtonReference(Button button) {
    	this.googleMapLocateMeButton = button;
    }

    public void setIndoorButtonReference(Button button) {
    	this.indoorButton = button;
    }

    public void setIndoorLocationDetected(boolean indoorLocationDetected) {
    	this.indoorLocationDetected = indoorLocationDetected;
    }

    public void setNavDistance(String distance) {
    	navDistanceText.setText(distance);
    }

    public void setNavTime(String time) {
    	navTimeText.setText(time);
    }

    public void setOverViewModeEnable(boolean enable) {
    	overViewMode = enable;
    }
    
    public void setPMPMapConfigReference(PMPMapConfig c){
    	this.mapConfig = c;
    }

    /**
     * A null poi fails at poi.getName(). The icon and the location text are replaced only when a
     * category or a map is found, otherwise they keep the previous POI's values.
     */
    public void setPOI(Pois poi) {
    	this.poi = poi;
        PoiCategories category = PMPUtil.getPoiCategory(getContext(), poi);
        if (category != null) {
            PMPUtil.loadImage(iconView, category.getImage());
        }
        nameText.setText(PMPUtil.getLocalizedName(poi.getName()));
        Maps map = PMPUtil.getPoiMap(getContext(), poi);
        if (map != null) {
        	locationText.setText(map.getName());
        }
    }

    /**
     * onStageChanged fires at the start of setBottomHolderStage, before any inset or animation
     * change; the two click callbacks receive the stored poi.
     */
    public interface BottomHolderListener {
        void onStageChanged(int stage);

        void onStartNavClick(Pois poi);

        void onPoiInfoClick(Pois poi);
    }


}
