/*
 * Shows a full-screen overlay, made of a background image and a horizontal progress bar, on top of
 * an activity's root view while the ad SDK starts. The overlay goes away when a fixed timer runs
 * out or when the SDK reports whether a start interstitial is ready. One shared instance holds the
 * overlay views, the timer and the isShowing and isHiding flags, so the hide calls do nothing
 * until showLoading has built an overlay. hideLoading fills the bar to its maximum, may show the
 * interstitial, and then fades the overlay. clearAll detaches the overlay and resets the flags.
 * getScreenSizeInInches sets the static WIDTH and HEIGHT and the scale that bitmap scaling, bar
 * placement and dipToPixels rely on.
 */
package com.almefen.changer.Helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.almefen.changer.R;

public class LoadingManager {

    /**
     * Screen size in pixels, set by getScreenSizeInInches and read when the background bitmap is
     * scaled and the bar is placed; both stay 0 until an overlay is first built.
     */
    public static float WIDTH,HEIGHT;


    /**
     * The constructor is private, so the shared instance from getInstance is the only one; it
     * starts with every flag false.
     */
    private LoadingManager() {
        isHiding = false;
        isShowing = false;
        isShowLoadingAfterCMSRestartEnabled = false;
    }

    /**
     * Tag set on the overlay so clearAll can check that the overlay is still attached before
     * removing it.
     */
    private final String TAG = "loading_manager_tag";
    private static LoadingManager mLoadingManagerInstance;
    private Activity activity;
    private RelativeLayout loadingContainerR;
    private ProgressBar progressBar;
    private int pStatus = 0;
    /**
     * Bar maximum and timer length are in milliseconds. 7000 / 20 gives about 350 ticks before the
     * timer hides the overlay by itself.
     */
    private int loadingDuration = 7000;
    private int loadingTick = 20;
    private CountDownTimer loadingTimer;
    private ImageView loadingBackGroundPreview;
    private ViewGroup activityRootView;
    private boolean isHiding = false;
    private boolean isShowing = false;
    /**
     * Set again by each cmsStarted call; when it is false, that call shows nothing.
     */
    private boolean isShowLoadingAfterCMSRestartEnabled = false;
    private String cmsStartInterstitialActionID;

    /**
     * Multiplies every dipToPixels result; it is derived from the diagonal computed in
     * getScreenSizeInInches.
     */
    private float scale;
    private double inches;

    public static LoadingManager getInstance() {
        if (mLoadingManagerInstance == null) {
            mLoadingManagerInstance = new LoadingManager();
        }
        return mLoadingManagerInstance;
    }

    /**
     * Kept so that clearAll can recycle the background bitmap once the overlay is gone.
     */
    private Bitmap bmp;

    public void cmsStarted(Activity activity, String cmsStartInterstitialActionID, boolean isShowLoadingAfterCMSRestartEnabled) {
        this.isShowLoadingAfterCMSRestartEnabled = isShowLoadingAfterCMSRestartEnabled;
        if (this.isShowLoadingAfterCMSRestartEnabled) {

            showLoading(activity, cmsStartInterstitialActionID);
        }
    }

    /**
     * Shows the overlay without checking the flag that cmsStarted depends on.
     */
    public void onCreate(Activity activity, String cmsStartInterstitialActionID) {
        showLoading(activity, cmsStartInterstitialActionID);
    }

    private void showLoading(final Activity activity, String cmsStartInterstitialActionID) {
        this.activity = activity;
        this.cmsStartInterstitialActionID = cmsStartInterstitialActionID;

        // Only one overlay is built at a time. Without network nothing is built and loadingHidden
        // is reported at once. With network but an overlay already showing, the call does nothing.
        if (CMSHelperFunctions.isNetworkAvailable(activity) && !isShowing) {
            isShowing = true;
            // Must run before dipToPixels below, which multiplies by the scale set here, and
            // before the bitmap scaling, which reads WIDTH and HEIGHT.
            getScreenSizeInInches(activity);

            loadingContainerR = new RelativeLayout(activity);
            loadingContainerR.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // setOnClickListener makes a view clickable even when the listener is null, so the
            // overlay consumes taps instead of passing them to the screen beneath.
            loadingContainerR.setOnClickListener(null);
            loadingContainerR.setOnTouchListener(null);
            loadingContainerR.setTag(TAG);

            //
            // LOADING BACKGROUND
            //

            loadingBackGroundPreview = new ImageView(activity);
            loadingBackGroundPreview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingBackGroundPreview.setScaleType(ImageView.ScaleType.FIT_XY);
            loadingBackGroundPreview.setOnClickListener(null);
            loadingBackGroundPreview.setOnTouchListener(null);

            //
            // PROGRESS BAR
            //

            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            final int marginBottomInPixels = dipToPixels(activity, 30);
            params.setMargins(0, 0, 0, marginBottomInPixels);
            progressBar.setLayoutParams(params);
            int paddingLeft = dipToPixels(activity, 20);
            int paddingRight = dipToPixels(activity, 20);
            progressBar.setPadding(paddingLeft, 0, paddingRight, 0);
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.loading_style_horizontal));
            progressBar.setOnClickListener(null);
            progressBar.setOnTouchListener(null);

            loadingContainerR.addView(loadingBackGroundPreview);
            loadingContainerR.addView(progressBar);
            // The overlay is added to the first child of the content frame as its last child, so
            // it is drawn above the existing views.
            activityRootView = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
            activityRootView.addView(loadingContainerR);

            // Position the bar once it has been measured
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    // getHeight is 0 before layout, hence the post. Y counts from the screen
                    // height: on a 1920-pixel screen with a 40-pixel bar, density 1 and scale 1,
                    // the bar sits at 1920 - 40 - 30 = 1850.
                    progressBar.setY(HEIGHT - progressBar.getHeight() - marginBottomInPixels);
                }
            });

            CMSMain.loadingStarted();

            if (loadingBackGroundPreview != null) {
                // Prefers the loading_splash drawable, then android_v, and otherwise falls back to
                // a black background.
                if (activity != null && activity.getResources().getIdentifier("loading_splash","drawable", activity.getPackageName()) != 0) {
                    loadResourceToImageView("loading_splash");
                } else if (activity != null && activity.getResources().getIdentifier("android_v","drawable", activity.getPackageName()) != 0) {
                    loadResourceToImageView("android_v");
                } else {
                    loadingBackGroundPreview.setBackgroundColor(Color.parseColor("#000000"));
                }
            }

            startAnimationOfProgress();
        } else if (!CMSHelperFunctions.isNetworkAvailable(activity)) {
            CMSMain.loadingHidden();
        }
    }

    private void loadResourceToImageView(String resImg) {
        bmp = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(resImg, "drawable", activity.getPackageName()));

        if (bmp != null) {
            float scaleX = WIDTH / (float) bmp.getWidth();
            float scaleY = HEIGHT / (float) bmp.getHeight();
            // The larger ratio makes the bitmap cover the whole screen. For example, a 540x1280
            // image on a 1080x1920 screen gives scaleX 2.0 and scaleY 1.5, so the image becomes
            // 1080x2560.
            float scaleXY = Math.max(scaleX, scaleY);

            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scaleXY), (int) (bmp.getHeight() * scaleXY), true);

            loadingBackGroundPreview.setImageBitmap(bmp);
        } else {
            loadingBackGroundPreview.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    private void startAnimationOfProgress() {
        if (progressBar != null && loadingContainerR != null) {
            // Progress is counted in milliseconds, so the maximum equals the duration.
            progressBar.setMax(loadingDuration);

            pStatus = 0;

            loadingTimer = new CountDownTimer(loadingDuration, loadingTick) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Adds the nominal tick rather than the real elapsed time, so the bar can stop
                    // short of full; hideLoading animates the rest of the way.
                    pStatus = pStatus + loadingTick;

                    if (pStatus <= loadingDuration) {
                        if (progressBar != null) {
                            progressBar.setProgress(pStatus);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // The timer ran out before any ad callback arrived, so the overlay closes
                    // without an interstitial.
                    if (!isHiding) {
                        hideLoading(false);
                    }
                }
            }.start();
        }
    }

    /**
     * Called when a start interstitial is ready; the overlay closes and the interstitial is shown.
     */
    public void startInterstitialAvaiableForActionID() {
        hideLoading(true);

    }

    public void startInterstitialUnavaiableForActionID() {
        hideLoading(false);
    }

    private void hideLoading(final boolean isInterstitialLoaded) {
        // isHiding makes the hide run only once even if the timer and a CMS callback both arrive;
        // clearAll clears it again, and isShowing keeps a callback after that from hiding anew.
        if (!isHiding && isShowing) {
            isHiding = true;

            // Cancelling the timer keeps its onFinish from calling hideLoading a second time.
            if (loadingTimer != null) {
                loadingTimer.cancel();
            }

            if (progressBar != null) {
                int curr = progressBar.getProgress();

                // Fills the bar from its current value to full in 300 ms, for example from 4000 to
                // 7000.
                final ValueAnimator animator = ValueAnimator.ofInt(curr, progressBar.getMax());
                animator.setDuration(300);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listeners are removed first so that this end handler runs only once.
                        animator.removeAllListeners();
                        if (isInterstitialLoaded) {
                            CMSMain.showStartInterstitialForActionID(activity, cmsStartInterstitialActionID);

                            // The overlay stays for another 500 ms after the interstitial is
                            // requested, and then it fades.
                            new CountDownTimer(500, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    animateLoadingContainer();
                                }
                            }.start();
                        } else {
                            animateLoadingContainer();
                        }

                        // Reported as soon as the fill ends, before the fade or the 500 ms delay
                        // has finished.
                        CMSMain.loadingHidden();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animProgress = (Integer) animation.getAnimatedValue();
                        progressBar.setProgress(animProgress);
                    }
                });
                animator.start();

            } else {
                // With no bar there is nothing to fill, so the overlay fades at once.
                animateLoadingContainer();
            }
        }
    }

    private void animateLoadingContainer() {
        if (loadingContainerR != null) {
            // Fades the overlay to transparent over 300 ms; clearAll runs whether the fade ends or
            // is cancelled.
            loadingContainerR.animate().alpha(0f).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view's animator keeps its listener for later animations, so the listener
                    // is cleared here.
                    loadingContainerR.animate().setListener(null);
                    clearAll();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    clearAll();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    private void clearAll() {
        loadingContainerR.setOnClickListener(null);
        loadingContainerR.setOnTouchListener(null);
        loadingContainerR.setVisibility(View.GONE);
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
        // The root view is looked up again only if it was never stored.
        if (activityRootView == null) {
            activityRootView = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        }

        // Removes the overlay only while a view carrying the tag is still inside the root.
        if (activity != null && activityRootView != null && activityRootView.findViewWithTag(TAG) != null) {
            activityRootView.removeView(loadingContainerR);
        }

        // Resetting both flags lets the next showLoading build a new overlay.
        isHiding = false;
        isShowing = false;
    }

    /**
     * inches is the pixel diagonal divided by the dpi. A 1080x1920 screen at 480 dpi has a
     * diagonal of about 2203 pixels, or 4.6 inches, so scale is 1. A 1600x2560 screen at 320 dpi
     * measures about 9.4 inches, so scale is density 2.0 times 2, which gives 4.
     */
    public void getScreenSizeInInches(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(dm);

        Display display = windowManager.getDefaultDisplay();

        WIDTH = display.getWidth();
        HEIGHT = display.getHeight();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        inches = Math.sqrt((metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels)) / metrics.densityDpi;

        scale = metrics.density;

        if (inches > 9) {
            scale *= 2;
        } else if (inches > 6) {
            scale *= 1.5;
        } else {
            scale = 1;
        }
    }

    private int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension already multiplies by the density, and scale multiplies again. So 20 dip
        // at density 3 gives 60 px with scale 1, while 30 dip in the 9.4-inch example gives 30 x 2
        // x 4 = 240 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics) * scale);
    }
}
