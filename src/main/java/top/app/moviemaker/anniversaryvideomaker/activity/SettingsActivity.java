/*
 * Lets the user pick a background colour and an image orientation, shows the stored Facebook,
 * Instagram and Dropbox user names, and runs a Facebook login that fetches and stores the profile
 * name. Each black, white or orientation choice is written to PreferenceManager as soon as its
 * radio button is checked. onCreate restores the stored values through those same listeners. A
 * Facebook login result comes back through onActivityResult and callbackManager to
 * FacebookLoginCallback, then to fetchFacebookName and UserNameCallback. A Dropbox logout clears
 * the stored name and token and sets settingsChanged; onResume acts on that flag once and then
 * resets it.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sydevo.tovideo.slider.ImagePagerActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class SettingsActivity extends Activity {
    public static String callbackUrl = "http://yourcallback.com/";
    /**
     * Evaluates to "id,name", the fields requested in the Graph "me" call.
     */
    private static final String requestFields = TextUtils.join(",", new String[]{"id", "name"});
    /**
     * Re-read from AccessToken.getCurrentAccessToken in loginFacebook and fetchFacebookName before
     * each use.
     */
    AccessToken accessToken = null;
    AccessTokenTracker accessTokenTracker = null;
    /**
     * Created in loginFacebook. onActivityResult passes every activity result to it.
     */
    CallbackManager callbackManager;
    ImageButton backButton;
    View.OnClickListener backListener = new BackClickListener();
    RadioButton blackButton;
    boolean loginStarted = false;
    private boolean loginPending;
    RadioGroup colorGroup;
    Context context;

    TextView dropboxUserName;
    TextView instaUserName;
    RadioButton landscapeButton;
    RadioButton regularButton;
    RadioButton portraitButton;
    RadioGroup orientationGroup;
    ImageButton saveButton;

    /**
     * Set by logoutListener. onResume checks it and clears it on every resume.
     */
    boolean settingsChanged = false;
    Toolbar toolbar;
    TextView toolbarTitle;
    RadioButton whiteButton;
    TextView fbUserName;
    View.OnClickListener imagePickListener = new ImagePickListener();
    /**
     * Marks settingsChanged so the next onResume sets setDropboxLogin(true) and runs DropboxLogoutTask.
     */
    View.OnClickListener logoutListener = new View.OnClickListener() {
        public void onClick(View v) {
            PreferenceManager.setDropboxLogin(false);
            PreferenceManager.setDropboxUserName("");
            PreferenceManager.setDropboxToken("");
            SettingsActivity.this.dropboxUserName.setText("" + PreferenceManager.getDropboxUserName());
            SettingsActivity.this.settingsChanged = true;
            if (!(SettingsActivity.this.loginPending || PreferenceManager.getDropboxLogin().booleanValue())) {
            }
        }
    };

    /**
     * runInBackground does no work. onPostExecute stores dropboxToken through setDropboxToken and
     * refreshes the label from getDropboxUserName.
     */
    class DropboxLogoutTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean runInBackground(Void... voids) {
            return null;
        }

        /**
         * Starts empty and is never changed, so applyResult stores an empty Dropbox token.
         */
        String dropboxToken = "";

        protected Boolean doInBackground(Void... voids) {
            return runInBackground(voids);
        }

        protected void onPostExecute(Boolean res) {
            applyResult(res);
        }


        protected void applyResult(Boolean res) {
            // applyResult runs inside onPostExecute, so it is on the main thread and may update
            // the label.
            super.onPostExecute(res);
            PreferenceManager.setDropboxToken(this.dropboxToken);
            SettingsActivity.this.dropboxUserName.setText("" + PreferenceManager.getDropboxUserName());
        }
    }

    /**
     * Cancel or error closes the whole settings screen. Only success continues, to
     * fetchFacebookName, which reads the current access token.
     */
    class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        public void onCancel() {
            SettingsActivity.this.finish();
        }

        public void onError(FacebookException exception) {
            SettingsActivity.this.finish();
        }

        public void onSuccess(LoginResult loginResult) {
            onLoginSuccess(loginResult);
        }

        public void onLoginSuccess(LoginResult loginResult) {
            SettingsActivity.this.fetchFacebookName();
        }
    }

    class UserNameCallback implements GraphRequest.GraphJSONObjectCallback {
        /**
         * If "name" is missing, the JSONException is caught and neither the preference nor the
         * label changes. A failed request gives no object, with the same result.
         */
        public void onCompleted(JSONObject object, GraphResponse response) {
            if (object == null) {
                return;
            }
            try {
                PreferenceManager.setFacebookUserName(object.getString("name"));
                SettingsActivity.this.fbUserName.setText("" + object.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the toolbar, the user-name labels and both radio groups. The listeners are attached
     * here, so the setChecked calls that come later in onCreate save their values straight back.
     */
    @SuppressLint("WrongConstant")
    private void initViews() {
        this.toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        this.toolbarTitle.setText("" + getResources().getString(R.string.action_settings));
        this.backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        this.backButton.setOnClickListener(this.backListener);
        this.saveButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
        // The save button is hidden because every choice on this screen is stored as soon as it is
        // made.
        this.saveButton.setVisibility(View.GONE);
        this.fbUserName = (TextView) findViewById(R.id.tvFbUserName);
        // The "" + prefix turns a null return into the text "null" instead of passing null to
        // setText.
        this.fbUserName.setText("" + PreferenceManager.getFacebookUserName());
        this.instaUserName = (TextView) findViewById(R.id.tvInstaUserName);
        this.instaUserName.setText("" + PreferenceManager.getInstagramUserName());
        this.dropboxUserName = (TextView) findViewById(R.id.tvDropboxUserName);
        this.dropboxUserName.setText("" + PreferenceManager.getDropboxUserName());
        this.blackButton = (RadioButton) findViewById(R.id.radiobtnBlack);
        this.whiteButton = (RadioButton) findViewById(R.id.radiobtnWhite);
        this.colorGroup = (RadioGroup) findViewById(R.id.radiobgColor);
        this.colorGroup.setOnCheckedChangeListener(new ColorChangeListener());
        this.regularButton = (RadioButton) findViewById(R.id.radiobtnRegular);
        this.portraitButton = (RadioButton) findViewById(R.id.radiobtnPortait);
        this.landscapeButton = (RadioButton) findViewById(R.id.radiobtnLandscape);
        this.orientationGroup = (RadioGroup) findViewById(R.id.radioOrientation);
        this.orientationGroup.setOnCheckedChangeListener(new OrientationChangeListener());
    }

    View.OnClickListener facebookToggleListener = new FacebookToggleListener();

    /**
     * Initialises the SDK and registers a new callback on each call. With no current token it
     * starts the read-permission login, whose result returns through onActivityResult. With a
     * token it goes straight to fetching the name.
     */
    private void loginFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookLoginCallback());
        this.accessToken = AccessToken.getCurrentAccessToken();
        if (this.accessToken == null) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_photos", "public_profile", "email"));
        } else {
            fetchFacebookName();
        }
    }

    /**
     * Does nothing when there is no token. Otherwise it asks the Graph "me" endpoint for id and
     * name; the batch runs asynchronously and UserNameCallback handles the reply.
     */
    private void fetchFacebookName() {
        this.accessToken = AccessToken.getCurrentAccessToken();
        if (this.accessToken != null) {
            GraphRequest request = GraphRequest.newMeRequest(this.accessToken, new UserNameCallback());
            Bundle parameters = new Bundle();
            parameters.putString("fields", requestFields);
            request.setParameters(parameters);
            GraphRequest.executeBatchAsync(request);
        }
    }

    /**
     * Clears the SDK session, the stored name and the label only when a token exists. Any
     * exception is swallowed, so whatever steps already ran stay in effect.
     */
    private void logoutFacebook() {
        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
                PreferenceManager.setFacebookUserName("");
                this.fbUserName.setText("");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forwards every result to the Facebook callback manager, so FacebookLoginCallback runs once
     * the login screen returns.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the keep-screen-on flag before the default back action finishes the activity.
     * onDestroy clears the flag again.
     */
    public void onBackPressed() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_settings);
        this.context = this;
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        initViews();
        // Any stored colour other than black selects white. The color listener is already
        // attached, so checking a button writes its value back, turning any other colour into
        // white.
        RadioButton colorButton = PreferenceManager.getBackgroundColor() == Color.BLACK ? this.blackButton : this.whiteButton;
        colorButton.setChecked(true);
        // A stored "square" checks regularButton and "portrait" checks portraitButton. Any other
        // stored mode checks landscapeButton, and the orientation listener then saves "landscape".
        RadioButton orientationButton = PreferenceManager.getImageMode().equals("square") ? this.regularButton : PreferenceManager.getImageMode().equals("portrait") ? this.portraitButton : this.landscapeButton;
        orientationButton.setChecked(true);
    }

    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Runs once per Dropbox logout. It marks Dropbox as logged in and starts DropboxLogoutTask,
     * which stores an empty token and refreshes the label. If execute throws
     * IllegalStateException, a toast is shown.
     */
    protected void onResume() {
        super.onResume();
        if (this.settingsChanged) {
            try {
                PreferenceManager.setDropboxLogin(true);
                new DropboxLogoutTask().execute();
            } catch (IllegalStateException e) {
                Toast.makeText(this, "Authentication Error", Toast.LENGTH_SHORT).show();
            }
        }
        // Reset on every resume, even after a failed execute, so the task is not run again later.
        this.settingsChanged = false;
    }

    private class BackClickListener implements View.OnClickListener {
        public void onClick(View v) {
            SettingsActivity.this.onBackPressed();
        }
    }

    private class ColorChangeListener implements RadioGroup.OnCheckedChangeListener {
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            int backgroundColor;
            // If/else is used here instead of a switch on resource ids.
            if (checkedId == R.id.radiobtnBlack) {
                backgroundColor = Color.BLACK;
            } else if (checkedId == R.id.radiobtnWhite) {
                backgroundColor = Color.WHITE;
            } else {
                // Any other id, such as -1 when the group is cleared, leaves the stored colour
                // unchanged.
                return;
            }
            PreferenceManager.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * An empty stored Facebook name counts as logged out and starts the login. Any other name
     * leads to logoutFacebook, which does nothing if the SDK holds no token. Exceptions from
     * either path are only printed.
     */
    private class FacebookToggleListener implements View.OnClickListener {
        public void onClick(View v) {
            try {
                if (PreferenceManager.getFacebookUserName().equals("")) {
                    SettingsActivity.this.loginFacebook();
                } else {
                    SettingsActivity.this.logoutFacebook();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens ImagePagerActivity only when DeviceUtils reports a network. Otherwise it shows a toast
     * on the application context.
     */
    private class ImagePickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (DeviceUtils.isNetworkAvailable(SettingsActivity.this)) {
                SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, ImagePagerActivity.class));
            } else {
                Toast.makeText(SettingsActivity.this.getApplicationContext(), "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Maps the three orientation buttons to the image-mode strings that onCreate reads back. Any
     * other id returns without saving.
     */
    private class OrientationChangeListener implements RadioGroup.OnCheckedChangeListener {
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            String imageMode;
            switch (checkedId) {
                case R.id.radiobtnLandscape:
                    imageMode = "landscape";
                    break;
                case R.id.radiobtnPortait:
                    imageMode = "portrait";
                    break;
                case R.id.radiobtnRegular:
                    imageMode = "square";
                    break;
                default:
                    return;
            }
            PreferenceManager.setImageMode(imageMode);
        }
    }
}
