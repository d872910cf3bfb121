/*
 * Runs the app's home menu: a start or continue recording entry, a my-recordings entry, a
 * privacy-policy link, a banner slot and a native ad card that CMSMain fills. onCreate binds the
 * views, starts CMSMain, loads settings into Constants and sets up the shared ImageLoader that
 * later displays native ad images. onResume checks whether a current recording exists and uses
 * that to choose whether a record tap opens effects or recording. Recording needs RECORD_AUDIO, so
 * a missing grant goes through requestPermissions and onRequestPermissionsResult, or through the
 * settings screen and back to onActivityResult. CMSActivity callbacks deliver banners, native ads,
 * interstitials and the exit flow, and nativeShowed stops a later availability callback from
 * replacing an ad that is already shown.
 */
package com.almefen.changer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.kpn.KPNMain;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.almefen.changer.Helpers.Constants;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.Helpers.ImageHelper;
import com.almefen.changer.Helpers.LoadingManager;
import com.almefen.changer.Helpers.NativeAdTitleFormat;
import com.almefen.changer.customComponents.AutoResizeTextView;
import com.almefen.changer.parsers.SettingsParser;

import java.util.ArrayList;
import java.util.List;

public class MainMenuActivity extends CMSActivity {

	ImageView startRecordI, myRecordI, micI;
	AutoResizeTextView startRecordT;
	AutoResizeTextView myRecordT;
	/**
	 * Refreshed from FileHelper in each onResume; while true, both record taps go to
	 * EffectsActivity and the label shows the current-recording text.
	 */
	boolean currentRecordingExist = false;
	RelativeLayout adView;
	FontsHelper fonts;
	LinearLayout containerL;
	ProgressBar progressBar1;
	TextView privacyPolicyTextView;
	
	private View nativeAd;
	CMSAutoResizeTextView txtNativeAdTitle;
	CMSAutoResizeTextView txtNativeAdButtonTitle;
	private LinearLayout llNativeItemRoot;
	private ProgressBar pgLoading;
	private ImageView imgNativeAd;
	/**
	 * Set by showNativeAd and cleared by removeNativeAd; while true, nativeAvaiableForActionID
	 * ignores new ads, but nativeDidClick still replaces the shown one.
	 */
	boolean nativeShowed = false;
	
	/**
	 * Shared request code for the runtime permission request and for the app-settings screen
	 * started for result, so both onRequestPermissionsResult and onActivityResult recognise the
	 * microphone flow.
	 */
	static final int REQUEST_MIC_CODE = 102;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

		// Registers device IDs with the ad SDK so those devices are served test ads.
		AdSettings.addTestDevice("176915b5d196c78be2331bba2de14a54");
		AdSettings.addTestDevice("d8f22f590bb8c67153b65dc7a3e21a9f");
		AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
		AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");
		AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
		AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");

		// LoadingManager gets the app-start action ID here; cmsStarted passes the same ID again,
		// and the two start-interstitial callbacks report back to it.
		LoadingManager.getInstance().onCreate(this, getString(R.string.cms_app_start_new));

		//PrivacyPolicy
        privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);
        // OR-ing in the underline flag keeps the view's existing paint flags and underlines the
        // text like a link.
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        String textToPreview = getString(R.string.privacyPolicyText);
        // An empty string resource leaves the layout's own text in place.
        if(textToPreview != null && textToPreview.length() > 0) {
            privacyPolicyTextView.setText(textToPreview);
        }

        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.privacyPolicyUrl);
                if (url != null && url.length() > 0) {
                    // startActivity throws when no installed app can handle the URL; the exception
                    // is swallowed, so the tap just does nothing.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        });

		// Both flags come from string resources compared with YES ignoring case, so any other
		// value, empty included, passes false.
		CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"),getString(R.string.crossPromotion).equalsIgnoreCase("YES"));


        //FONTS AND NATIVE AD
        fonts = new FontsHelper(this);
        
        txtNativeAdTitle = (CMSAutoResizeTextView) findViewById(R.id.txtNativeAdTitle);
        txtNativeAdButtonTitle = (CMSAutoResizeTextView) findViewById(R.id.txtNativeAdButtonTitle);
        llNativeItemRoot= (LinearLayout) findViewById(R.id.llNativeItemRoot);
        pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
        imgNativeAd = (ImageView) findViewById(R.id.imgNativeAd);
        nativeAd = findViewById(R.id.nativeAd);
		// Holds the extra view that a native ad may require; showNativeAd replaces its content for
		// each ad.
		rlMustViewHolder = (RelativeLayout) findViewById(R.id.rlMustViewHolder);
        micI = (ImageView) findViewById(R.id.micI);
        
        txtNativeAdButtonTitle.setTypeface(fonts.font);
        txtNativeAdTitle.setTypeface(fonts.font);

		// Fills Constants, which showNativeAd and cmsStarted read for colours and YES/NO flags.
		loadSettings();

        //ad image loader
        initImageLoader();
        
        // The ad spinner stays hidden until showNativeAd begins an image load.
        pgLoading.setVisibility(View.GONE);

        
        
        //BANNER
        adView = (RelativeLayout) findViewById(R.id.adView);

        //CONTAINER
        containerL = (LinearLayout) findViewById(R.id.containerL);
        // The menu stays hidden until showMenu, at the end of onCreate, shows it and hides
        // progressBar1.
        containerL.setVisibility(View.GONE);
        
        //PROGRESS BAR
        progressBar1 =(ProgressBar) findViewById(R.id.progressBar1);
        
        //MENU
        startRecordI = (ImageView) findViewById(R.id.startRecordI);
        myRecordI = (ImageView) findViewById(R.id.myRecordI);
        
        myRecordT = (AutoResizeTextView) findViewById(R.id.myRecordT);
		startRecordT = (AutoResizeTextView) findViewById(R.id.startRecordT);
        myRecordT.setTypeface(fonts.font);
		startRecordT.setTypeface(fonts.font);
		
		showMenu();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		// Checked again on every resume, so coming back from the recording or effects screens
		// updates both the label and what a tap opens.
		currentRecordingExist = FileHelper.checkIfCurrentRecordingExist(MainMenuActivity.this);

		if (currentRecordingExist) {
			startRecordT.setText(getString(R.string.currentRecording));
		} else {
			startRecordT.setText(getString(R.string.startRecording));
		}
		
		// The image tap makes the same RECORD_AUDIO check as the text tap.
		startRecordI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An existing recording opens EffectsActivity without any RECORD_AUDIO check;
				// otherwise a missing grant starts the request, and its result arrives in
				// onRequestPermissionsResult.
				if (currentRecordingExist) {
					openEffectsActivity();
				} else if (ContextCompat.checkSelfPermission(MainMenuActivity.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(MainMenuActivity.this, new String[] { android.Manifest.permission.RECORD_AUDIO}, REQUEST_MIC_CODE);
				} else {
					openRecordingActivity();
				}
			}
		});
		
		// The image and the text for my recordings do the same thing, which needs no permission,
		// only mounted storage.
		myRecordI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMyRecordingsActivity();
			}
		});
		
		myRecordT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMyRecordingsActivity();
			}
		});
		
		startRecordT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (currentRecordingExist) {
					openEffectsActivity();
				} else {
					if (ContextCompat.checkSelfPermission(MainMenuActivity.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MainMenuActivity.this, new String[] { android.Manifest.permission.RECORD_AUDIO}, REQUEST_MIC_CODE);
					} else {
						openRecordingActivity();
					}
				}
			}
		});
	}
	
	/**
	 * Each of the three open methods starts its screen only when getExternalStorageState equals
	 * MEDIA_MOUNTED; in any other state it shows a long toast and starts nothing.
	 */
	public void openRecordingActivity() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MainMenuActivity.this, RecordingActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(MainMenuActivity.this, getString(R.string.external_storage_message), Toast.LENGTH_LONG).show();
		}
	}

    public void openMyRecordingsActivity() {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	Intent intent = new Intent(MainMenuActivity.this, MyRecordingsActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(MainMenuActivity.this, getString(R.string.external_storage_message), Toast.LENGTH_LONG).show();
        }
    }
	
	public void openEffectsActivity() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MainMenuActivity.this, EffectsActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(MainMenuActivity.this, getString(R.string.external_storage_message), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A false result from showExitInterstitialForActionID finishes the activity at once; on true,
	 * finishing waits until takeoverADhiddenForActionID reports the exit action ID.
	 */
	public void onBackPressed() {
		if (!CMSMain.showExitInterstitialForActionID(MainMenuActivity.this, getString(R.string.cms_app_exit_new))) {
			finish();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Only when the activity goes to the background without closing, and CMSMain asks for it,
		// is the native card hidden; this also clears nativeShowed, so a later ad can be shown.
		if (!isFinishing()) {
			if (CMSMain.shouldRemoveNativeAd()){
				removeNativeAd();
			}
		}
	}

	@Override
	public void takeoverADhiddenForActionID(String actionID){
		super.takeoverADhiddenForActionID(actionID);

		// Hiding other takeover ads leaves the activity open; only the exit action ID closes it.
		if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit_new))){
			finish();
		}
	}
	
	/**
	 * Sets the record label the same way onResume does; on the call from onCreate,
	 * currentRecordingExist is still false, so the start-recording text shows until onResume
	 * checks again.
	 */
	private void showMenu(){
		containerL.setVisibility(View.VISIBLE);
		progressBar1.setVisibility(View.GONE);

		if (currentRecordingExist) {
			startRecordT.setText(getString(R.string.currentRecording));
		} else {
			startRecordT.setText(getString(R.string.startRecording));
		}
	}

	protected void loadSettings() {
		// Constants is shared, so settings are parsed only when it reports they are not loaded
		// yet; a parse failure is printed and the activity goes on with whatever Constants holds.
		if (!Constants.getInstance().isAlreadyLoaded()) {
			SettingsParser sp = new SettingsParser(getApplicationContext());
			try {
				sp.loadSettings();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initImageLoader(){
		// Images are cached on disk, scaled exactly to the target view and decoded as RGB_565,
		// which uses two bytes per pixel instead of four and has no alpha.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder() 
																	.cacheOnDisc(true) 
																	.imageScaleType(ImageScaleType.EXACTLY) 
																	.bitmapConfig(Bitmap.Config.RGB_565) 
																	.build();
	    
		// WeakMemoryCache keeps bitmaps through weak references, so the garbage collector can
		// reclaim them under memory pressure.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext()) 
																							.defaultDisplayImageOptions(defaultOptions) 
																							.memoryCache(new WeakMemoryCache()); 
		
	    ImageLoaderConfiguration config = builder.build();
		 
	    // ImageLoader is a process-wide singleton; displayImage in showNativeAd depends on this
	    // configuration.
	    ImageLoader.getInstance().init(config);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Control returns here from the app-details settings screen; resultCode is ignored, and
		// only whether RECORD_AUDIO is now granted matters.
		if (requestCode == REQUEST_MIC_CODE) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				openRecordingActivity();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Only the first result is read, because each request in this class asks for RECORD_AUDIO
		// alone; an empty array, as on an interrupted request, does nothing.
		if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openRecordingActivity();
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				
				// True after a plain denial, so the dialog offers to ask again; false once the
				// user has chosen not to be asked again, when a new request would be refused
				// silently, so the other branch offers the app's settings page.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.permission_denied));
					builder.setMessage(getString(R.string.permission_mic));
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							ActivityCompat.requestPermissions(MainMenuActivity.this, new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_MIC_CODE);
						}
					});
					builder.setNegativeButton(getString(R.string.no), null);
					builder.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.permission_denied));
					builder.setMessage(getString(R.string.permission_mic_settings));
					builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// The package URI names this app, so the settings action opens its own
							// details page; starting it for result with REQUEST_MIC_CODE brings
							// control back to onActivityResult.
							Uri uri = Uri.fromParts("package", getPackageName(), null );
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_MIC_CODE);
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), null);
					builder.show();
				}
			}
		}
	}


	@Override
	public void nativeAvaiableForActionID(String actionID) {
        // The ad is fetched with the cms_native action ID, not with the actionID argument.
        if (!nativeShowed){
			showNativeAd(CMSMain.getNativeAdForActionID(this, getString(R.string.cms_native)));
        }
	}
    
	private RelativeLayout rlMustViewHolder;
	
	private void showNativeAd(CMSAd ad){
		if (ad != null){
			// The card is drawn only when nativeHome equals YES exactly, case included; any other
			// value hides it through removeNativeAd, and a null ad leaves the current state as it
			// is.
			if (Constants.getInstance().getValue("nativeHome") != null && Constants.getInstance().getValue("nativeHome").equals("YES")){
				nativeShowed = true;
				nativeAd.setVisibility(View.VISIBLE);
				micI.setVisibility(View.GONE);
				// Colour settings are stored without the hash sign, so one is added for
				// Color.parseColor; for example FF0000 becomes #FF0000.
				nativeAd.setBackgroundColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeHomeBgdColor")));
				txtNativeAdTitle.setText(NativeAdTitleFormat.formatTitleText(ad.getName()));
				txtNativeAdTitle.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeHomeTitleColor")));
				GradientDrawable shape = new GradientDrawable();
				shape.setShape(GradientDrawable.RECTANGLE);
				if (Constants.getInstance().getValue("nativeHomeCtaRadius").equalsIgnoreCase("YES")){
					// The array holds an x and a y radius for each of the four corners, hence
					// eight equal values for rounded corners of 5 dp.
					float rad = ImageHelper.convertDpToPixel(5, this);
					shape.setCornerRadii(new float[] { rad, rad, rad, rad, rad, rad, rad, rad });
				}
				shape.setColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeHomeCtaBgdColor")));
				if (Constants.getInstance().getValue("nativeHomeCtaStroke").equalsIgnoreCase("YES")){
					// A 3 dp outline, cut down to whole pixels by the int cast.
					int stroke = (int) ImageHelper.convertDpToPixel(3, this);
					shape.setStroke(stroke, Color.parseColor("#" + Constants.getInstance().getValue("nativeHomeCtaStrokeColor")));
				}
				txtNativeAdButtonTitle.setText(ad.getCallToAction());
				txtNativeAdButtonTitle.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeHomeCtaTextColor")));
				txtNativeAdButtonTitle.setBackgroundDrawable(shape);
				
				// INVISIBLE keeps the card's layout space while the spinner shows;
				// onLoadingComplete swaps them back once the image has loaded.
				llNativeItemRoot.setVisibility(View.INVISIBLE);
				pgLoading.setVisibility(View.VISIBLE);
				//load NATIVE AD image
				String link = ad.splashHorizontalLink();
				
				ImageLoader.getInstance().displayImage(link, imgNativeAd, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					pgLoading.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if(pgLoading != null && llNativeItemRoot != null){
							pgLoading.setVisibility(View.INVISIBLE);
							llNativeItemRoot.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
				
				
				// Registration is on the nativeAd container, with only the title, call-to-action
				// and image as clickable views.
				List<View> mViews = new ArrayList<>();
				mViews.add(txtNativeAdTitle);
				mViews.add(txtNativeAdButtonTitle);
				mViews.add(imgNativeAd);
				
				ad.registerViewForInteraction(this, nativeAd, mViews);

				View mustView = ad.mustIncludeView(this);
				// Clearing old children first means the holder keeps at most one required view
				// when showNativeAd runs again, as it does after each click.
				if (rlMustViewHolder != null && rlMustViewHolder.getChildCount() > 0){
					rlMustViewHolder.removeAllViews();
				}
				if (mustView != null && rlMustViewHolder != null){
					rlMustViewHolder.addView(mustView);
				}
				
				// Reports this ad's ID to CMSMain as used.
				CMSMain.nativeAdUsed(this, ad.getAdID());
			}else{
				removeNativeAd();
			}
		}
	}
	
	/**
	 * The microphone image and the native card share the space, so hiding the card shows the image
	 * again.
	 */
	private void removeNativeAd(){
		nativeShowed = false;
		nativeAd.setVisibility(View.GONE);
		micI.setVisibility(View.VISIBLE);
	}
	
	public void nativeDidClick(String adID){
		super.nativeDidClick(adID);
		// A click fetches a fresh native ad and shows it in place of the clicked one, whatever
		// nativeShowed is.
		showNativeAd(CMSMain.getNativeAdForActionID(this, getString(R.string.cms_native)));
	}




	@Override
	public void bannerAvaiableForActionID(String actionID) {
		super.bannerAvaiableForActionID(actionID);
		// The old banner is removed only when a new one exists, so repeated callbacks leave one
		// banner and a null result keeps the current one.
		ViewGroup banner=CMSMain.bannerViewForActionID(MainMenuActivity.this, getString(R.string.cms_banner_new));
		if(banner!=null){
			adView.removeAllViews();
			adView.addView(banner);
		}

	}




	@Override
	public void startInterstitialAvaiableForActionID(String actionID) {
		super.startInterstitialAvaiableForActionID(actionID);
		// The available and unavailable callbacks both end the loading phase through
		// LoadingManager and then start KPNMain, so the same follow-up runs either way.
		LoadingManager.getInstance().startInterstitialAvaiableForActionID();
		KPNMain.INSTANCE.start(MainMenuActivity.this);
	}


	@Override
	public void startInterstitialUnavaiableForActionID(String actionID) {
		super.startInterstitialUnavaiableForActionID(actionID);
		LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
		KPNMain.INSTANCE.start(MainMenuActivity.this);
	}


	@Override
	public void cmsStarted() {
		// After a CMS restart, loading is shown again only when showLoadingAfterCMSRestart equals
		// YES, ignoring case.
		super.cmsStarted();
		//Loading!
		LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start_new), Constants.getInstance().getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));


	}





}
