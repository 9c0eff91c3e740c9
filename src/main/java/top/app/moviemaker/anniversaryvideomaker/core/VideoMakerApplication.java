/*
 * Holds app-wide state and starts the app's services when the process is created. onCreate stores
 * the instance that getInstance returns, records the screen size into static fields, loads the
 * ffmpeg binary, initializes Parse and two ad SDKs, starts loading three interstitials per
 * network, and logs signing-certificate hashes. The show methods rely on that setup: each opens a
 * progress dialog, then a timer dismisses it three seconds later and shows one of the
 * interstitials created in onCreate. The media and saved path lists are static, so every caller
 * sees the same lists.
 */
package top.app.moviemaker.anniversaryvideomaker.core;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.parse.Parse;


import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.MediaClip;
import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.theme.EffectItem;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FfmpegListener;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FfmpegManager;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.error.FfmpegLoadException;

public class VideoMakerApplication extends Application {

    /**
     * Output folder under the external storage root, computed once when the class loads.
     */
    public static String outputDirectory = Environment
            .getExternalStorageDirectory().getPath() + "/VideoMaker";
    /**
     * Static lists shared by every caller. getMediaPaths and getSavedPaths return these same
     * objects, so a change made through either is visible everywhere.
     */
    public static ArrayList<String> mediaPaths = new ArrayList<>();
    public static ArrayList<String> savedPaths = new ArrayList<>();
    public static boolean initialized = false;
    private static VideoMakerApplication instance;
    public static com.google.android.gms.ads.InterstitialAd interstitialOne, interstitialTwo, interstitialThree;
    public static InterstitialAd fbInterstitialOne, fbInterstitialTwo, fbInterstitialThree;
    /**
     * showFbInterstitialOne, showFbInterstitialTwo, showFbInterstitialThree and
     * showAdmobInterstitialOne all store their dialog in adLoadingDialog. A second call replaces
     * the reference, and a pending timer dismisses whichever dialog the field holds when it fires.
     * Only the AdMob Two and Three flows have dialogs of their own.
     */
    public static ProgressDialog adLoadingDialog, adLoadingDialogB, adLoadingDialogC;
    public boolean isLoaded = false;
    public boolean isPaused = false;
    public int limit = Integer.MAX_VALUE;
    /**
     * Filled in by getScreenDimensions during onCreate and zero until then.
     */
    public static int halfHeight;
    public static int screenWidth;
    public EffectItem selectedTheme = EffectItem.RANDOM_THEME;
    public ArrayList<String> selectedItems = new ArrayList<>();
    private float scaleFactor = 2.0f;
    private MediaClip themeConfig;
    private String lastTheme = "";
    private EditorCallback callback;

    /**
     * Set as the first step of onCreate, so this returns null only before the Application has been
     * created.
     */
    public static VideoMakerApplication getInstance() {
        return instance;
    }

    /**
     * Call from the UI thread: this shows a dialog and creates a CountDownTimer, whose callbacks
     * run on the calling thread's looper.
     */
    public static void showFbInterstitialOne(Activity activity) {
        adLoadingDialog = new ProgressDialog(activity);
        adLoadingDialog.setMessage("Ads Load");
        adLoadingDialog.show();

        scheduleFbInterstitialOne();
    }

    public static void showAdmobInterstitialTwo(Context context) {
        adLoadingDialogB = new ProgressDialog(context);
        adLoadingDialogB.setMessage("Ads Load");
        adLoadingDialogB.show();

        scheduleAdmobInterstitialTwo();
    }

    public static void showFbInterstitialTwo(Activity activity) {
        adLoadingDialog = new ProgressDialog(activity);
        adLoadingDialog.setMessage("Ads Load");
        adLoadingDialog.show();

        scheduleFbInterstitialTwo();
    }

    public static void showAdmobInterstitialThree(Context context) {
        adLoadingDialogC = new ProgressDialog(context);
        adLoadingDialogC.setMessage("Ads Load");
        adLoadingDialogC.show();

        scheduleAdmobInterstitialThree();
    }

    /**
     * For example, a 1080×1920 display sets screenWidth to 1080 and halfHeight to 960 and returns
     * "{960,960}". The string is only logged; the static fields are the result that matters.
     */
    private static String getScreenDimensions(Context cx) {
        Display display = ((WindowManager) cx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        halfHeight = displayMetrics.heightPixels/2;

        return "{"+halfHeight+","+halfHeight+"}";
    }

    public static void showFbInterstitialThree(Activity activity) {
        adLoadingDialog = new ProgressDialog(activity);
        adLoadingDialog.setMessage("Ads Load");
        adLoadingDialog.show();

        scheduleFbInterstitialThree();
    }

    public static void showAdmobInterstitialOne(Activity activity) {
        adLoadingDialog = new ProgressDialog(activity);
        adLoadingDialog.setMessage("Ads Load");
        adLoadingDialog.show();

        scheduleAdmobInterstitialOne();
    }

    public static void scheduleAdmobInterstitialOne() {
        // With a 3000 ms total and a 1000 ms interval, onTick does nothing and onFinish runs after
        // about three seconds, which keeps the dialog on screen before the ad appears.
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (adLoadingDialog.isShowing()) {
                    adLoadingDialog.dismiss();
                }
                // Shows the ad whether or not the load started in onCreate has finished.
                // interstitialOne must already exist, so onCreate has to have run.
                interstitialOne.show();
            }
        }.start();
    }

    public static void scheduleAdmobInterstitialTwo() {
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (adLoadingDialogB.isShowing()) {
                    adLoadingDialogB.dismiss();
                }
                interstitialTwo.show();
            }
        }.start();
    }

    public static void scheduleAdmobInterstitialThree() {
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (adLoadingDialogC.isShowing()) {
                    adLoadingDialogC.dismiss();
                }
                interstitialThree.show();
            }
        }.start();
    }

    public static void scheduleFbInterstitialOne() {
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (adLoadingDialog.isShowing()) {
                    adLoadingDialog.dismiss();
                }
                fbInterstitialOne.show();
            }
        }.start();
    }

    public static void scheduleFbInterstitialTwo() {
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (adLoadingDialog.isShowing()) {
                    adLoadingDialog.dismiss();
                }
                fbInterstitialTwo.show();
            }
        }.start();
    }

    public static void scheduleFbInterstitialThree() {
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (adLoadingDialog.isShowing()) {
                    adLoadingDialog.dismiss();
                }
                fbInterstitialThree.show();
            }
        }.start();
    }

    /**
     * A load failure is printed and swallowed, so the app keeps starting without the binary.
     */
    private void initFfmpeg() {
        try {
            loadFfmpeg();
        } catch (FfmpegLoadException e) {
            e.printStackTrace();
        }
    }

    private void loadFfmpeg() throws FfmpegLoadException {
        FfmpegManager ffmpegManager = FfmpegManager.getInstance(this);
        // The listener only logs; the outcome of the load is not stored here.
        ffmpegManager.loadBinary(new FfmpegLogListener());
    }

    /**
     * commit writes synchronously. getSavedTheme reads the same "theme" file and "current_theme"
     * key.
     */
    public void saveTheme(String theme) {
        SharedPreferences.Editor editor = getSharedPreferences("theme",
                MODE_PRIVATE).edit();
        editor.putString("current_theme", theme);
        editor.commit();
    }

    /**
     * Swaps in a new list instead of clearing the old one, so a reference to the old list held
     * elsewhere keeps its items. clearSelection, by contrast, empties the list in place.
     */
    public void resetSelectedItems() {
        selectedItems = new ArrayList<>();
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public MediaClip getThemeConfig() {
        return themeConfig;
    }

    public ArrayList<String> getMediaPaths() {
        return mediaPaths;
    }

    public ArrayList<String> getSavedPaths() {
        return savedPaths;
    }

    public void clearSelection() {
        selectedItems.clear();
        // Also empties the static shared media path list, which affects every holder of that list.
        getMediaPaths().clear();

        System.gc();
    }

    public String getSavedTheme() {
        SharedPreferences prefs = this.getSharedPreferences("theme",
                MODE_PRIVATE);
        // Falls back to the string form of the current selectedTheme when nothing has been saved.
        return prefs.getString("current_theme", selectedTheme.toString());
    }

	public EditorCallback getCallback() {
        return callback;
    }

	@Override
    public void onCreate() {
		super.onCreate();

        // Set before anything else so that code reached from the rest of onCreate can use
        // getInstance.
        instance = this;

		// Called for its side effect of filling screenWidth and halfHeight; the returned string
		// only goes to the log.
		Log
                .e("abc", "*********" + VideoMakerApplication.getScreenDimensions(VideoMakerApplication.this));

		initFfmpeg();
		Parse.initialize(new Parse.Configuration.Builder(this).applicationId(getString(R.string.parse_app_id))
				.server(getString(R.string.parse_server_url)).build());


        /*facebook ads*/
        AudienceNetworkAds.initialize(getApplicationContext());
        // The app-events calls that follow, activateApp and the level-report logger, come after
        // this initialization.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        FacebookSdk.setIsDebugEnabled(true);
        // Registers a test device ID, so that device receives test ads from this network.
        AdSettings.addTestDevice("08f24ed4-71d9-48c6-a352-78d4bfe0d609");

        //admob ads initialize
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        interstitialOne = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialOne.setAdUnitId(getResources().getString(R.string.admob_interstitial_1));
        // Each AdRequest marks a test device. loadAd starts an asynchronous load, and the show
        // methods do not check its result.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("D38641099E4577BA47EFC9B755EDC104").build();
        interstitialOne.loadAd(adRequest);

        interstitialTwo = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialTwo.setAdUnitId(getResources().getString(R.string.admob_interstitial_2));
        AdRequest adRequestTwo = new AdRequest.Builder().addTestDevice("D38641099E4577BA47EFC9B755EDC104").build();
        interstitialTwo.loadAd(adRequestTwo);

        interstitialThree = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialThree.setAdUnitId(getResources().getString(R.string.admob_interstitial_3));
        AdRequest adRequestThree = new AdRequest.Builder().addTestDevice("D38641099E4577BA47EFC9B755EDC104").build();
        interstitialThree.loadAd(adRequestThree);

        /*fb ads*/
        fbInterstitialOne = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial1));
        // The Facebook interstitials start loading now; a later show call displays whatever state
        // each has reached by then.
        fbInterstitialOne.loadAd();

        fbInterstitialTwo = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial2));
        fbInterstitialTwo.loadAd();

        fbInterstitialThree = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial3));
        fbInterstitialThree.loadAd();


        // Logs the SHA hash of each signing certificate
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" is the standard Java algorithm name for SHA-1. A fresh digest is made for
                // each signature, so the hashes do not mix.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT appends a line break, and one log line is written for each
                // signing certificate.
                Log.e("HASHKEY", new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.e("name not found", nameNotFoundException.toString());
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            Log.e("no such an algorithm", noSuchAlgorithmException.toString());
        } catch (Exception e) {
            // Any other failure is only logged, so startup continues.
            Log.e("exception", e.toString());
        }


        /*levels report*/
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Sends one achieved-level event with level "WORK" every time the process starts.
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL,
                "WORK");
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
	}

	/**
	 * Only output and error lines are logged. Start, success and finish are ignored.
	 */
	class FfmpegLogListener implements FfmpegListener {

		@Override
		public void onStart() {
		}

		@Override
		public void onMessage(String s) {
			Log.e("ffmpeg", s);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onFailure(String s) {
			Log.e("ffmpeg", s);
		}

		@Override
		public void onSuccess() {
		}
	}
}
