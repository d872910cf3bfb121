/*
 * Shows a themed options menu for one effect or recording and forwards each chosen action to a
 * registered listener, along with the effect id given at construction. onCreate hides either the
 * Save row or the Rename and Delete rows, depending on the variant flag. It wires the row clicks
 * and, when remote config allows and an ad is available, fills a native ad block. Rename and
 * Delete open a full-screen CustomDialog with this object as its listener. The type of that dialog
 * is kept in customDialogTypeForStart, so that clickOnRight knows which listener method to call.
 */
package com.almefen.changer.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almefen.changer.Helpers.Constants;
import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.Helpers.ImageHelper;
import com.almefen.changer.Helpers.NativeAdTitleFormat;
import com.almefen.changer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the options menu and the callback target of the rename and delete confirmation
 * dialogs it opens.
 */
public class OptionDialog extends Dialog implements CustomDialog.CustomDialogInterface {

    TextView shareT, saveT, setAsRingtoneT, setAsNotificT, renameT, deleteT;
    FontsHelper fonts;
    boolean isForRecordingList;
    String effectTitle;
    LinearLayout shareContainerL, saveContainerL, setAsRingtoneContainerL, setAsNotificContainerL, renameContainerL, deleteContainerL;
    RelativeLayout dividerSaveR, dividerRenameR, dividerDeleteR, adContainer, dividerAd;

    Activity mActivity;

    /**
     * Holds 0 until Rename sets it to 1 or Delete sets it to 3. It keeps the last value set, and
     * clickOnRight reads it to route the confirmation.
     */
    int customDialogTypeForStart = 0;

    OptionDialogInterface mListener;

    /**
     * Passed unchanged to every listener callback, so the listener can tell which item the menu
     * was opened for.
     */
    int effectId;




    /**
     * isForRecordingList picks the variant. When true (recording list), Save is hidden and Rename
     * and Delete are shown. When false, Rename and Delete are hidden and Save stays.
     */
    public OptionDialog(Activity c, boolean isForRecordingList, int effectId) {
        super(c, R.style.Dialog);
        fonts = new FontsHelper(c);
        this.isForRecordingList = isForRecordingList;
        this.effectId = effectId;
        this.mActivity = c;
    }

    /**
     * The rename dialog is prefilled from this value when Rename is tapped, so it should be set
     * before that; if it is never set, null is passed.
     */
    public void setEffectTitle(String et){
        this.effectTitle = et;
    }

    /**
     * With no listener, the row taps and confirmations do nothing, although Rename and Delete
     * still open their dialogs.
     */
    public void setListener(OptionDialogInterface l){
        this.mListener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views in this content.
        setContentView(R.layout.dialog_options);

        shareT = (TextView) findViewById(R.id.shareT);
        saveT = (TextView) findViewById(R.id.saveT);
        setAsRingtoneT = (TextView) findViewById(R.id.setAsRingtoneT);
        setAsNotificT = (TextView) findViewById(R.id.setAsNotificT);
        renameT = (TextView) findViewById(R.id.renameT);
        deleteT = (TextView) findViewById(R.id.deleteT);

        shareT.setTypeface(fonts.font);
        saveT.setTypeface(fonts.font);
        setAsRingtoneT.setTypeface(fonts.font);
        setAsNotificT.setTypeface(fonts.font);
        renameT.setTypeface(fonts.font);
        deleteT.setTypeface(fonts.font);

        shareContainerL = (LinearLayout) findViewById(R.id.shareContainerL);
        saveContainerL = (LinearLayout) findViewById(R.id.saveContainerL);
        setAsRingtoneContainerL = (LinearLayout) findViewById(R.id.setAsRingtoneContainerL);
        setAsNotificContainerL = (LinearLayout) findViewById(R.id.setAsNotificContainerL);
        renameContainerL = (LinearLayout) findViewById(R.id.renameContainerL);
        deleteContainerL = (LinearLayout) findViewById(R.id.deleteContainerL);

        dividerSaveR = (RelativeLayout) findViewById(R.id.dividerSaveR);
        dividerRenameR = (RelativeLayout) findViewById(R.id.dividerRenameR);
        dividerDeleteR = (RelativeLayout) findViewById(R.id.dividerDeleteR);

        // Each row is hidden together with its divider, so no stray separator lines remain in
        // either variant.
        if(this.isForRecordingList){
            saveContainerL.setVisibility(View.GONE);
            dividerSaveR.setVisibility(View.GONE);
        } else {
            renameContainerL.setVisibility(View.GONE);
            deleteContainerL.setVisibility(View.GONE);
            dividerRenameR.setVisibility(View.GONE);
            dividerDeleteR.setVisibility(View.GONE);
        }

        // Each handler reads mListener at click time, so a listener set after show() still
        // receives taps. None of the row handlers dismisses this dialog.
        shareContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.clickOnShare(effectId);
                }
            }
        });

        saveContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.clickOnSave(effectId);
                }
            }
        });
        setAsRingtoneContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.clickAsRingtone(effectId);
                }
            }
        });
        setAsNotificContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.clickAsNotific(effectId);
                }
            }
        });
        renameContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type is recorded before the dialog opens, because CustomDialog later calls
                // clickOnRight, which uses it to choose clickRename with the typed name. The same
                // value is passed to CustomDialog as its type.
                customDialogTypeForStart = 1;
                final CustomDialog renameDialog = new CustomDialog(mActivity, 1);
                renameDialog.setEffectForRenameTitle(effectTitle);
                renameDialog.setListener(OptionDialog.this);
                renameDialog.show();
                // The window is resized and given flags only after show(), because the window
                // layout applies once the dialog is attached. MATCH_PARENT both ways makes the
                // dialog fill the screen.
                renameDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                renameDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
        deleteContainerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 3 makes clickOnRight call clickDelete.
                customDialogTypeForStart = 3;
                final CustomDialog dialog = new CustomDialog(mActivity, 3);
                dialog.setListener(OptionDialog.this);
                dialog.show();
                // Sized and flagged after show(), the same way as the rename dialog.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        dividerAd = (RelativeLayout) findViewById(R.id.dividerAd);
        // The ad block appears only when config "nativeDialog" equals "YES" exactly, which is
        // case-sensitive, and CMSMain returns an ad. The null check avoids calling equals on a
        // missing value. In every other case the container and its divider are hidden.
        if(Constants.getInstance().getValue("nativeDialog") != null && Constants.getInstance().getValue("nativeDialog").equals("YES")) {
            CMSAd mCMSAd = CMSMain.getNativeAdForActionID(mActivity, mActivity.getString(R.string.cms_native));

            if(mCMSAd != null) {
                adContainer.setVisibility(View.VISIBLE);
                dividerAd.setVisibility(View.VISIBLE);
                adIconI = (ImageView) findViewById(R.id.adIconI);
                adTitleT = (AutoResizeTextView) findViewById(R.id.adTitleT);
                adButton = (AutoResizeTextView) findViewById(R.id.adButton);

                adTitleT.setText(NativeAdTitleFormat.formatTitleText(mCMSAd.getName()));
                adButton.setText(mCMSAd.getCallToAction());
                // Config colours are stored as hex digits without '#', so "FF0000" becomes
                // "#FF0000". Color.parseColor throws IllegalArgumentException on a value it cannot
                // parse.
                adContainer.setBackgroundColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeDialogBgdColor")));
                adTitleT.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeDialogTitleColor")));

                //setup CTA
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                // setCornerRadii takes eight values, an x and y radius for each corner, so
                // repeating the 5dp value rounds all four corners equally.
                if(Constants.getInstance().getValue("nativeDialogCtaRadius").equalsIgnoreCase("YES")) {
                    float radii = ImageHelper.convertDpToPixel(5, mActivity);
                    shape.setCornerRadii(new float[]{radii, radii, radii, radii, radii, radii, radii, radii});
                }
                shape.setColor(Color.parseColor("#"+Constants.getInstance().getValue("nativeDialogCtaBgdColor")));
                if(Constants.getInstance().getValue("nativeDialogCtaStroke").equalsIgnoreCase("YES")) {
                    // The 3dp width is converted to pixels and truncated to an int, as setStroke
                    // requires.
                    int stroke = (int) ImageHelper.convertDpToPixel(3, mActivity);
                    shape.setStroke(stroke, Color.parseColor("#"+Constants.getInstance().getValue("nativeDialogCtaStrokeColor")));
                }

                adButton.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeDialogCtaTextColor")));
                adButton.setBackgroundDrawable(shape);


                // Universal Image Loader fetches the icon in the background and sets it on the
                // view when it arrives.
                ImageLoader.getInstance().displayImage(mCMSAd.iconLink(), adIconI);

                /** MUST INCLUDE CHOICE */
                View mustView = mCMSAd.mustIncludeView(mActivity);
                // Only ads that supply such a view get one added to the choice container.
                if(mustView != null){
                    RelativeLayout addChoiceR = (RelativeLayout) findViewById(R.id.addChoiceR);
                    addChoiceR.addView(mustView);
                }

                /** CREATE VIEWS HERE FOR INTERACTION */
                List<View> mViews = new ArrayList<View>();
                mViews.add(adTitleT);
                mViews.add(adButton);
                mViews.add(adIconI);

                /** REGISTER FOR INTERACTION FOR PARENT CONTAINER, MUST BE THE SAME CONTAINER WHERE NATIVE
                 * AD LAYOUT IS PUT IN ACTIVITY LAYOUT */
                mCMSAd.registerViewForInteraction(mActivity, adContainer, mViews);

                // Reported only after the ad has been filled and registered; the other branches
                // never report it.
                CMSMain.nativeAdUsed(mActivity, mCMSAd.getAdID());
            } else {
                adContainer.setVisibility(View.GONE);
                dividerAd.setVisibility(View.GONE);

            }
        } else {
            adContainer.setVisibility(View.GONE);
            dividerAd.setVisibility(View.GONE);

        }



    }
    /**
     * These are assigned only when an ad is shown, and stay null otherwise.
     */
    AutoResizeTextView adTitleT, adButton;
    ImageView adIconI;

    @Override
    public void clickOnLeft() {
        dismiss();
    }

    @Override
    public void clickOnRight(String nameT) {
        // Routes by the type recorded when the confirmation dialog was opened: 3 calls clickDelete
        // and ignores nameT, 1 calls clickRename with nameT, and any other value does nothing.
        // This menu is not dismissed here.
        if(customDialogTypeForStart == 3){
            if(mListener != null){
                mListener.clickDelete(effectId);
            }
        } else if (customDialogTypeForStart == 1) {
            if(mListener != null){
                mListener.clickRename(effectId, nameT);
            }
        }
    }

    /**
     * Every callback receives the effect id from the constructor; only clickRename also gets the
     * new name from the rename dialog.
     */
    public interface OptionDialogInterface{
        void clickOnShare(int eId);
        void clickOnSave(int eId);
        void clickAsRingtone(int eId);
        void clickAsNotific(int eId);
        void clickRename(int eId, String newTitle);
        void clickDelete(int eId);
    }
}
