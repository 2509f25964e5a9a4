/*
 * Builds a remote-control screen for one unit and relays button presses to it. onCreateView asks
 * the backend for the unit's configuration; presentConfiguration then reads element 0 for the
 * webcam URL and unit type, and turns each later element into an InputButton placed in a
 * RelativeLayout, with a cost badge when the button costs something. A click or hold goes through
 * callNboxForButtonAndValue, which checks the balance, builds the JSON payload and may ask for
 * confirmation before calling sendData. sendData sends through ReactWrapper for version 4 and
 * otherwise over the socket, whose acknowledgement updates the button and charges coins or
 * diamonds. The MJPEG webcam stream is opened once, unsubscribed and stopped in onPause, and
 * subscribed again in onResume.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.niqdev.mjpeg.DisplayMode;
import com.github.niqdev.mjpeg.Mjpeg;
import com.github.niqdev.mjpeg.MjpegInputStream;
import com.github.niqdev.mjpeg.MjpegSurfaceView;
import com.github.niqdev.mjpeg.MjpegView;
import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.api.NboxResult;
import com.lorroto.fidyguidev2.api.nbox.InputButton;
import com.lorroto.fidyguidev2.api.nbox.ReactWrapper;
import com.lorroto.fidyguidev2.api.nbox.SocketClient;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.models.DiamondLog;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import io.socket.client.Ack;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;

public class InputFragment extends BaseFragment {

    /**
     * Read from the arguments, sent as a request parameter to the backend and put into every
     * button payload.
     */
    public int unit_id;
    private RelativeLayout contentLayout;
    private String webcamUrlString = null;
    /**
     * When true, every button is created disabled, so it only shows state.
     */
    private boolean isViewer = false;
    /**
     * Hidden until a non-empty webcam URL arrives; onPause assumes it was found in onCreateView.
     */
    public MjpegView mjpegView;
    // The opened webcam stream, kept to open it again on resume, and its pending or done subscription.
    private Observable<MjpegInputStream> webcamStream;
    private Subscription webcamSubscription;
    /**
     * unitName goes to each button and into the diamond log; unitVersion 4 switches sending to
     * ReactWrapper; unitLayout picks the button arrangement for types other than "Telesplash".
     */
    public String unitName;
    public int unitVersion;
    public int unitLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_input, container, false);
        this.contentLayout = view.findViewById(R.id.content_layout);

        // Get Data from arguments
        this.unit_id = getArguments().getInt("unit_id", 0);
        // Missing arguments fall back to 0, an empty string or false; getArguments() itself must
        // not be null.
        this.unitName = getArguments().getString("unit_name", "");
        this.isViewer = getArguments().getBoolean("is_viewer", false);
        this.unitVersion = getArguments().getInt("unit_version", 0);
        this.unitLayout = getArguments().getInt("unit_layout", 0);


        // The listener expects result.data to be a JSONArray with the unit settings first; on
        // failure nothing is built and no webcam is opened.
        BackendTask task = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {
                JSONArray configurationJSON = (JSONArray) result.data;

                presentConfiguration(configurationJSON);
            }

            @Override
            public void onFailed(APIResult result) {

            }
        });

        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("file", "nbox/get_configuration.php");
        paramsMap.put("unit_id", this.unit_id);
        paramsMap.put("with_webcam", 1);

        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramsMap);
        mjpegView = view.findViewById(R.id.mjpeg_view);

        return view;
    }


    /**
     * Element 0 holds unit-wide settings and elements 1..n each describe one button. A
     * JSONException from any get call jumps to the outer catch, so buttons already added stay and
     * the rest, and the webcam, are skipped.
     */
    public void presentConfiguration(JSONArray result) {
        try {
            JSONObject innerResult = (JSONObject) result.get(0);

            try {
                // A missing "webcam_url" is caught here and leaves the URL null, so the view stays
                // hidden and no stream opens.
                this.webcamUrlString = innerResult.getString("webcam_url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Links med login logges ikke
            Log.d(logTag, "Webcam link: " + (this.webcamUrlString != null && this.webcamUrlString.contains("@") ? "(med login)" : this.webcamUrlString));
            if (this.webcamUrlString != null && !this.webcamUrlString.isEmpty()) {
                ((MjpegSurfaceView) mjpegView).setVisibility(View.VISIBLE);
            }

            // A missing "type" throws to the outer catch before any button is made.
            String type = innerResult.getString("type");

            Logger.Log("Type: " + type);

            // Only the single-column layout uses this, for every row after the first.
            int topPadding = Helper.GetDimen(R.dimen.dp20);

            // Starts at 1 because element 0 is the settings. The index also becomes the view id,
            // and RelativeLayout rules and cost badges refer to buttons by that id.
            for (int i = 1; i < result.length(); i++) {

                // Set & Modify Button
                JSONObject object = (JSONObject) result.get(i);
                // The loop stops at the first button whose input_num is above 6, so every later
                // element is dropped too, even one with a lower input_num.
                if (this.unitLayout == 2 && object.getInt("input_num") > 6) {
                    break;
                }
                // The flags are set before updateButton so it draws with them. A disabled view
                // gets neither click nor touch-listener calls, so a viewer can't send anything.
                InputButton inputButton = new InputButton(thisActivity, object);

                inputButton.isViewer = this.isViewer;
                inputButton.unitVersion = this.unitVersion;
                inputButton.unitName = this.unitName;
                inputButton.updateButton();
                if (this.isViewer) {
                    inputButton.setEnabled(false);
                }


                // buttonWidth holds a dimen resource id, not pixels; it is converted with
                // Helper.GetDimen, and the cost badge reuses it to match the button's width.
                RelativeLayout.LayoutParams layoutParams = null;
                int buttonWidth = 0;

                int buttonHeight;

                // Telesplash draws a four-way pad from buttons 1–4 plus one wide button 5. All
                // buttons start as dp146 by dp65; i == 5 keeps dp146 and takes the long height,
                // and any other index becomes dp65 square.
                if (type.equals("Telesplash")) {

                    buttonWidth = R.dimen.dp146;
                    buttonHeight = R.dimen.dp65; // 65

                    if (i == 5) {
                        buttonHeight = R.dimen.button_long_height;
                    } else {
                        buttonWidth = R.dimen.dp65;
                    }
                    layoutParams = new RelativeLayout.LayoutParams(
                            Helper.GetDimen(buttonWidth),
                            Helper.GetDimen(buttonHeight)
                    );

                    int leftMargin = 0;
                    int topMargin = 0;

                    // Indices above 5 match no case, so they get no rules and zero margins and sit
                    // at the top-left corner.
                    switch (i) {
                        case 1: {
                            inputButton.setBackgroundResource(R.drawable.a_button_up);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                            leftMargin = Helper.GetDimen(R.dimen.dp88);
                            topMargin = Helper.GetDimen(R.dimen.dp17);
                            break;
                        }
                        case 2: {
                            inputButton.setBackgroundResource(R.drawable.a_button_right);
                            // Rules refer to the id of button 1, which is set later in its own
                            // iteration. The negative top margin raises the right button by dp15
                            // to sit beside the pad's middle.
                            layoutParams.addRule(RelativeLayout.BELOW, 1);
                            layoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
                            topMargin = (Helper.GetDimen(R.dimen.dp15) * -1);
                            break;
                        }
                        case 3:
                            inputButton.setBackgroundResource(R.drawable.a_button_down);
                            layoutParams.addRule(RelativeLayout.BELOW, 1);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                            leftMargin = Helper.GetDimen(R.dimen.dp88);
                            topMargin = Helper.GetDimen(R.dimen.dp40);
                            break;

                        case 4:
                            inputButton.setBackgroundResource(R.drawable.a_button_left);
                            layoutParams.addRule(RelativeLayout.BELOW, 1);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                            leftMargin = Helper.GetDimen(R.dimen.dp20);
                            topMargin = Helper.GetDimen(R.dimen.dp15) * -1;
                            break;
                        case 5:
                            inputButton.setBackgroundResource(R.drawable.a_button_mellem);
                            // In this branch only button 5 gets its title; the four pad buttons
                            // show just their arrow background.
                            inputButton.setText(inputButton.getButtonTitle());
                            layoutParams.addRule(RelativeLayout.RIGHT_OF, 2);
                            layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, 2);

                            leftMargin = Helper.GetDimen(R.dimen.dp30);
                            topMargin = 0;

                    }

                    // Tilføj margins til button
                    layoutParams.setMargins(leftMargin, topMargin, 0, 0);

                } else {
                    // Layout 0 stacks long buttons in one centred column; other values give 2 per
                    // row (1), a pad plus two wide buttons (2), 3 per row (3), or a zero-sized
                    // button.
                    Logger.Log("Layout: " + this.unitLayout);
                    // Default layout er 1 lang oven under hinanden
                    if (this.unitLayout == 0) {

                        inputButton.setBackgroundResource(R.drawable.a_button_long);
                        buttonWidth = R.dimen.button_long_width;
                        layoutParams = new RelativeLayout.LayoutParams(
                                Helper.GetDimen(R.dimen.button_long_width),
                                Helper.GetDimen(R.dimen.button_long_height)
                        );

                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        // Hvis den er det første - skal den "addRule(TOP)" og smide noget padding på
                        int topOffset;
                        // Only the first button is pinned to the top; each later one is placed
                        // below id i-1, the button made in the previous pass, so every pass must
                        // add its view.
                        if (i == 1) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            topOffset = Helper.GetDimen(R.dimen.dp20);

                        } else {
                            layoutParams.addRule(RelativeLayout.BELOW, (i - 1));

                            topOffset = topPadding;
                        }


                        // Tilføj margins til button
                        layoutParams.setMargins(0, topOffset, 0, 0);
                    } else if (this.unitLayout == 1) {

                        // Hvis vi skal lave 2 buttons pr. række
                        inputButton.setBackgroundResource(R.drawable.a_button_mellem);
                        // Two-per-row layout: each button is dp166 wide, with dp20 margins on both
                        // sides.
                        buttonWidth = R.dimen.dp166;
                        layoutParams = new RelativeLayout.LayoutParams(
                                Helper.GetDimen(R.dimen.dp166),
                                Helper.GetDimen(R.dimen.button_long_height)
                        );

                        int leftMargin = Helper.GetDimen(R.dimen.dp20);

                        // Row number, e.g. i = 1 or 2 gives row 1, i = 3 or 4 gives row 2, and i =
                        // 5 gives row 3.
                        int number = (int) Math.ceil(i / 2.0);

                        int topOffset;
                        if (number == 1) {

                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            topOffset = Helper.GetDimen(R.dimen.dp20);
                        } else {
                            // i-2 is the button directly above in the same column, e.g. button 4
                            // sits under button 2.
                            layoutParams.addRule(RelativeLayout.BELOW, (i - 2));

                            topOffset = Helper.GetDimen(R.dimen.dp10);
                        }

                        // Odd indices go in the left column and even ones in the right.
                        if ((i % 2) == 1) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        } else {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        }


                        // Tilføj margins til button
                        layoutParams.setMargins(leftMargin, topOffset, leftMargin, 0);

                    } else if (this.unitLayout == 2) {
                        // Modtag Fidy Layout
                        if (i == 5 || i == 6) {
                            // Layout 2 repeats the Telesplash pad for buttons 1–4 and adds wide
                            // buttons 5 and 6 to the right of button 2, stacked one under the
                            // other; other buttons are dp65 square.
                            buttonWidth = R.dimen.dp146;
                            buttonHeight = R.dimen.button_long_height;
                        } else {
                            buttonWidth = R.dimen.dp65;
                            buttonHeight = R.dimen.dp65; // 65
                        }

                        layoutParams = new RelativeLayout.LayoutParams(
                                Helper.GetDimen(buttonWidth),
                                Helper.GetDimen(buttonHeight)
                        );


                        int leftMargin = 0;
                        int topMargin = 0;

                        // Only indices 1 to 6 get rules here; the input_num check above is what
                        // usually stops the loop before a seventh button.
                        switch (i) {
                            case 1: {
                                inputButton.setBackgroundResource(R.drawable.a_button_up);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                                leftMargin = Helper.GetDimen(R.dimen.dp88);
                                topMargin = Helper.GetDimen(R.dimen.dp17);
                                break;
                            }
                            case 2: {
                                inputButton.setBackgroundResource(R.drawable.a_button_right);
                                layoutParams.addRule(RelativeLayout.BELOW, 1);
                                layoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
                                topMargin = (Helper.GetDimen(R.dimen.dp15) * -1);
                                break;
                            }
                            case 3:
                                inputButton.setBackgroundResource(R.drawable.a_button_down);
                                layoutParams.addRule(RelativeLayout.BELOW, 1);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                                leftMargin = Helper.GetDimen(R.dimen.dp88);
                                topMargin = Helper.GetDimen(R.dimen.dp40);
                                break;

                            case 4:
                                inputButton.setBackgroundResource(R.drawable.a_button_left);
                                layoutParams.addRule(RelativeLayout.BELOW, 1);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                                leftMargin = Helper.GetDimen(R.dimen.dp20);
                                topMargin = Helper.GetDimen(R.dimen.dp15) * -1;
                                break;
                            case 5:
                                inputButton.setBackgroundResource(R.drawable.a_button_mellem);
                                // Button 5 is aligned with the top of button 2 and raised by dp20;
                                // button 6 then hangs below it.
                                layoutParams.addRule(RelativeLayout.RIGHT_OF, 2);
                                layoutParams.addRule(RelativeLayout.ALIGN_TOP, 2);

                                leftMargin = Helper.GetDimen(R.dimen.dp30);
                                topMargin = Helper.GetDimen(R.dimen.dp20) * -1;

                                break;

                            case 6:
                                inputButton.setBackgroundResource(R.drawable.a_button_mellem);
                                layoutParams.addRule(RelativeLayout.RIGHT_OF, 2);
                                layoutParams.addRule(RelativeLayout.BELOW, 5);

                                leftMargin = Helper.GetDimen(R.dimen.dp30);
                                topMargin = 0;

                                break;

                        }

                        // Tilføj margins til button
                        layoutParams.setMargins(leftMargin, topMargin, 0, 0);

                    } else if (this.unitLayout == 3) {

                        // Hvis vi skal lave 3 buttons pr. række
                        inputButton.setBackgroundResource(R.drawable.a_button_mellem);
                        // Three-per-row layout, dp130 wide with a dp5 left margin.
                        buttonWidth = R.dimen.dp130;
                        layoutParams = new RelativeLayout.LayoutParams(
                                Helper.GetDimen(R.dimen.dp130),
                                Helper.GetDimen(R.dimen.button_long_height)
                        );

                        int leftMargin = Helper.GetDimen(R.dimen.dp5);

                        // Row number, e.g. i = 1..3 is row 1 and i = 4..6 is row 2. A row start (i
                        // % 3 == 1) goes to the left edge, and others go right of id i-1. For
                        // example, button 5 is right of 4 and below 2.
                        int number = (int) Math.ceil(i / 3.0);

                        int topOffset;
                        if (number == 1) {

                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            topOffset = Helper.GetDimen(R.dimen.dp20);
                        } else {
                            layoutParams.addRule(RelativeLayout.BELOW, (i - 3));

                            topOffset = Helper.GetDimen(R.dimen.dp10);
                        }

                        if ((i % 3) == 1) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        } else {
                            layoutParams.addRule(RelativeLayout.RIGHT_OF, (i - 1));
                        }


                        // Tilføj margins til button
                        layoutParams.setMargins(leftMargin, topOffset, 0, 0);
                    } else {
                        // An unknown layout value still adds the button, but with zero width and
                        // height; buttonWidth stays 0 for its cost badge.
                        layoutParams = new RelativeLayout.LayoutParams(
                                0,
                                0);
                    }

                    // This is true unless the layout is 2, and then only for i above 4, so the
                    // layout 2 pad buttons 1–4 show no title.
                    if (this.unitLayout != 2 || (this.unitLayout == 2 && i > 4)) {
                        inputButton.setText(inputButton.getButtonTitle());
                    }
                }

                // Tilføj ID, så andre elementer kan stå under
                inputButton.setId(i);

                // Tilføj klik events til knapper
                inputButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The click toggles: a stored status of 1 or 255 counts as on and sends
                        // "0", and anything else sends "1". status only changes after a successful
                        // acknowledgement.
                        Log.d("Test", "current status: " + inputButton.status);
                        String newValue = "1";
                        // Knapper der kun er tændt mens de holdes, slukkes ved klik
                        if (inputButton.configIdInt == AppConstants.ON_WHILE_HOLDING) {
                            newValue = "0";
                        } else {
                            // Hvis knappen er tændt i forvejen, så sluk den
                            if (inputButton.status == 1 || inputButton.status == 255) {
                                newValue = "0";
                            }
                        }

                        callNboxForButtonAndValue(inputButton, newValue);

                    }
                });

                // Check om den skal på når den trykkes ned
                inputButton.setOnTouchListener(new View.OnTouchListener() {
                    // A hold button sends "1" on press and "0" on release, cancel or outside.
                    // Returning true consumes those events, so the view's own click handling never
                    // sees them and setPressed has to be set by hand. Other buttons return false
                    // and are handled as normal clicks.
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        Logger.Log("onTouch! " + event.getAction());

                        if (inputButton.configIdInt != AppConstants.ON_WHILE_HOLDING) {
                            return false;
                        }

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            view.setPressed(true);

                            callNboxForButtonAndValue(inputButton, "1");

                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            callNboxForButtonAndValue(inputButton, "0");

                            view.setPressed(false);

                            return true;
                        }

                        return false;
                    }
                });

                // The layout params must be set before addView so the relative rules take effect
                // for this child.
                inputButton.setLayoutParams(layoutParams);
                // Tilføj button til layout
                contentLayout.addView(inputButton);


                // For a paid button, bottom padding makes room for a badge with the price icon and
                // the cost text. The badge has the button's width and is aligned to its baseline
                // and left edge through id i. The dp3 elevation draws it above its sibling views.
                if (inputButton.costInt > 0) {

                    inputButton.setPadding(0, 0, 0, Helper.GetDimen(R.dimen.dp15));

                    LinearLayout costLayout = new LinearLayout(this.thisActivity);

                    RelativeLayout.LayoutParams costLayoutParams = new RelativeLayout.LayoutParams(
                            Helper.GetDimen(buttonWidth),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    costLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, i);
                    costLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, i);

                    costLayout.setGravity(Gravity.CENTER);
                    costLayout.setElevation(Helper.GetDimen(R.dimen.dp3));

                    costLayout.setLayoutParams(costLayoutParams);

                    // Lav image view
                    ImageView imageView = new ImageView(this.thisActivity);
                    // COST_TYPE_NUGGET shows the nugget icon; any other value shows the diamond
                    // icon.
                    if (inputButton.costType == InputButton.COST_TYPE_NUGGET) {
                        imageView.setImageResource(R.drawable.button_nugget);
                    } else {
                        imageView.setImageResource(R.drawable.button_diamant_menu);
                    }


                    RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(Helper.GetDimen(R.dimen.dp17), Helper.GetDimen(R.dimen.dp17));
                    imageLayoutParams.setMargins(0, Helper.GetDimen(R.dimen.dp5), 0, 0);
                    imageView.setLayoutParams(imageLayoutParams);

                    // Lav textview
                    TextView textView = new TextView(this.thisActivity);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Helper.GetDimen(R.dimen.sp14));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    // Shows the cost string as given, after " : ".
                    textView.setText(" : " + inputButton.cost);

                    RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Helper.GetDimen(R.dimen.dp20));
                    textLayoutParams.setMargins(0, Helper.GetDimen(R.dimen.dp3), 0, 0);
                    textView.setLayoutParams(textLayoutParams);

                    costLayout.addView(imageView);
                    costLayout.addView(textView);

                    contentLayout.addView(costLayout);

                }
            }

            if (this.webcamUrlString != null && !this.webcamUrlString.isEmpty()) {

                // check for credentials
                String credentialString = "";
                // Takes the text between the first "//" and the first "@"; a URL with no "@" keeps
                // both credentials empty.
                if (this.webcamUrlString.indexOf("@") != -1) {
                    credentialString = this.webcamUrlString.substring(this.webcamUrlString.indexOf("//") + 2, this.webcamUrlString.indexOf("@"));

                }
                String username = "";
                String password = "";

                // Only the first two parts of a split on ":" are used, so with "u" alone the
                // password is empty.
                if (credentialString.length() > 0) {
                    String[] spl = credentialString.split(":");
                    username = spl[0];
                    password = spl.length > 1 ? spl[1] : "";
                }
                Log.d(logTag, "User : " + username);
                String newUrl = this.webcamUrlString.replace(credentialString + "@", "");
                Log.d(logTag, "new url: " + newUrl);

                // The library opens the stream with a 5-second timeout.
                this.webcamStream = Mjpeg.newInstance()
                        .credential(username, password)
                        .open(newUrl, 5);
                // The Observable is kept in a field so onResume can subscribe to it again.
                playWebcamStream();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the click and touch listeners. It returns early if the balance is too low;
     * otherwise it builds the payload and either sends it at once or after a diamond confirmation.
     */
    private void callNboxForButtonAndValue(final InputButton inputButton, String newValue) {
        // Switching off ("0", also a hold button's release) is free, so it is neither checked nor asked.
        int costInt = newValue.equals("0") ? 0 : inputButton.costInt;
        // Check: Hvis dette koster coins - eller diamanter
        if ((costInt > CoinManager.getInstance().getCoins()) && inputButton.costType == InputButton.COST_TYPE_NUGGET || (costInt > CoinManager.getInstance().getDiamonds()) && inputButton.costType == InputButton.COST_TYPE_DIAMOND) {
            // Reached when cost > coins for a nugget button, or cost > diamonds for a diamond
            // button. For example, a cost of 3 with 2 coins shows this alert and sends nothing;
            // other cost types are never blocked.
            Helper.ShowAlert("OBS!", "Du har desværre ikke nok nuggets/diamanter til at prøve denne forlystelse.");
            return;
        }



        // Start med at lave data ting
        JSONObject object = new JSONObject();

        // Tilføj alle til JSON.. og skål
        try {
            // A failed put is only printed, and the payload is still sent without the missing
            // keys.
            object.put("input_num", inputButton.inputNum);
            object.put("input_id", inputButton.inputId);
            object.put("device_id", inputButton.deviceId);
            object.put("new_value", newValue);
            object.put("udid", Helper.GetUUID());
            object.put("unit_id", this.unit_id);


            // Only timed buttons carry "on_for", the run time that sendData later reads as
            // seconds.
            if (inputButton.configIdInt == AppConstants.ON_FOR_X) {
                object.put("on_for", inputButton.onForX);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Spending diamonds needs a confirmation; "Nej" dismisses without sending, and "Ja" does
        // what the else branch does.
        if (costInt > 0 && inputButton.costType == InputButton.COST_TYPE_DIAMOND) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this.thisActivity);
            dialog.setTitle("OBS!");
            dialog.setMessage("Du skal til at bruge Diamanter. Er du sikker på at du vil forsætte?");
            dialog.setCancelable(true);

            dialog.setNegativeButton("Nej", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Disabled until the reply arrives, except hold buttons, since a disabled view
                    // stops its touch listener and the release "0" would never be sent.
                    if (inputButton.configIdInt != AppConstants.ON_WHILE_HOLDING) {
                        inputButton.setEnabled(false);
                    }

                    // Her sender vi data til server
                    sendData(inputButton, object, newValue);
                }
            });

            dialog.create().show();
        } else {

            if (inputButton.configIdInt != AppConstants.ON_WHILE_HOLDING) {
                inputButton.setEnabled(false);
            }

            // Her sender vi data til server
            sendData(inputButton, object, newValue);
        }

    }

    /**
     * There are two paths. Version 4 renames keys for ReactWrapper and returns at once, with no
     * status update or charge here. Other versions emit on the socket and handle the
     * acknowledgement.
     */
    public void sendData(final InputButton inputButton, JSONObject object, final String newValue) {
        // Version 4 sender via ReactWrapper i stedet for socket
        if (this.unitVersion == 4) {
            // The same button event name serves as "function" for ReactWrapper and as the socket
            // event name below.
            String eventType = inputButton.getEvent();

            try {
                // Copies new_value to new_val and on_for to x; the original keys stay in the
                // object too.
                object.put("function", eventType);
                object.put("new_val", object.get("new_value"));
                if (object.has("on_for")) {
                    object.put("x", object.get("on_for"));
                }
                ReactWrapper.getInstance().send(inputButton, object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // Kald til socket med knappens event
        SocketClient.getInstance().socket.emit(inputButton.getEvent(), object, new Ack() {

            // The acknowledgement runs on the socket client's thread, which is why every view and
            // CoinManager change below goes through runOnUiThread. args[0] must be a JSONObject.
            @Override
            public void call(Object... args) {
                JSONObject object = (JSONObject) args[0];
                final NboxResult result = new NboxResult(object);
                Log.d(logTag, "Callback! Result: " + result.result + " newVal: " + newValue);

                // On success, a timed button stays disabled for onForX seconds, e.g. "10" gives
                // 10000 ms. A non-numeric onForX throws NumberFormatException in parseInt.
                if (result.isSuccess()) {
                    // Hvis dette skal have timer
                    if (inputButton.configIdInt == AppConstants.ON_FOR_X) {
                        inputButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(logTag, "On for x timer!");
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        inputButton.setEnabled(true);
                                    }
                                });

                                // The status drops back to off when the timer ends, but the button
                                // is not redrawn with updateButton here.
                                inputButton.status = 0;
                            }
                        }, Integer.parseInt(inputButton.onForX) * 1000);
                    } else {
                        // For other buttons, the sent value becomes the stored status ("0" or
                        // "1"), which the next click reads to choose between on and off.
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                inputButton.setEnabled(true);
                                inputButton.status = Integer.parseInt(newValue);
                                inputButton.updateButton();
                            }
                        });
                    }

                    // Træk prisen fra, én coin/diamant ad gangen; at slukke ("0") er gratis
                    final int costInt = newValue.equals("0") ? 0 : inputButton.costInt;
                    // One useCoin or useDiamond call per unit of cost, each queued on the UI
                    // thread, so a cost of 3 makes three calls. A hold button pays again on each
                    // press.
                    for (int i = 0; i < costInt; i++) {
                        Log.d(logTag, "Using coins");

                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (inputButton.costType == InputButton.COST_TYPE_NUGGET) {
                                    CoinManager.getInstance().useCoin();
                                } else if (inputButton.costType == InputButton.COST_TYPE_DIAMOND) {
                                    CoinManager.getInstance().useDiamond();
                                }
                            }
                        });


                    }

                    // A diamond spend is also logged once, with the whole amount as a single use
                    // entry.
                    if (costInt > 0 && inputButton.costType == InputButton.COST_TYPE_DIAMOND) {

                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CoinManager.getInstance().addToDiamondLog(DiamondLog.DIRECTION_USE, costInt, 0, unitName, inputButton.inputIdInt);
                            }
                        });
                    }

                } else {
                    // Vis popup med besked
                    thisActivity.runOnUiThread(new Runnable() {
                        // This alert can't be cancelled, and the button is enabled again right
                        // after it is shown rather than when it is confirmed.
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                            builder.setTitle("OBS!");
                            builder.setMessage(result.message);
                            builder.setCancelable(false);

                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // LOCK_EXPIRED leaves the screen once the user confirms the
                                    // message.
                                    if (result.errorCode == NboxResult.LOCK_EXPIRED) {
                                        thisActivity.onBackPressed();
                                    }
                                }
                            });
                            builder.create().show();
                            inputButton.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * webcamStream stays null until presentConfiguration opens a stream, so a resume before the
     * configuration arrives plays nothing; the first playback is started by presentConfiguration.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A stream stopped in onPause is opened again, as presentConfiguration first did.
        if (this.webcamStream != null) {
            playWebcamStream();
        }
    }

    // Shows the kept stream in the view once it arrives.
    private void playWebcamStream() {
        // The subscription is kept so onPause can cancel it. Each stream that arrives becomes the
        // view's source with best-fit scaling and an FPS overlay; errors are only logged.
        this.webcamSubscription = this.webcamStream
                .subscribe(
                        inputStream -> {
                            mjpegView.setSource(inputStream);
                            mjpegView.setDisplayMode(DisplayMode.BEST_FIT);
                            mjpegView.showFps(true);
                        },
                        throwable -> Log.e(logTag, "mjpeg error", throwable)
                );
    }

    /**
     * Unsubscribes first, then, if the view is streaming, stops playback on an AsyncTask thread
     * rather than the main thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        // A stream still connecting is not shown once it arrives.
        if (this.webcamSubscription != null) {
            this.webcamSubscription.unsubscribe();
        }
        if (this.mjpegView.isStreaming()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mjpegView.stopPlayback();
                }
            });
        }
    }
}
