/*
 * Shows a RecyclerView list that mixes effect rows with native ad rows, picking each row's view
 * type from the class of its entry in a list shared with the caller. Effect rows keep their
 * play/stop state in the EffectItem itself. Binding redraws that state, and the play button flips
 * it before telling the EffectClickInterface listener. Ad rows fetch a native ad from CMSMain each
 * time they are bound. When none is available, the entry is swapped for an EmptyItem on a later
 * message-loop pass, which rebinds that slot as a blank view.
 */
package com.almefen.changer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.Helpers.Constants;
import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.Helpers.ImageHelper;
import com.almefen.changer.Helpers.NativeAdTitleFormat;
import com.almefen.changer.R;
import com.almefen.changer.customComponents.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class EffectsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The constructor replaces this with the caller's own list reference, so the EmptyItem swaps
     * made by setEmptyItemAtPosition also change the caller's list.
     */
    private ArrayList<Object> data = new ArrayList<>();

    /**
     * May stay null; every click handler checks it before calling.
     */
    EffectClickInterface mListener;

    FontsHelper fonts;
    private Activity mActivity;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int ITEM  = 0;
    private final int AD    = 1;
    private final int EMPTY = 2;

    public EffectsRecyclerViewAdapter(Activity activity, ArrayList<Object> d)
    {
        data = d;
        mActivity = activity;
        fonts = new FontsHelper(activity);
    }

    private Context getActivity()
    {
        return mActivity;
    }

    public void setListener(EffectClickInterface listener)
    {
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Any entry that is neither an EffectItem nor a NativeAdItem becomes EMPTY, including
        // EmptyItem and any other object.
        return data.get(position) instanceof EffectItem ? ITEM : data.get(position) instanceof NativeAdItem ? AD : EMPTY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        // Establish the vh we will return and the inflater
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v;
        switch (viewType)
        {
            case ITEM:
                v = inflater.inflate(R.layout.item_effect, parent, false);
                viewHolder = new ViewItemHolder(v);
                break;

            case AD:
                v = inflater.inflate(R.layout.item_native_n, parent, false);
                viewHolder = new ViewAdHolder(v);
                break;

            default:
                // Empty rows get a bare RelativeLayout with no inflated layout, so they show
                // nothing.
                viewHolder = new EmptyHolder(new RelativeLayout(mActivity));
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
    {
        switch (viewHolder.getItemViewType())
        {
            case ITEM:
                final ViewItemHolder vh1 = (ViewItemHolder) viewHolder;

                // The font, image, title and icon are set on every bind because a recycled holder
                // still shows the previous row's values.
                if (vh1 != null && data.get(position) instanceof EffectItem)
                {
                    final EffectItem effect = (EffectItem) data.get(position);

                    // set font to title
                    vh1.titleT.setTypeface(fonts.font);

                    // Hiding the image when there is no resource stops a recycled holder from
                    // keeping another effect's picture.
                    if(effect.getResourceId()>0)
                    {
                        vh1.effectI.setImageResource(effect.getResourceId());
                        vh1.effectI.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        vh1.effectI.setVisibility(View.GONE);
                    }

                    // set name to title
                    vh1.titleT.setText(effect.getTitle());
                    // A TextView only runs marquee scrolling while selected, so this lets a long
                    // title scroll if its layout uses marquee ellipsizing.
                    vh1.titleT.setSelected(true);

                    // The icon comes from the stored playing flag, so a row scrolled back into
                    // view shows the state it was left in.
                    if(effect.isPlaying())
                        vh1.playR.setBackgroundResource(R.drawable.btn_stop);
                    else
                        vh1.playR.setBackgroundResource(R.drawable.btn_play);

                    // PLAY button
                    vh1.playR.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The position was captured when the row was bound, so it is checked
                            // against the current list size and entry type before use.
                            if(position < data.size() && getItem(position) instanceof EffectItem)
                            {
                                // Toggles the flag and icon together, then reports play with the
                                // effect's own position (not the adapter position) or reports
                                // stop.
                                if(!((EffectItem) getItem(position)).isPlaying())
                                {
                                    ((EffectItem) getItem(position)).setPlaying(true);
                                    vh1.playR.setBackgroundResource(R.drawable.btn_stop);

                                    if (mListener != null)
                                        mListener.clickPlayButton(((EffectItem) getItem(position)).getEffectPosition());
                                }
                                else
                                {
                                    ((EffectItem) getItem(position)).setPlaying(false);
                                    vh1.playR.setBackgroundResource(R.drawable.btn_play);

                                    if (mListener != null)
                                        mListener.clickStopButton();
                                }
                            }

                        }
                    });

                    // OPTION button
                    vh1.optionR.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Sends the effect's own position from getEffectPosition, just as the
                            // play button does.
                            if (mListener != null)
                                mListener.clickOptionButton(((EffectItem) getItem(position)).getEffectPosition());
                        }
                    });
                    break;
                }
            case AD:
                final ViewAdHolder vh2 = (ViewAdHolder) viewHolder;
                if (vh2 != null)
                {

                    // A fresh ad is requested on every bind, so a recycled ad row can show a
                    // different ad each time.
                    CMSAd mCmsAd = CMSMain.getNativeAdForActionID( mActivity, getActivity().getString( R.string.cms_native) );
                    if(mCmsAd!=null)
                    {
                        vh2.adTitleT.setText(NativeAdTitleFormat.formatTitleText(mCmsAd.getName()));

                        vh2.adButton.setText(mCmsAd.getCallToAction());

                        // The icon stays invisible while loading and only reappears on success; a
                        // failed or cancelled load leaves it hidden.
                        ImageLoader.getInstance().displayImage(mCmsAd.iconLink(), vh2.adIconI, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                vh2.adIconI.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                            {
                                vh2.adIconI.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });

                        View mustView = mCmsAd.mustIncludeView(mActivity);
                        // The previous bind's view is removed first, so a recycled holder keeps one.
                        vh2.rlMustViewHolder.removeAllViews();
                        if(mustView!=null)vh2.rlMustViewHolder.addView(mustView);

                        // Only the button, title and icon are passed to the ad for interaction,
                        // within adContainerR.
                        List<View> mViews = new ArrayList<View>();
                        mViews.add(vh2.adButton);
                        mViews.add(vh2.adTitleT);
                        mViews.add(vh2.adIconI);
                        mCmsAd.registerViewForInteraction(mActivity, vh2.adContainerR, mViews);

                        // Reports this ad's id to CMSMain once it has been fully bound.
                        CMSMain.nativeAdUsed( mActivity, mCmsAd.getAdID() );
                    }
                    else
                    {
                        // With no ad to show, the slot is turned into an empty row instead of
                        // leaving an unfilled ad layout.
                        setEmptyItemAtPosition(position);
                    }

                }
                break;
            default:
                break;

        }
    }

    /**
     * Replaces the entry at position with an EmptyItem and refreshes the whole list. The change is
     * posted with a 10 ms delay because RecyclerView does not allow its data to change and be
     * notified while it is still binding. On the rebind, getItemViewType returns EMPTY for that
     * slot.
     */
    private void setEmptyItemAtPosition(final int position)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                data.set(position, new EmptyItem());
                notifyDataSetChanged();
            }
        }, 10);
    }


    @Override
    public int getItemCount()
    {
        return data.size();
    }

    /**
     * Returns null rather than throwing when position is past the end of the list.
     */
    private Object getItem(int position)
    {
        return position < data.size() ? data.get(position) : null;
    }

    /**
     * Counts the effect entries before position, skipping ads and empty rows. For example, with
     * [Effect, Ad, Effect, Effect] and position 3, indexes 0 and 2 count and index 1 is skipped,
     * giving 2.
     */
    private int findRealPosition(int position)
    {
        int pos = 0;

        for(int i=0;i<data.size();i++)
        {
            if(i == position)
                break;

            if(data.get(i) instanceof NativeAdItem || data.get(i) instanceof EmptyItem)
                continue;
            else
                pos++;
        }

        return pos;
    }


    /**
     * Marker entries: a NativeAdItem in the list asks for an ad row, and an EmptyItem marks a row
     * with nothing to show.
     */
    public static class NativeAdItem{}
    public static class EmptyItem {}

    public static class ViewItemHolder extends RecyclerView.ViewHolder
    {
        public TextView  titleT;
        public ImageView effectI;
        public RelativeLayout playR;
        public RelativeLayout optionR;

        public ViewItemHolder(View itemView)
        {
            super(itemView);

            titleT = (TextView)itemView.findViewById(R.id.titleT);
            effectI = (ImageView)itemView.findViewById(R.id.effectI);
            playR = (RelativeLayout)itemView.findViewById(R.id.playR);
            optionR = (RelativeLayout)itemView.findViewById(R.id.optionR);
        }
    }

    public class EmptyHolder extends RecyclerView.ViewHolder
    {
        public EmptyHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Styled once when the holder is created, from values in Constants, so every ad row it is
     * reused for keeps these colors. It is an inner class because it needs the adapter's
     * mActivity.
     */
    public class ViewAdHolder extends RecyclerView.ViewHolder
    {
        public RelativeLayout adContainerR;
        public ImageView      adIconI;
        public AutoResizeTextView adTitleT;
        public AutoResizeTextView adButton;
        public RelativeLayout rlMustViewHolder;


        public ViewAdHolder(View itemView)
        {
            super(itemView);

            adIconI = (ImageView)itemView.findViewById(R.id.adIconI);
            adTitleT = (AutoResizeTextView)itemView.findViewById(R.id.adTitleT);
            adButton = (AutoResizeTextView)itemView.findViewById(R.id.adButton);
            rlMustViewHolder  = (RelativeLayout)itemView.findViewById(R.id.rlMustViewHolder);
            adContainerR = (RelativeLayout)itemView.findViewById(R.id.adContainerR);

            // Each stored value is prefixed with "#" before Color.parseColor, so it must be a hex
            // color such as RRGGBB, or parseColor throws.
            adContainerR.setBackgroundColor( Color.parseColor( "#"+ Constants.getInstance().getValue("nativeListsBgdColor") ) );

            adTitleT.setTextColor( Color.parseColor( "#"+ Constants.getInstance().getValue("nativeListsTitleColor") ) );
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            if( Constants.getInstance().getValue("nativeListsCtaRadius").equalsIgnoreCase("YES") ){
                float radii = ImageHelper.convertDpToPixel(5f,mActivity);
                // Eight values give an x and y radius for each of the four corners, all set to 5
                // dp in pixels.
                shape.setCornerRadii(new float[]{radii,radii,radii,radii,radii,radii,radii,radii});
            }
            shape.setColor( Color.parseColor( "#" + Constants.getInstance().getValue("nativeListsCtaBgdColor") ) );
            if( Constants.getInstance().getValue("nativeListsCtaStroke").equalsIgnoreCase("YES") ){
                // The 3 dp stroke width is converted to pixels and truncated to an int.
                int stroke = (int)ImageHelper.convertDpToPixel(3f, mActivity);
                shape.setStroke(stroke,  Color.parseColor( "#" + Constants.getInstance().getValue("nativeListsCtaStrokeColor") ));
            }
            adButton.setTextColor( Color.parseColor( "#"+ Constants.getInstance().getValue("nativeListsCtaTextColor") ) );
            adButton.setBackgroundDrawable(shape);

        }
    }

    /**
     * Callbacks from effect rows. The position arguments are the effect's getEffectPosition value,
     * not its index in the adapter.
     */
    public interface EffectClickInterface
    {
        void clickPlayButton(int position);
        void clickStopButton();
        void clickOptionButton(int position);
    }

}
