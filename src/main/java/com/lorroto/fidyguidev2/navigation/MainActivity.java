package com.lorroto.fidyguidev2.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.LBMManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.managers.StateManager;
import com.lorroto.fidyguidev2.models.Message;
import com.lorroto.fidyguidev2.navigation.customs.MyHorizontalScrollView;
import com.lorroto.fidyguidev2.navigation.fragments.MessageListFragment;
import com.lorroto.fidyguidev2.navigation.fragments.info.BuyTicketFragment;
import com.lorroto.fidyguidev2.navigation.fragments.info.HomepageFragment;
import com.lorroto.fidyguidev2.navigation.fragments.info.OpeningHoursFragment;
import com.lorroto.fidyguidev2.navigation.fragments.info.WeatherFragment;
import com.lorroto.fidyguidev2.navigation.fragments.map.MyMapFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.DiamondsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.MFCategoryFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.NuggetsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.ScorecardFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.TeleremoteFragment;

import java.util.Random;
import java.util.Stack;

import io.realm.RealmResults;

/**
 * Hosts the main carousel (MobilSjov, Info, Map), a sub carousel rebuilt for the chosen main item,
 * the content fragment stack and a slide-in message panel with an unread badge. Carousel indices
 * are 1-based.
 */
public class MainActivity extends Activity {

    public String logString = "";
    public String logTag = "MainActivity";

    public Stack<Fragment> fragments = new Stack<>();
    boolean connected = false;
    MyHorizontalScrollView subCarousel;
    MyHorizontalScrollView mainCarousel;
    int menuItemWidth;

    int numMenuItems = 3;
    int numSubMenuItems = 0;
    int currentMenuIndex = 0;
    int currentSubMenuIndex = 0;

    boolean isStarted = false;

    public boolean isMessageViewShown = true;

    public RelativeLayout messageViewContainer;
    public ImageView scrubView;

    public float downY;
    public float upY;

    public Fragment currentMessageFragment = null;

    public static final int BUY_TICKET_INDEX = 4;
    public static final int SCORECARD_INDEX = 4;

    public static final int WEATHER_INDEX = 1;
    public static final int TELEREMOTE_INDEX = 2;
    public static final int DIAMONDS_INDEX = 3;

    public static final int OPENING_HOURS_INDEX = 2;

    public static final int INFO_INDEX = 2;

    public static final int HOMEPAGE_INDEX = 3;

    public static final int MAP_INDEX = 3;

    public static final int NUGGETS_INDEX = 1;

    public static final int SMS_INDEX = 5;

    public static final int MOBILSJOV_INDEX = 1;

    public static final int MAIN_CAROUSEL_TAG = 999;

    public static final int SUB_CAROUSEL_TAG = 1999;

    public TextView badgeTextView;

    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        // Registers this activity with StateManager before any other setup runs.
        StateManager.getInstance().mainActivity = this;

        this.menuItemWidth = Helper.GetDimen(R.dimen.carousel_item_width);

        this.mainCarousel = this.findViewById(R.id.main_carousel);

        // Returning false leaves scrolling to the scroll view. On release it starts the task that
        // reports when scrolling has stopped, which then snaps to the nearest item.
        this.mainCarousel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mainCarousel.startScrollerTask();
                }
                return false;
            }
        });

        this.mainCarousel.setOnScrollStoppedListener(
            new MyHorizontalScrollView.OnScrollStoppedListener() {
                @Override
                public void onScrollStopped() {
                    Logger.Log("main carousel stopped");
                    onScrollViewStopped(mainCarousel);
                }
            });

        this.subCarousel = this.findViewById(R.id.sub_carousel);
        // Same release handling for the sub carousel.
        this.subCarousel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    subCarousel.startScrollerTask();
                }
                return false;
            }
        });

        this.subCarousel.setOnScrollStoppedListener(
            new MyHorizontalScrollView.OnScrollStoppedListener() {
                @Override
                public void onScrollStopped() {
                    Logger.Log("sub carousel stopped");
                    onScrollViewStopped(subCarousel);
                }
            });

        // Runs before the menus are built, so the explanation dialog can appear right at startup.
        handleLocationPermission();

        this.populateMenu();

        this.messageViewContainer = this.findViewById(R.id.message_view_container);

        this.scrubView = this.findViewById(R.id.scrub);

        // The scrub view's background must be an AnimationDrawable, otherwise this cast throws.
        AnimationDrawable scrubAnimation = (AnimationDrawable) this.scrubView.getBackground();
        scrubAnimation.start();

        this.scrubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.Log("OnClick");

                toggleMessageView();
            }
        });

        RelativeLayout badgeWrapperView = this.findViewById(R.id.badge_wrapper);

        badgeWrapperView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });

        ImageView messageViewDecoration = this.findViewById(R.id.message_view_decoration);

        messageViewDecoration.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });

        this.scrubView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });

        // The message list goes into its own container, separate from the fragment stack in
        // R.id.content.
        switchMessageFragment(new MessageListFragment());

        this.badgeTextView = this.findViewById(R.id.badge_text_view);

        // Must run after badgeTextView is assigned on the line above.
        refreshMessageBadge();
    }

    /**
     * Shared vertical gesture handler for the badge, the decoration and the scrub view. Returning
     * true on ACTION_DOWN is what makes Android deliver the later ACTION_UP to this listener.
     */
    public boolean handleTouch(View v, MotionEvent event) {
        Logger.Log("OnTouch: " + event.getAction());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.downY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                this.upY = event.getY();

                // Positive when the finger moved up, since screen y grows downward.
                float deltaY = this.downY - this.upY;

                Logger.Log("delta: " + deltaY);

                // Movements larger than dp30 count as a swipe with a fixed direction. Smaller ones
                // fall through and toggle the message view.
                if (Math.abs(deltaY) > Helper.GetDimen(R.dimen.dp30)) {
                    Logger.Log("Flinging!");
                    // An upward swipe hides the messages by sliding them up to minus_dp500. A
                    // downward swipe shows them.
                    if (deltaY >= 0) {
                        this.animateMessagesOut();
                    } else {
                        this.animateMessagesIn();
                    }
                    return true;
                }

                Logger.Log("just toggle, not flinging");

                this.toggleMessageView();
            }
        }

        return false;
    }

    /**
     * Counts stored messages not yet viewed. An empty result shows "0".
     */
    public void refreshMessageBadge() {
        RealmResults<Message> unreadMessages = RealmManager.getInstance().getRealm()
                                                           .where(Message.class)
                                                           .equalTo("isStored", true)
                                                           .equalTo("viewed", false)
                                                           .findAll();

        this.badgeTextView.setText("" + unreadMessages.size());
    }

    /**
     * Snaps the carousel to the nearest item, which also switches content if that item differs
     * from the current one.
     */
    public void onScrollViewStopped(HorizontalScrollView view) {
        int leastDiffIndex = this.getItemIndexForScrollView(view);

        Log.d(this.logTag, "scroll stopped at: " + leastDiffIndex);

        // scroll to nearest index,
        this.scrollToIndex(leastDiffIndex, view);
    }

    /**
     * Scrolls to the 1-based index and then switches content. Index n maps to x = menuItemWidth *
     * (n - 1), so with width 200, index 3 scrolls to 400 and index 1 to 0.
     */
    public void scrollToIndex(int index, HorizontalScrollView scrollView) {

        if (index == 1) {
            scrollView.smoothScrollTo(0, 0);
        } else {
            scrollView.smoothScrollTo(this.menuItemWidth * (index - 1), 0);
        }

        int tag = Integer.parseInt((String)scrollView.getTag());

        Logger.Log("scrolling to index: " + index + " tag: " + tag);

        if (tag == MAIN_CAROUSEL_TAG) {
            // Selecting the index that is already current does nothing, so the menu is not rebuilt
            // and the fragment not pushed again. currentMenuIndex starts at 0, so the first
            // selection always switches.
            if (this.currentMenuIndex != index) {
                // The sub carousel is hidden while the main selection changes. Info and MobilSjov
                // show it again, and Map keeps it hidden.
                this.subCarousel.setVisibility(View.GONE);

                this.switchToIndex(index, scrollView);
            } else {
                Logger.Log("same index - not switching");
            }
        } else {
            if (this.currentSubMenuIndex != index) {
                this.switchToIndex(index, scrollView);
            } else {
                Logger.Log("same sub index - not switching");
            }
        }
    }

    /**
     * The index constants overlap (2 is INFO_INDEX, TELEREMOTE_INDEX and OPENING_HOURS_INDEX), so
     * an index means something only together with the carousel tag and, for the sub carousel,
     * currentMenuIndex.
     */
    public void switchToIndex(int index, HorizontalScrollView scrollView) {
        int tag = Integer.parseInt((String)scrollView.getTag());

        Logger.Log("Tag: " + tag + " currentmenuindex: " + this.currentMenuIndex +
                " currentSubMenuIndex: " + this.currentSubMenuIndex + " index: " + index);

        if (tag == MAIN_CAROUSEL_TAG) {
            this.currentMenuIndex = index;
            // Resets the sub index so that any sub item, including the one at the same position as
            // before, counts as a change after the rebuild.
            this.currentSubMenuIndex = 0;

            LinearLayout subMenuContent = this.findViewById(R.id.sub_menu_content);
            // The sub menu builders only append views, so the old items must be removed first or
            // they would pile up.
            subMenuContent.removeAllViews();
            this.subCarousel.scrollTo(0, 0);

            if (index == MOBILSJOV_INDEX) {
                this.mobilSjovMenu();
            } else if (index == INFO_INDEX) {
                this.infoMenu();
            } else if (index == MAP_INDEX) {
                this.mapMenu();
            }
        } else if (tag == SUB_CAROUSEL_TAG) {
            this.currentSubMenuIndex = index;

            if (this.currentMenuIndex == INFO_INDEX) {
                if (index == WEATHER_INDEX) {
                    this.pushFragment(new WeatherFragment(), true, true);
                } else if (index == OPENING_HOURS_INDEX) {
                    this.pushFragment(new OpeningHoursFragment(), true, true);
                } else if (index == HOMEPAGE_INDEX) {
                    this.pushFragment(new HomepageFragment(), true, true);
                } else if (index == BUY_TICKET_INDEX) {
                    this.pushFragment(new BuyTicketFragment(), true, true);
                }
            } else if (this.currentMenuIndex == MOBILSJOV_INDEX) {
                if (index == NUGGETS_INDEX) {
                    this.pushFragment(new NuggetsFragment(), true, true);
                } else if (index == TELEREMOTE_INDEX) {
                    this.pushFragment(new TeleremoteFragment(), true, true);
                } else if (index == DIAMONDS_INDEX) {
                    this.pushFragment(new DiamondsFragment(), true, true);
                } else if (index == SCORECARD_INDEX) {
                    this.pushFragment(new ScorecardFragment(), true, true);
                } else if (index == SMS_INDEX) {
                    this.pushFragment(new MFCategoryFragment(), true, true);
                }
            }
        }
    }

    public void infoMenu() {
        // Four sub items, used by getItemIndexForScrollView as the highest index for the sub
        // carousel.
        this.numSubMenuItems = 4;

        this.subCarousel.setVisibility(View.VISIBLE);

        LinearLayout subMenuContent = this.findViewById(R.id.sub_menu_content);

        // End padding with the same width that getItemIndexForScrollView subtracts twice from the
        // content width.
        RelativeLayout.LayoutParams horizontalLayoutParams = new RelativeLayout.LayoutParams(
            Helper.GetDimen(R.dimen.carousel_padding), Helper.GetDimen(R.dimen.carousel_height));

        View paddingView = new View(this);
        paddingView.setLayoutParams(horizontalLayoutParams);
        subMenuContent.addView(paddingView);

        RelativeLayout.LayoutParams menuItemLayoutParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout vejretMenuItem = new RelativeLayout(this);

        vejretMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sub item click passes its own 1-based position, matching the order the
                // items are added.
                scrollToIndex(WEATHER_INDEX, subCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, vejretMenuItem);

        ImageView vejretIconView = vejretMenuItem.findViewById(R.id.menu_icon);
        vejretIconView.setImageResource(R.drawable.button_vejret_menu);

        TextView vejretTitleView = vejretMenuItem.findViewById(R.id.menu_title);
        vejretTitleView.setText("Vejret");

        vejretMenuItem.setLayoutParams(menuItemLayoutParams);

        subMenuContent.addView(vejretMenuItem);

        RelativeLayout aabningstiderMenuItem = new RelativeLayout(this);

        aabningstiderMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(OPENING_HOURS_INDEX, subCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, aabningstiderMenuItem);

        ImageView aabningstiderIconView = aabningstiderMenuItem.findViewById(R.id.menu_icon);
        aabningstiderIconView.setImageResource(R.drawable.button_aabningstider_menu);

        TextView aabningstiderTitleView = aabningstiderMenuItem.findViewById(R.id.menu_title);
        aabningstiderTitleView.setText("Åbningstider");

        aabningstiderMenuItem.setLayoutParams(menuItemLayoutParams);

        subMenuContent.addView(aabningstiderMenuItem);

        RelativeLayout hjemmesideMenuItem = new RelativeLayout(this);

        hjemmesideMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(HOMEPAGE_INDEX, subCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, hjemmesideMenuItem);

        ImageView hjemmesideIconView = hjemmesideMenuItem.findViewById(R.id.menu_icon);
        hjemmesideIconView.setImageResource(R.drawable.button_hjemmeside_menu);

        TextView hjemmesideTitleView = hjemmesideMenuItem.findViewById(R.id.menu_title);
        hjemmesideTitleView.setText("Hjemmeside");

        hjemmesideMenuItem.setLayoutParams(menuItemLayoutParams);

        subMenuContent.addView(hjemmesideMenuItem);

        RelativeLayout biletsalgMenuItem = new RelativeLayout(this);

        biletsalgMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(BUY_TICKET_INDEX, subCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, biletsalgMenuItem);

        ImageView biletsalgIconView = biletsalgMenuItem.findViewById(R.id.menu_icon);
        biletsalgIconView.setImageResource(R.drawable.button_shop_menu);

        TextView biletsalgTitleView = biletsalgMenuItem.findViewById(R.id.menu_title);
        biletsalgTitleView.setText("Køb billet");

        biletsalgMenuItem.setLayoutParams(menuItemLayoutParams);

        subMenuContent.addView(biletsalgMenuItem);

        View paddingView2 = new View(this);
        paddingView2.setLayoutParams(horizontalLayoutParams);
        subMenuContent.addView(paddingView2);

        Handler handler = new Handler();

        Runnable r = new Runnable() {
            public void run() {
                // The post runs later on the main thread, after this method has returned and all
                // items have been added.
                scrollToIndex(OPENING_HOURS_INDEX, subCarousel);
            }
        };

        handler.postDelayed(r, 200);
    }

    public void mobilSjovMenu() {

        // Four items are built here, so the highest sub index reachable by scrolling is 4.
        this.numSubMenuItems = 4;

        this.subCarousel.setVisibility(View.VISIBLE);

        LinearLayout subMenuContent = this.findViewById(R.id.sub_menu_content);

        RelativeLayout.LayoutParams horizontalLayoutParams = new RelativeLayout.LayoutParams(
            Helper.GetDimen(R.dimen.carousel_padding), Helper.GetDimen(R.dimen.carousel_height));

        View paddingView = new View(this);
        paddingView.setLayoutParams(horizontalLayoutParams);
        subMenuContent.addView(paddingView);

        RelativeLayout.LayoutParams menuItemLayoutParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout nuggetsMenuItem = new RelativeLayout(this);

        nuggetsMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(NUGGETS_INDEX, subCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, nuggetsMenuItem);

        ImageView nuggetsIconView = nuggetsMenuItem.findViewById(R.id.menu_icon);
        nuggetsIconView.setImageResource(R.drawable.button_nuggets_menu);

        TextView nuggetsTitleView = nuggetsMenuItem.findViewById(R.id.menu_title);
        nuggetsTitleView.setText("Guld Nuggets");

        nuggetsMenuItem.setLayoutParams(menuItemLayoutParams);

        subMenuContent.addView(nuggetsMenuItem);

        RelativeLayout teleRemoteMenuItem = new RelativeLayout(this);

        teleRemoteMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(TELEREMOTE_INDEX, subCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, teleRemoteMenuItem);

        ImageView teleRemoteIconView = teleRemoteMenuItem.findViewById(R.id.menu_icon);
        teleRemoteIconView.setImageResource(R.drawable.button_teleremote_menu);

        TextView teleRemoteTitleView = teleRemoteMenuItem.findViewById(R.id.menu_title);
        teleRemoteTitleView.setText("Teleremote");

        teleRemoteMenuItem.setLayoutParams(menuItemLayoutParams);

        subMenuContent.addView(teleRemoteMenuItem);

        RelativeLayout diamantMenuItem = new RelativeLayout(this);

        diamantMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(DIAMONDS_INDEX, subCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, diamantMenuItem);

        ImageView diamantIconView = diamantMenuItem.findViewById(R.id.menu_icon);
        diamantIconView.setImageResource(R.drawable.button_diamant_menu);

        TextView diamantTitleView = diamantMenuItem.findViewById(R.id.menu_title);
        diamantTitleView.setText("Diamanter");

        diamantMenuItem.setLayoutParams(menuItemLayoutParams);

        subMenuContent.addView(diamantMenuItem);

        RelativeLayout scorecardMenuItem = new RelativeLayout(this);

        scorecardMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(SCORECARD_INDEX, subCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, scorecardMenuItem);

        ImageView scorecardIconView = scorecardMenuItem.findViewById(R.id.menu_icon);
        scorecardIconView.setImageResource(R.drawable.button_golf_menu);

        TextView scorecardTitleView = scorecardMenuItem.findViewById(R.id.menu_title);
        scorecardTitleView.setText("Scorecard");

        scorecardMenuItem.setLayoutParams(menuItemLayoutParams);

        subMenuContent.addView(scorecardMenuItem);

        View paddingView2 = new View(this);
        paddingView2.setLayoutParams(horizontalLayoutParams);
        subMenuContent.addView(paddingView2);

        Handler handler = new Handler();

        Runnable r = new Runnable() {
            public void run() {
                // Preselects Teleremote once this method has returned and the items are in place.
                scrollToIndex(TELEREMOTE_INDEX, subCarousel);
            }
        };

        handler.postDelayed(r, 200);
    }

    public void mapMenu() {
        // Map has no sub menu and opens its fragment as the new root of the stack.
        this.subCarousel.setVisibility(View.GONE);
        this.pushFragment(new MyMapFragment(), true, true);
    }

    /**
     * Maps a carousel's scroll offset to a 1-based item index. The view's tag must be a String
     * holding a number, and 999 or 1999 pick which item count bounds the result. Example with
     * menuItemWidth 200: scrollX 250 gives round(250 / 200 + 1) = round(2.25) = 2, and scrollX 0
     * gives 1.
     */
    public int getItemIndexForScrollView(HorizontalScrollView view) {
        int maxIndex = 0;
        int tag = Integer.parseInt((String)view.getTag());

        if (tag == MAIN_CAROUSEL_TAG) {
            maxIndex = this.numMenuItems;
        } else if (tag == SUB_CAROUSEL_TAG){
            maxIndex = this.numSubMenuItems;
        }

        int scrollX = view.getScrollX();
        // The content width minus the two padding views of carousel_padding each, which every menu
        // builder adds at both ends. If that padding changes in one place, change it in the other.
        int scrollerWidth = view.getChildAt(0).getWidth() - Helper.GetDimen(R.dimen.carousel_padding) * 2;

        if (scrollX > 0 && scrollX < this.menuItemWidth / 2) {
            // is close to start, but not start
            return 1;
        } else if (scrollX > scrollerWidth - this.menuItemWidth / 2) {
            // is close to the end, but not end
            return maxIndex;
        }

        return (int) Math.round((double) scrollX / this.menuItemWidth + 1);
    }

    public void populateMenu() {
        LinearLayout menuContent = this.findViewById(R.id.menu_content);

        // The main menu padding is dp65 high, while the sub menus use carousel_height.
        RelativeLayout.LayoutParams horizontalLayoutParams =
            new RelativeLayout.LayoutParams(Helper.GetDimen(R.dimen.carousel_padding),
                                            Helper.GetDimen(R.dimen.dp65));

        View paddingView = new View(this);
        paddingView.setLayoutParams(horizontalLayoutParams);
        menuContent.addView(paddingView);

        RelativeLayout.LayoutParams menuItemLayoutParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout mobileFunMenuItem = new RelativeLayout(this);

        mobileFunMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Main item positions must stay in line with MOBILSJOV_INDEX, INFO_INDEX and
                // MAP_INDEX, since clicks and scrolling both select by these values.
                scrollToIndex(MOBILSJOV_INDEX, mainCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, mobileFunMenuItem);

        ImageView mobileFunIconView = mobileFunMenuItem.findViewById(R.id.menu_icon);
        mobileFunIconView.setImageResource(R.drawable.button_mobilsjov_menu);

        TextView mobileFunTitleView = mobileFunMenuItem.findViewById(R.id.menu_title);
        mobileFunTitleView.setText("MobilSjov");

        mobileFunMenuItem.setLayoutParams(menuItemLayoutParams);

        menuContent.addView(mobileFunMenuItem);

        RelativeLayout infoMenuItem = new RelativeLayout(this);

        infoMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(INFO_INDEX, mainCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, infoMenuItem);

        ImageView infoIconView = infoMenuItem.findViewById(R.id.menu_icon);
        infoIconView.setImageResource(R.drawable.button_info_menu);

        TextView infoTitleView = infoMenuItem.findViewById(R.id.menu_title);
        infoTitleView.setText("Info");

        infoMenuItem.setLayoutParams(menuItemLayoutParams);

        menuContent.addView(infoMenuItem);

        RelativeLayout mapMenuItem = new RelativeLayout(this);

        mapMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToIndex(MAP_INDEX, mainCarousel);
            }
        });

        this.getLayoutInflater().inflate(R.layout.view_menu_item, mapMenuItem);

        ImageView mapIconView = mapMenuItem.findViewById(R.id.menu_icon);
        mapIconView.setImageResource(R.drawable.button_kort_menu);

        TextView mapTitleView = mapMenuItem.findViewById(R.id.menu_title);
        mapTitleView.setText("Kort");

        mapMenuItem.setLayoutParams(menuItemLayoutParams);

        menuContent.addView(mapMenuItem);

        View paddingView2 = new View(this);
        paddingView2.setLayoutParams(horizontalLayoutParams);
        menuContent.addView(paddingView2);
    }

    public void handleLocationPermission() {
        int permissionCheckFineLocation =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED) {
            Logger.Log("Location", "Location permission already granted");

            LBMManager.getInstance().startLocationManager();
        } else {
            Logger.Log("Location", "Request Location permission");

            requestLocationPermission();
        }
    }

    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The system request is made only after the user taps OK in this explanation dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                                          .setTitle("Sommerland mangler din position")
                                          .setMessage("Din placering bruges til at give dig lokationsbestemt information og underholdning.")
                                          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog,
                                                                  int which) {

                                                  ActivityCompat.requestPermissions(
                                                      MainActivity.this,
                                                      new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                                              }
                                          })
                                          .create();

            alertDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // An empty grantResults array, which Android delivers for a cancelled request, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted!
                    if (ContextCompat.checkSelfPermission(
                            MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        Log.d("Location", "GRANTED PERMISSION");

                        // Location tracking starts only here or in handleLocationPermission when
                        // the permission is already held.
                        LBMManager.getInstance().startLocationManager();
                    }

                } else {
                    Logger.Log("Location", "Location permission denied :<");

                    // Permission denied!
                }

                return;
            }
        }
    }

    public void switchMessageFragment(Fragment fragment) {
        // Keeps a reference to the message fragment shown now. It is not added to the fragments
        // stack.
        this.currentMessageFragment = fragment;

        FragmentTransaction fTransaction = this.getFragmentManager().beginTransaction();
        fTransaction.replace(R.id.messages_content, fragment);
        fTransaction.commit();
    }

    /**
     * With pop set, the stack is cleared before the push, so the new fragment becomes the only
     * entry and Back from it opens the exit dialog. The push argument is not consulted here; the
     * fragment is always pushed.
     */
    public void pushFragment(Fragment fragment, boolean push, boolean pop) {
        if (pop) {
            this.fragments.clear();
        }

        this.pushFragment(fragment, true);
    }

    public void pushFragment(Fragment fragment) {
        this.pushFragment(fragment, true);
    }

    public void pushFragment(Fragment fragment, boolean push) {
        FragmentTransaction fTransaction = this.getFragmentManager().beginTransaction();
        fTransaction.replace(R.id.content, fragment);
        fTransaction.commit();

        if (push) {
            this.fragments.push(fragment);
        }
    }

    public void popFragment() {
        this.popFragment(1);
    }

    /**
     * Pops every entry except the bottom one.
     */
    public void popToStart() { this.popFragment(this.fragments.size() - 1); }

    /**
     * Pops only when at least one fragment would remain. Example: with 3 entries and popLevel 1,
     * two remain and the new top is shown. With 1 entry, nothing happens.
     */
    public void popFragment(int popLevel) {
        Log.d("Main", "pop!!");

        if (this.fragments.size() - popLevel >= 1) {
            for (int i = 1; i <= popLevel; i++) {
                this.fragments.pop();
            }

            Fragment nextFragment = this.fragments.peek();

            // Passing false re-shows the fragment that is already on the stack without adding it a
            // second time.
            this.pushFragment(nextFragment, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        StateManager.getInstance().didEnterForeground();

        // The first resume selects Info in the main carousel after 500 ms. Later resumes keep the
        // current selection.
        if (!this.isStarted) {
            Handler handler = new Handler();

            Runnable r = new Runnable() {
                public void run() {
                    scrollToIndex(INFO_INDEX, mainCarousel);
                }
            };

            handler.postDelayed(r, 500);

            this.isStarted = true;
        }

        // Each resume hides the message view at once, so isMessageViewShown is false after every
        // resume even though it starts as true.
        this.animateMessagesOutInstant();
    }

    public void toggleMessageView() {
        if (this.isMessageViewShown) {
            this.animateMessagesOut();
        } else {
            this.animateMessagesIn();
        }
    }

    public void animateMessagesIn() {
        Logger.Log("animating in");

        // The flag changes before the animation ends, so a toggle during an animation reverses its
        // direction.
        this.isMessageViewShown = true;

        this.messageViewContainer.animate()
                                 .setDuration(500)
                                 .translationY(Helper.GetDimen(R.dimen.dp0));
    }

    public void animateMessagesOut() {
        Logger.Log("animating out");

        this.isMessageViewShown = false;

        this.messageViewContainer.animate()
                                 .setDuration(500)
                                 .translationY(Helper.GetDimen(R.dimen.minus_dp500));
    }

    public void animateMessagesOutInstant() {
        Logger.Log("animating out instant");

        this.isMessageViewShown = false;

        this.messageViewContainer.animate()
                                 .setDuration(0)
                                 .translationY(Helper.GetDimen(R.dimen.minus_dp500));
    }

    @Override
    protected void onPause() {
        super.onPause();

        StateManager.getInstance().didEnterBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With one fragment or none on the stack, Back asks before finishing the activity instead
        // of popping.
        if (this.fragments.size() > 1) {
            this.popFragment();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Exit?");
            alertDialogBuilder.setMessage("Er du sikker på at du vil forlade app'en?");
            // Cancelable, so tapping outside the dialog or pressing Back keeps the app open, like
            // "Nej".
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            alertDialogBuilder.setNegativeButton("Nej", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    public void setRandomBackground() {
        ImageView backgroundView = this.findViewById(R.id.main_background);

        // If the layout has no main_background view, nothing changes apart from a log line.
        if (backgroundView != null) {
            // The random value is in 1..9. Cases 1 and 9 keep the default image, so it comes up 2
            // times in 9 while each other image comes up 1 time in 9.
            int random = (new Random()).nextInt(9) + 1;

            int backgroundId = R.drawable.background_bil_android;

            switch (random) {
                case 2:
                    backgroundId = R.drawable.background_ged_android;
                    break;
                case 3:
                    backgroundId = R.drawable.background_grave_android;
                    break;
                case 4:
                    backgroundId = R.drawable.background_klatre_android;
                    break;
                case 5:
                    backgroundId = R.drawable.background_vand_android;
                    break;
                case 6:
                    backgroundId = R.drawable.background_svane_android;
                    break;
                case 7:
                    backgroundId = R.drawable.background_piratskib_android;
                    break;
                case 8:
                    backgroundId = R.drawable.background_river_android;
                    break;
            }

            backgroundView.setImageResource(backgroundId);
        } else {
            Log.d(this.logTag, "No background :(");
        }
    }
}
