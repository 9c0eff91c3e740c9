/*
 * Shows one story suggestion, chosen by the "msg" extra of the launching intent, and opens the
 * matching maker screen when its row is tapped. onCreate stores that extra in ideaType before
 * initViews and showIdeaText run. Both the text and IdeaStartListener branch on it: "weekend",
 * "fbmovie", and every other value is handled as the Instagram case. The Facebook and Instagram
 * paths need a network connection and pass the current calendar month as a start and end time.
 * Back replaces the task with MainActivity.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.ideas.FbMovieMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.ideas.InstaMovieMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.ideas.WeekMovieActivity;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class NotificationIdeasActivity extends Activity {
   ImageButton backButton;
   View.OnClickListener backClickListener = new IdeasBackListener();
   LinearLayout horizontalLayout;
   /**
    * Holds the "msg" extra, set once in onCreate. showIdeaText reads it once and IdeaStartListener
    * reads it on every tap, so it must be assigned before initViews and showIdeaText run.
    */
   String ideaType;
   TextView mTitleTextView;
   ImageButton nextButton;
   TextView subTitle;
   TextView title;
   View.OnClickListener horizontalClickListener = new IdeaStartListener();

    /**
     * Routes a tap by ideaType. "weekend" opens WeekMovieActivity with no extras and no network
     * check. "fbmovie" and every other value start FbMovieMakerActivity or InstaMovieMakerActivity
     * only when DeviceUtils reports a network; otherwise a toast is shown and nothing starts.
     */
    private class IdeaStartListener implements View.OnClickListener {
        public void onClick(View v) {
            if (NotificationIdeasActivity.this.ideaType.equals("weekend")) {
                NotificationIdeasActivity.this.startActivity(new Intent(NotificationIdeasActivity.this, WeekMovieActivity.class));
            } else if (NotificationIdeasActivity.this.ideaType.equals("fbmovie")) {
                if (DeviceUtils.isNetworkAvailable(NotificationIdeasActivity.this)) {
                    Intent fbAct = new Intent(NotificationIdeasActivity.this, FbMovieMakerActivity.class);
                    // "conditional" goes together with the sdate and edate extras below. Both
                    // times are sent as decimal strings of epoch milliseconds, not as longs, so
                    // the receiver must parse them.
                    fbAct.putExtra("type", "conditional");
                    // Date range: first day of the current month up to its last day
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    // Read before the day is moved, so sdate holds midnight at the start of day
                    // one of the current month.
                    fbAct.putExtra("sdate", "" + calendar.getTimeInMillis());
                    // getActualMaximum uses the month still held in the calendar, so in a 30-day
                    // month this sets day 30. The 23:59:59 below then makes edate the last second
                    // of that day.
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    fbAct.putExtra("edate", "" + calendar.getTimeInMillis());
                    NotificationIdeasActivity.this.startActivity(fbAct);
                    // Returning here skips the offline toast that follows.
                    return;
                }
                Toast.makeText(NotificationIdeasActivity.this, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
            } else if (DeviceUtils.isNetworkAvailable(NotificationIdeasActivity.this)) {
                Intent instaAct = new Intent(NotificationIdeasActivity.this, InstaMovieMakerActivity.class);
                instaAct.putExtra("type", "conditional");
                // Builds the same current-month range as the Facebook branch, from a fresh
                // calendar.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                instaAct.putExtra("sdate", "" + calendar.getTimeInMillis());
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                instaAct.putExtra("edate", "" + calendar.getTimeInMillis());
                NotificationIdeasActivity.this.startActivity(instaAct);
            } else {
                Toast.makeText(NotificationIdeasActivity.this, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class IdeasBackListener implements View.OnClickListener {
        public void onClick(View v) {
            // Delegates to the overridden onBackPressed, so the toolbar button and the system back
            // key both reset the task to MainActivity.
            NotificationIdeasActivity.this.onBackPressed();
        }
    }

    /**
     * Looks up views from activity_notifcation_idea, so it must run after setContentView. The next
     * button is hidden because this screen has no forward step.
     */
    private void initViews() {
        this.mTitleTextView = (TextView) findViewById(R.id.toolbar_title);
        this.mTitleTextView.setText("Story Ideas");
        this.backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        this.backButton.setOnClickListener(this.backClickListener);
        this.nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        this.nextButton.setVisibility(View.GONE);
        this.horizontalLayout = (LinearLayout) findViewById(R.id.llHSView);
        // The whole row is the tap target, and its listener reads ideaType at click time.
        this.horizontalLayout.setOnClickListener(this.horizontalClickListener);
        this.title = (TextView) findViewById(R.id.tvTitle);
        this.subTitle = (TextView) findViewById(R.id.tvSubTitle);
    }

    /**
     * Fills the title and subtitle for ideaType. For Facebook and Instagram the subtitle ends with
     * the previous month's name plus "!", and a span colours that name.
     */
    private void showIdeaText() {
        if (this.ideaType.equals("weekend")) {
            this.title.setText("CREATE WEEKEND STORY NOW");
            this.subTitle.setText("Tell this week video story to the world!");
            return;
        }
        int spanStart;
        Spannable text;
        if (this.ideaType.equals("fbmovie")) {
            String[] monthname = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Subtracting a month rolls the year back as needed. In January, get(MONTH) then
            // returns 11, so the label is "December!".
            calendar.add(Calendar.MONTH, -1);
            String lastmonth = monthname[calendar.get(Calendar.MONTH)] + "!";
            this.title.setText("CREATE FACEBOOK STORY NOW");
            // BufferType.SPANNABLE makes getText return a Spannable, which the cast two lines
            // below depends on.
            this.subTitle.setText("Enjoy Video Story from facebook photos of \n" + lastmonth, TextView.BufferType.SPANNABLE);
            // The prefix is 43 characters long, counting the newline. For "March!" the span
            // therefore covers indexes 43 to 49.
            spanStart = "Enjoy Video Story from facebook photos of \n".length();
            text = (Spannable) this.subTitle.getText();
            // Characters inserted at either edge are not coloured.
            text.setSpan(new ForegroundColorSpan(Color.parseColor("#e84f3c")), spanStart, lastmonth.length() + spanStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return;
        }
        String[] monthname = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MONTH, -1);
        String lastmonth = monthname[calendar.get(Calendar.MONTH)] + "!";
        this.title.setText("CREATE INSTAGRAM STORY NOW");
        this.subTitle.setText("Enjoy Video Story from instagram photos of \n" + lastmonth, TextView.BufferType.SPANNABLE);
        // The Instagram prefix is one character longer than the Facebook one, so the span starts
        // at index 44.
        spanStart = "Enjoy Video Story from instagram photos of \n".length();
        text = (Spannable) this.subTitle.getText();
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#e84f3c")), spanStart, lastmonth.length() + spanStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @SuppressLint("WrongConstant")
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // Back clears the task and opens MainActivity as its only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on; the flag is cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_notifcation_idea);
        // initViews and showIdeaText both read this value, so it must be stored before they are
        // called.
        this.ideaType = getIntent().getStringExtra("msg");
        initViews();
        showIdeaText();
    }

    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
