/*
 * Runs the app's main screen, which shows one page at a time through a PageNavigator, with a left
 * drawer menu added on a fresh start. It chooses the first page from saved state or from the
 * launch intent, and later from new intents. Launch extras are removed once acted on, so the same
 * intent does not trigger twice. Settings, subscription, connectivity and push events are all
 * posted to one Handler, and handleMessage then updates the page warning levels or shows dialogs.
 * The paused flag controls navigation: while paused, the wanted page is kept in pendingPageType
 * and applied in onResumeFragments. Listeners, the push processor and the connectivity receiver
 * are registered in onResume and removed in onPause, and the billing fragment is set up, used for
 * purchases and released through an IabActivityHelper.
 */
package com.telteno.ms.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telteno.ms.R;
import com.telteno.ms.engine.ApplicationStartupDialogType;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.push.PushMessageProcessor;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.PushNotificationDialog;
import com.telteno.ms.ui.dialogs.RateAndReviewRequestDialogFragment;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.NavigationMenuManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.MissingResourceException;

import app.core.ActionBarDrawerToggle;
import app.core.AnalyticsLogger;
import app.core.AntiTheftSettingsKey;
import app.core.AppComponents;
import app.core.BackStackRecord;
import app.core.BillingFragment;
import app.core.BillingServiceConnection;
import app.core.ComponentAvailabilityChecker;
import app.core.FeatureStatusProvider;
import app.core.FeatureType;
import app.core.FragmentManager;
import app.core.FragmentTransaction;
import app.core.ParentalControlComponent;
import app.core.SubscriptionManager;
import app.core.PushChannel;
import app.core.SettingsChangeListener;
import app.core.SettingsComponent;
import app.core.SubscriptionChecker;
import app.core.SubscriptionStatus;

/**
 * Acts as its own Handler.Callback, settings listener, subscription listener and billing wrapper,
 * so every one of these callbacks lands on this single activity instance.
 */
public class MainActivity extends TrackableActivity implements SubscriptionManager.SubscriptionListener,
        SettingsChangeListener, Handler.Callback, IabActivityHelper.IIabWrapper {
    private final String TAG = "MainActivity";

    /**
     * Message codes handled by the switch in handleMessage; each must be distinct, and any code
     * not listed there is reported as unhandled.
     */
    static final int MSG_SETTING_CHANGED = 7000;
    static final int MSG_SUBSCRIPTION_CHANGED = 7003;
    static final int MSG_CONNECTIVITY_CHANGED = 7004;
    static final int MSG_SUBSCRIPTION_CHANGED_AFTER_PURCHASE = 7005;
    static final int MSG_UPDATE_HELPER_START = 7006;
    static final int MSG_PUSH_CLIENT_ID_CHANGED = 7010;
    static final int MSG_PUSH_RECEIVED = 7011;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private final String curPageKey = "cur_page";
    private final String fragmentArgumentsKey = "fragment_arguments";
    /**
     * Holds the three-letter language seen at the last resume. It starts as null and the value
     * read is never null, so the first onResume always resets the title text sizes.
     */
    private String lastLocale;
    /**
     * Set by pageTypeFromExtra and consumed once in onResumeFragments.
     */
    private boolean needsFragmentRefresh = false;
    /**
     * Page to show once fragments resume. It is set when navigation is asked for while paused, and
     * by onPause to the current page. onSaveInstanceState also saves it.
     */
    private IPageNavigator.PageType pendingPageType = null;
    public PageNavigator pageNavigator;

    /**
     * Restored from saved state or created empty on a fresh start, then saved again in
     * onSaveInstanceState.
     */
    Bundle fragmentArguments = null;
    /**
     * Created in onCreate only after both redirect checks pass, so it stays null when onCreate
     * returned early. That is why several lifecycle methods test it for null.
     */
    Handler handler;

    /**
     * Starts true, so events that arrive before the first onResume are deferred or ignored instead
     * of touching the UI.
     */
    private boolean paused = true;
    /**
     * Copy of a launch intent aimed at UpdateHelperActivity. MSG_UPDATE_HELPER_START starts it and
     * then clears it.
     */
    private Intent updateHelperIntent = null;
    /**
     * Stays null when the layout has no DrawerLayout; onOptionsItemSelected then skips drawer
     * handling.
     */
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public final String getTrackingName() {
        return "main_activity";
    }

    /**
     * Only posts a message, so the anti-virus page update runs in handleMessage, where the paused
     * check applies.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The handler exists by the time this runs, because the receiver is registered
                // only in onResume, after the redirect checks.
                handler.sendEmptyMessage(MSG_CONNECTIVITY_CHANGED);
            }
        }
    };
    /**
     * Also serves as a registration flag: it is non-null only while the receiver is registered.
     * onPause relies on this to unregister exactly once.
     */
    private IntentFilter connectivityFilter;

    private final IabActivityHelper iabHelper = new IabActivityHelper();

    /**
     * Set by resolvePageType for a few extras and consumed once in onPostResume, where the
     * provider chooses which startup dialog or page to show.
     */
    private boolean startupDialogPending = false;

    private final AntiTheftSettingsChangedListener antiTheftListener = new AntiTheftSettingsChangedListener();
    private final ParentalControlSettingsChangedListener parentalControlListener = new ParentalControlSettingsChangedListener();

    @Override
    public final void onSettingChanged(Object key) {
        switch ((ApplicationSettings.Key) key) {
            case AV_DATA_USAGE:
            case INFECTION_STATUS:
            case ENABLE_BROWSING_PROTECTION:
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
                handler.sendEmptyMessage(MSG_SETTING_CHANGED);
                break;
            case FCM_CLIENT_ID:
                handler.sendEmptyMessage(MSG_PUSH_CLIENT_ID_CHANGED);
                break;
            default:
                break;
        }
    }

    /**
     * A separate listener object is needed because anti-theft settings report
     * AntiTheftSettingsKey.Setting keys, which the activity's own onSettingChanged would cast to
     * the wrong type.
     */
    class AntiTheftSettingsChangedListener implements SettingsChangeListener {
        private MainActivity activity = MainActivity.this;

        @Override
        public final void onSettingChanged(Object key) {
            switch ((AntiTheftSettingsKey.Setting) key) {
                case ENABLE_REMOTE_ANTITHEFT:
                    activity.handler.sendEmptyMessage(MSG_SETTING_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts only to the parental control enabled key, turning it into the same warning refresh
     * that other setting changes use.
     */
    class ParentalControlSettingsChangedListener implements SettingsChangeListener {
        private MainActivity activity = MainActivity.this;

        @Override
        public final void onSettingChanged(Object key) {
            if ((ParentalControlSettings.Key) key ==
                    ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED) {
                activity.handler.sendEmptyMessage(MSG_SETTING_CHANGED);
            }
        }
    }

    // Forwards foreground push messages to the handler, which shows them as dialogs
    private final PushMessageProcessor pushProcessor = new PushMessageProcessor() {
        @Override
        public final boolean processMessage(Bundle pushData) {
            try {
                PushNotificationMessage pushMsg = parseMessage(pushData);
                // The parsed message travels as the Message obj, and MSG_PUSH_RECEIVED in
                // handleMessage turns it into a dialog.
                Message msg = MainActivity.this.handler.obtainMessage(MSG_PUSH_RECEIVED, pushMsg);
                MainActivity.this.handler.sendMessage(msg);
            } catch (URISyntaxException ignored) {}

            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When either redirect applies, nothing below runs: the handler, the layout and the
        // navigator stay unset for this instance.
        if (UiHelper.handleStartupRedirect(this) || UiHelper.handleSetupRedirect(this)) {
            return;
        }

        // Built on the thread running onCreate, so handleMessage runs on the main thread.
        handler = new Handler(this);
        UiHelper.initActivity(this);

        setContentView(R.layout.main);
        pageNavigator = new PageNavigator(this);

        IPageNavigator.PageType pageType = null;
        if (savedInstanceState != null) {
            fragmentArguments = savedInstanceState.getBundle(fragmentArgumentsKey);
            // The saved value is an ordinal written by onSaveInstanceState. Restoring it depends
            // on PageType keeping the same order.
            pageType = IPageNavigator.PageType.values()[savedInstanceState.getInt(curPageKey)];
        } else {
            // Fresh start: the page comes from the intent, and the drawer menu fragment is added
            // only on this path. The recreation path does not add it again.
            fragmentArguments = new Bundle();
            pageType = resolvePageType(getIntent());

            final FragmentManager fragMgr = getSupportFragmentManager();

            FragmentTransaction menuTransaction = new BackStackRecord(fragMgr);

            menuTransaction.doAddOp(R.id.main_left_menu,
                    new NavigationMenuManager(), null, BackStackRecord.OP_ADD);

            menuTransaction.commit();
        }

        AppComponents.getInstance().getScanStateHandler().hasPendingScan();

        // A null page type, for example from an intent relaunched from recents, leaves navigation
        // untouched here.
        if (pageType != null) {
            pageNavigator.navigateTo(pageType);
        }

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // The drawer toggle is set up here, after onCreate has set the content view.
        super.onPostCreate(savedInstanceState);

        // When the layout has no view with this id, the else branch hides the home icon and the up
        // arrow instead.
        DrawerLayout drawer = findViewById(R.id.main);
        if (drawer != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawer);
            drawer.setDrawerListener(drawerToggle);

            // Sync the drawer indicator with the current drawer state
            ActionBarDrawerToggle toggle = drawerToggle;
            // The slider is set to 1 when the start drawer is visible and to 0 otherwise, so the
            // indicator matches a drawer that was already open when the activity was recreated.
            View startDrawer = toggle.drawerLayout.findDrawerWithGravity(Gravity.START);
            if (startDrawer != null && DrawerLayout.isDrawerVisible(startDrawer)) {
                ActionBarDrawerToggle.SlideDrawable slider = toggle.slider;
                slider.position = 1.0F;
                slider.invalidateSelf();
            } else {
                ActionBarDrawerToggle.SlideDrawable slider = toggle.slider;
                slider.position = 0.0F;
                slider.invalidateSelf();
            }
            if (toggle.drawerIndicatorEnabled) {
                ActionBarDrawerToggle.SlideDrawable slider = toggle.slider;
                View drawerView = toggle.drawerLayout.findDrawerWithGravity(Gravity.START);
                int contentDescription;
                // The content description names the action a tap will perform: the close text
                // while the drawer is visible, the open text otherwise.
                if (drawerView != null && DrawerLayout.isDrawerVisible(drawerView)) {
                    contentDescription = toggle.closeDrawerContentDescRes;
                } else {
                    contentDescription = toggle.openDrawerContentDescRes;
                }
                // The action bar is updated directly only when the toggle has no delegate.
                if (toggle.delegate == null) {
                    // From API 18 the action bar offers setHomeAsUpIndicator and
                    // setHomeActionContentDescription directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ActionBar actionBar = toggle.activity.getActionBar();
                        if (actionBar != null) {
                            actionBar.setHomeAsUpIndicator(slider);
                            actionBar.setHomeActionContentDescription(contentDescription);
                        }
                    } else {
                        // Older action bars are updated through reflection
                        if (toggle.setIndicatorInfo == null) {
                            // The reflection lookup is done once and cached on the toggle for
                            // later calls.
                            toggle.setIndicatorInfo = new ActionBarDrawerToggle.SetIndicatorInfo(toggle.activity);
                        }
                        if (toggle.setIndicatorInfo.setHomeAsUpIndicator != null) {
                            try {
                                ActionBar actionBar = toggle.activity.getActionBar();
                                toggle.setIndicatorInfo.setHomeAsUpIndicator.invoke(actionBar, slider);
                                toggle.setIndicatorInfo.setHomeActionContentDescription.invoke(actionBar, contentDescription);
                            } catch (Exception ignored) {}
                        } else if (toggle.setIndicatorInfo.upIndicatorView != null) {
                            toggle.setIndicatorInfo.upIndicatorView.setImageDrawable(slider);
                        }
                    }
                }
            }
        } else {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // A mask of DISPLAY_SHOW_HOME with value 0 clears only that option and leaves the
                // other display options as they were.
                actionBar.setDisplayOptions( 0, ActionBar.DISPLAY_SHOW_HOME);
                actionBar.setDisplayHomeAsUpEnabled(/* enableUp= */ false);
            }
        }
    }

    /**
     * Returns the page to show, or null for no change. Along the way it may record push tracking,
     * set startupDialogPending, post handler messages and strip the extras it used. At the end it
     * stores the stripped intent with setIntent.
     */
    private PageType resolvePageType(Intent intent) {

        PageType pageType = null;

        // Intents relaunched from recents are not acted upon
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {

            return pageType;
        }

        if (intent.getParcelableExtra("intent_track_push_notification_tap") != null) {
            PushNotificationMessage pushMsg = intent
                    .getParcelableExtra("intent_track_push_notification_tap");
            TrackingHelper.getInstance().trackEvent(44,
                    pushMsg.id,
                    pushMsg.category,
                    pushMsg.label);
            // The extra is removed after tracking, so processing the same stored intent again does
            // not track the tap twice.
            intent.removeExtra("intent_track_push_notification_tap");
        }

        // An explicit "pagetype" extra takes precedence. The boolean extras are checked only when
        // it gives null, and the first one that matches in this order wins.
        pageType = pageTypeFromExtra(intent);
        if (pageType == null) {
            // Cleared first, so a startup dialog left pending by an earlier intent is dropped
            // unless one of the branches below sets the flag again.
            startupDialogPending = false;

            // Either extra selects the anti-virus page. Only the scanning extra is removed; the
            // show-infections extra stays on the stored intent.
            boolean hasInfections = intent.getBooleanExtra("intent_scanning_ongoing", false)
                    || intent.getBooleanExtra("intent_show_infections", false);

            if (hasInfections) {
                pageType = PageType.ANTI_VIRUS;
                intent.removeExtra("intent_scanning_ongoing");
            }
            else if (intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false)) {
                pageType = PageType.HOME;
            }
            else if (intent.getBooleanExtra("intent_start_scanning", false)) {
                // Starting a scan chooses no page, so the current page stays. The scan is
                // requested only when anti-virus is available and no scan is already running.
                ScanStateHandler scanStateHandler = AppComponents.getInstance().getScanStateHandler();
                intent.removeExtra("intent_start_scanning");

                if (FeatureType.Availability.getInstance().isAvailable(getApplicationContext(), FeatureType.ANTI_VIRUS)
                        && !scanStateHandler.isScanRunning()) {
                    scanStateHandler.scanHandler.sendEmptyMessage(ScanStateHandler.MSG_START_SCAN);
                }
            }
            else if (intent.getBooleanExtra("intent_show_upgrade_view", false)) {
                SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
                SubscriptionStatus si = subscriptionManager.getSubscriptionStatus();
                SubscriptionChecker.ensureInitialized();
                // Example: when subscribing is available for the current status and service state,
                // the subscribe page is shown; otherwise home is shown.
                if (SubscriptionChecker.isSubscribeAvailable(si, subscriptionManager.getServiceState())) {
                    pageType = PageType.SUBSCRIBE;
                }
                else {
                    pageType = PageType.HOME;
                }

                intent.removeExtra("intent_show_upgrade_view");
            }
            else if (intent.getBooleanExtra("intent_show_push_dialog", false)) {
                // When resumed, the dialog is shown at once. When paused, showing it is deferred
                // to onPostResume through the provider's pending flag and startupDialogPending.
                if (!paused) {
                    showPushDialogFromIntent();
                } else {
                    ApplicationStartupDialogTypeProvider.setPushDialogPending(true);
                    startupDialogPending = true;
                }
            }
            else if (intent.getBooleanExtra("intent_show_finder", false)) {
                pageType = PageType.FINDER;
            }
            else if (intent.getBooleanExtra("intent_show_home", false)) {
                pageType = PageType.HOME;
            }
            else if (intent.getBooleanExtra("intent_show_pc", false)) {
                pageType = PageType.PARENTAL_CONTROL;
            }
            else if (intent.getBooleanExtra("intent_purchase_error", false)) {
                pageType = PageType.SUBSCRIBE;
            }
            else if (intent.getBooleanExtra("intent_purchase_success", false)) {
                pageType = PageType.SUBSCRIBE;
                // Besides showing the subscribe page, this posts a message that launches
                // UpdateHelperActivity.
                handler.sendEmptyMessage(MSG_SUBSCRIPTION_CHANGED_AFTER_PURCHASE);
            }
            else if (intent.getBooleanExtra("intent_forward_to_update_helper", false)) {

                // The extra is removed before cloning, so neither the stored intent nor the
                // forwarded clone carries it.
                intent.removeExtra("intent_forward_to_update_helper");
                updateHelperIntent = (Intent) intent.clone();
                updateHelperIntent.setClass(this, UpdateHelperActivity.class);
                handler.sendEmptyMessage(MSG_UPDATE_HELPER_START);
            }
            else if (intent.getBooleanExtra("intent_show_sb", false)) {
                pageType = PageType.SAFE_BROWSER;
            }
            else if (intent.getBooleanExtra("intent_app_started_by_user", false)) {
                // For a user start, only a startup dialog check is scheduled; the provider decides
                // in onPostResume what to show.
                intent.removeExtra("intent_app_started_by_user");
                startupDialogPending = true;
            }
            else if (intent.getBooleanExtra("intent_show_stats", false)) {
                // The startup dialog is shown in onPostResume
                startupDialogPending = true;
            }

        }

        // Stores the intent with its consumed extras removed, so a later getIntent, as in
        // showPushDialogFromIntent, sees the cleaned intent.
        setIntent(intent);

        // A page that is unavailable with false becomes the subscribe page when it is available
        // with true and the subscribe page is itself available; otherwise it becomes home.
        if (pageType != null && !PageNavigator.isPageAvailable(this, pageType, false)) {
            if (PageNavigator.isPageAvailable(this, pageType, true)
                    && PageNavigator.isPageAvailable(this, PageType.SUBSCRIBE, false)) {
                pageType = PageType.SUBSCRIBE;
            }
            else {
                pageType = PageType.HOME;
            }
        }

        return pageType;

    }

    /**
     * Reads an ordinal from the "pagetype" extra. A missing extra defaults to -1, which fails the
     * range check and yields null.
     */
    private PageType pageTypeFromExtra(Intent intent) {
        PageType pageType = null;
        final int mainMenuPage = intent.getIntExtra("pagetype", -1);

        // Only ordinals from HOME through SETTINGS are accepted, so this depends on the order of
        // the PageType constants.
        if (mainMenuPage < PageType.HOME.ordinal() || mainMenuPage > PageType.SETTINGS.ordinal()) {
            return null;
        }

        pageType = PageType.values()[mainMenuPage];

        if (pageType == PageType.SAFE_HOME) {
            SubscriptionChecker.ensureInitialized();
            // Sets needsFragmentRefresh, which onResumeFragments consumes to refresh the resumed
            // page once. The page returned is home.
            needsFragmentRefresh = !"https://portal.example/iframe/-sso/partner".isEmpty();
            pageType = PageType.HOME;
        } else if (pageType == PageType.STATISTICS) {
            // Example: an extra equal to STATISTICS.ordinal() returns HOME, and also opens
            // statistics when that page is available with true.
            pageType = PageType.HOME;
            if (PageNavigator.isPageAvailable(this, PageType.STATISTICS, true)) {
                UiHelper.showStatistics();
            }
        }
        else if (pageType == PageType.UNINSTALL) {
            // These page types are not opened directly; each falls back to home.
            pageType = PageType.HOME;
        }
        else if (pageType == PageType.ABOUT) {
            pageType = PageType.HOME;
        }
        else if (pageType == PageType.YOUNITED) {
            pageType = PageType.HOME;
        }
        else if (pageType == PageType.SETTINGS) {
            // Settings is opened as its own screen when available, and the main screen shows home
            // behind it.
            pageType = PageType.HOME;
            if (PageNavigator.isPageAvailable(this, PageType.SETTINGS, false)) {
                UiHelper.openSettings(this, false);
            }
        }
        return pageType;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // onNewIntent can arrive while paused. Navigation then waits in pendingPageType until
        // onResumeFragments applies it.
        super.onNewIntent(intent);

        PageType pageType = resolvePageType(intent);
        // A null page keeps the current page, although other actions from the intent may already
        // have run inside resolvePageType.
        if (pageType != null) {

            if (!paused) {
                pageNavigator.navigateTo(pageType);
            } else {
                pendingPageType = pageType;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Cleared first, so handler messages processed after this point act on the UI again.
        paused = false;

        AnalyticsLogger.log(this, "onResume");

        // When finishing or redirecting, registration is skipped and any pending startup dialog is
        // dropped. A resume redirect skips registration but leaves the flag as it is.
        boolean isFinalizing = isFinishing() || UiHelper.handleStartupRedirect(this) || UiHelper.handleSetupRedirect(this);
        if (!isFinalizing) {
            if (!UiHelper.handleResumeRedirect(this)) {
                if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                        && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
                        && !ParentalControlSettings.getInstance().isActivated()) {
                    Intent activationIntent = new Intent(this.getApplicationContext(), DigitalParentingActivationActivity.class);
                    // Request code 8000 is checked in onActivityResult, which finishes this
                    // activity if the child profile is still not activated.
                    startActivityForResult(activationIntent, 8000);
                }

                // Each registration here is undone in onPause, so listeners are active only
                // between resume and pause.
                ApplicationSettings.getInstance().addListener(this);
                SettingsComponent.getInstance().getAntiTheftSettings().addListener(antiTheftListener);
                ParentalControlComponent.ensureInitialized();
                ParentalControlComponent.getSettings().addListener(parentalControlListener);
                // Falls back to an empty string when the locale has no three-letter language code.
                String locale = "";
                try {
                    locale = Locale.getDefault().getISO3Language();
                } catch (MissingResourceException ignored) {
                    // No three-letter language code for this locale
                }

                // The title text sizes are reset only when the language changes, or on the first
                // resume since lastLocale starts as null.
                if (!locale.equals(lastLocale)) {
                    lastLocale = locale;
                    FeatureViewTitleTextSizeSetter.reset();
                }

                AppComponents.getInstance().registerPushProcessor(this, pushProcessor, PushChannel.PUSH_FOREGROUND);
                // A new filter is built on each resume; it being non-null tells onPause that the
                // receiver is registered.
                connectivityFilter = new IntentFilter();
                connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(connectivityReceiver, connectivityFilter);
            }

        } else {
            startupDialogPending = false;
        }
    }

    @Override
    public void onPostResume() {
        // A warning refresh is posted on every resume, so page warning levels reflect changes made
        // while paused.
        super.onPostResume();
        if (handler != null) {
            handler.sendEmptyMessage(MSG_SETTING_CHANGED);
        }

        AppComponents.getInstance().getScanStateHandler().setActivityVisible(true, this);

        // The flag is cleared before the switch, so each pending startup request is handled only
        // once.
        if (startupDialogPending) {
            startupDialogPending = false;

            // The provider decides which one action runs; a type not listed in the switch does
            // nothing.
            ApplicationStartupDialogType dlgType = ApplicationStartupDialogTypeProvider.getStartupDialogType(this);
            switch (dlgType) {
                case Home:
                    pageNavigator.navigateTo(PageType.HOME);
                    break;

                case Subscribe:
                    pageNavigator.navigateTo(PageType.SUBSCRIBE);
                    break;

                case Statistics:
                    UiHelper.showStatistics();
                    break;

                case SafeLoginRequired:
                    Intent intent = new Intent(this, SafeLoginRequiredActivity.class);
                    // Each of these screens is started as a new task with FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;

                case PushNotificationDialog:
                    showPushDialogFromIntent();
                    break;

                case EulaUpdated:
                    Intent eulaUpdatedIntent = new Intent(this, EulaUpdatedActivity.class);
                    eulaUpdatedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(eulaUpdatedIntent);
                    break;

                case SidegradePromoDialog:
                    Intent sidegradePromoIntent = new Intent(this, SidegradePromoActivity.class);
                    sidegradePromoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sidegradePromoIntent);
                    break;

                case RateAndReviewRequest:
                    RateAndReviewRequestDialogFragment f = new RateAndReviewRequestDialogFragment();
                    f.allowStateLoss = true;
                    f.show(getSupportFragmentManager(), null);
                    break;

                default:
                    break;
            }
        }

        // Cleared even when no startup dialog ran, so a deferred push request does not survive
        // past this resume.
        ApplicationStartupDialogTypeProvider.setPushDialogPending(false);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // The deferred page is applied here, once fragments are resumed, and then cleared so it is
        // applied only once.
        if (pendingPageType != null) {
            pageNavigator.navigateTo(pendingPageType);
            pendingPageType = null;
        }

        if (needsFragmentRefresh) {
            Fragment currentPage = pageNavigator.currentFragment;
            // The refresh runs only for a resumed page, but the flag is cleared either way.
            if (currentPage != null && currentPage.isResumed()) {
                UiHelper.refreshFragment(currentPage);
            }
            needsFragmentRefresh = false;
        }
    }

    @Override
    public void onBackPressed() {
        PageType currentPageType = pageNavigator.currentPage;

        // Back from any page other than home returns to home; back from home falls through to the
        // default handling.
        if (currentPageType != PageType.HOME) {
            pageNavigator.navigateTo(PageType.HOME);
        }
        else {
            try {
                // An IllegalStateException from the default back handling is swallowed.
                super.onBackPressed();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void onPause() {
        // Set first, so handler messages that arrive during or after the pause skip their UI work.
        paused = true;
        if (pageNavigator != null) {
            // Remembers the current page so onResumeFragments shows it again and
            // onSaveInstanceState saves it. pageNavigator is null when onCreate returned early.
            pendingPageType = pageNavigator.currentPage;
        }
        AppComponents.getInstance().getScanStateHandler().setActivityVisible(false, this);

        ApplicationSettings.getInstance().removeListener(this);
        SettingsComponent.getInstance().getAntiTheftSettings().removeListener(antiTheftListener);
        ParentalControlComponent.ensureInitialized();
        ParentalControlComponent.getSettings().removeListener(parentalControlListener);
        AppComponents.getInstance().unregisterPushProcessor(this, PushChannel.PUSH_FOREGROUND);
        // Unregisters only when onResume registered the receiver, then marks it as unregistered.
        if (connectivityFilter != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityFilter = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // A null token removes every pending callback and message, so nothing posted earlier
            // runs after destroy.
            handler.removeCallbacksAndMessages(null);
        }

        AppComponents.getInstance().getScanStateHandler().setActivityVisible(false, this);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Fragment currentPage = pageNavigator.currentFragment;
        // A page that is a BaseFeatureView saves its own state before the activity state is
        // written.
        boolean isFeatureView = currentPage != null && BaseFeatureView.class.isAssignableFrom(currentPage.getClass());
        if (isFeatureView) {
            ((BaseFeatureView)currentPage).saveState();
        }

        super.onSaveInstanceState(outState);

        // Example: paused while on the finder page, pendingPageType is FINDER, so its ordinal is
        // saved and onCreate restores FINDER. When pendingPageType is null, HOME is saved instead.
        outState.putInt(curPageKey, pendingPageType == null ? PageType.HOME.ordinal() : pendingPageType.ordinal());
        outState.putBundle(fragmentArgumentsKey, fragmentArguments);
    }

    /**
     * Sets a MEDIUM warning when anti-virus is disabled, infections are recorded, a scan is marked
     * started while no scan is running, or the connection is not allowed. Example: feature
     * enabled, no infections, no stale scan flag and connection allowed gives NONE.
     */
    private void updateAntiVirusPage() {
        ApplicationSettings as = ApplicationSettings.getInstance();
        boolean hasInfections = as.getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
        boolean isScanning = false;
        // A running scan does not count as a warning; only a stored started flag with no live scan
        // does.
        if (!AppComponents.getInstance().getScanStateHandler().isScanRunning()) {
            isScanning = as.getBoolean(ApplicationSettings.Key.SCAN_STARTED);
        }
        boolean connectionIsAllowed =
                ComponentAvailabilityChecker.isConnectionAllowed(this,  (as.getInt(ApplicationSettings.Key.AV_DATA_USAGE) != 1));
        boolean isDisabled = !FeatureType.ANTI_VIRUS.isEnabled(this)
                || hasInfections || isScanning || !connectionIsAllowed;

        pageNavigator.setWarningLevel(PageType.ANTI_VIRUS,
                isDisabled ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
    }

    /**
     * The handler hears of every change (MSG_SUBSCRIPTION_CHANGED); while paused, only the page to
     * restore is changed besides.
     */
    @Override
    public final void onStatusChanged(ServiceState currentStatus,
                                     final SubscriptionStatus si) {

        if (handler != null) {
            handler.sendEmptyMessage(MSG_SUBSCRIPTION_CHANGED);
        }

        // While paused, fall back to the home page on the next resume
        if (paused) {
            pendingPageType = PageType.HOME;
        }
        else {
            // When resumed, a page that is no longer available with true is replaced by home.
            super.onStatusChanged(currentStatus, si);
            if (!PageNavigator.isPageAvailable(this, pageNavigator.currentPage, true)) {
                pageNavigator.navigateTo(PageType.HOME);
            }
        }

    }

    /**
     * Acts only while the push extra is still on the stored intent and removes both extras
     * afterwards, so a second call shows nothing. If parsing fails, no dialog is shown, but the
     * extras are still removed.
     */
    private void showPushDialogFromIntent() {

        Intent intent = getIntent();
        if (intent.getBooleanExtra("intent_show_push_dialog", false)) {
            Bundle pushData = intent.getBundleExtra("intent_push_dialog_data");

            try {
                PushNotificationMessage pushMsg = PushMessageProcessor.parseMessage(pushData);
                Message msg = handler.obtainMessage(MSG_PUSH_RECEIVED, pushMsg);
                handler.sendMessage(msg);
            } catch (URISyntaxException ignored) { }

            intent.removeExtra("intent_show_push_dialog");
            intent.removeExtra("intent_push_dialog_data");
        }

        // Always clears the provider's pending push flag, whether or not a dialog was posted.
        ApplicationStartupDialogTypeProvider.setPushDialogPending(false);
    }

    @Override //Handler.Callback
    public boolean handleMessage(Message msg) {

        boolean handled = true;

        switch (msg.what) {

            case MSG_SUBSCRIPTION_CHANGED_AFTER_PURCHASE:
                Intent intent = new Intent(this, UpdateHelperActivity.class);
                // After a purchase, UpdateHelperActivity is started for a result with dialog code
                // 3 and request code 0.
                intent.putExtra("updatehelper.starting_dialog_code", 3);
                startActivityForResult(intent, 0);
                break;

            case MSG_UPDATE_HELPER_START:
                // The null check makes a repeated message a no-op after the first start.
                if (updateHelperIntent != null) {
                    startActivity(updateHelperIntent);
                    updateHelperIntent = null;
                }
                break;

            case MSG_CONNECTIVITY_CHANGED:
            {
                if (!paused) {
                    ScanStateHandler scanStateHandler = AppComponents.getInstance().getScanStateHandler();
                    Class scanClass = scanStateHandler.getScanFragmentClass();
                    PageNavigator navigator = pageNavigator;
                    PageType antiVirusPage = PageType.ANTI_VIRUS;
                    // The anti-virus page item takes the scan fragment class the scan handler now
                    // reports. That fragment is re-shown only when anti-virus is the current page.
                    PageNavigator.PageItem item = navigator.pageItems.get(antiVirusPage);
                    item.fragmentClass = scanClass;
                    if (navigator.currentPage == antiVirusPage) {
                        navigator.showFragment(item.fragmentClass);
                    }
                    updateAntiVirusPage();
                }
            }
            break;

            case MSG_SUBSCRIPTION_CHANGED:
                ScanStateHandler scanStateHandler = AppComponents.getInstance().getScanStateHandler();
                // A pending scan is started even while paused; only the warning refresh waits for
                // the resumed state.
                if (scanStateHandler.hasPendingScan()) {
                    scanStateHandler.startPendingScan();
                }
                if (!paused) {
                    handler.sendEmptyMessage(MSG_SETTING_CHANGED);
                }
                break;

            case MSG_SETTING_CHANGED:
                if (!paused) {
                    Context context = this;
                    boolean safeBrowserWarning = FeatureType.BROWSING_PROTECTION.isEnabled(context) || FeatureType.PARENTAL_CONTROL.isEnabled(context);

                    // A MEDIUM warning applies when neither browsing protection nor parental
                    // control is enabled, or when the browser page needs attention. Example:
                    // browsing protection on, no attention needed gives NONE.
                    safeBrowserWarning = !safeBrowserWarning || SafeBrowserFragment.needsAttention(context);
                    pageNavigator.setWarningLevel(PageType.SAFE_BROWSER,
                            (safeBrowserWarning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE));

                    updateAntiVirusPage();

                    pageNavigator.setWarningLevel(PageType.FINDER, !FeatureStatusProvider.getInstance().isFinderEnabled()
                            ? PageNavigator.PageWarningLevel.MEDIUM
                            : PageNavigator.PageWarningLevel.NONE);

                    // A MEDIUM warning applies for a child profile that has not signed in to
                    // remote app control.
                    boolean isParentalControlSafeCouldBenefitFromSafeLogin = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
                            && !ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);

                    pageNavigator.setWarningLevel(PageType.PARENTAL_CONTROL,
                            (isParentalControlSafeCouldBenefitFromSafeLogin ?
                                    PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE));
                }
                break;

            case MSG_PUSH_CLIENT_ID_CHANGED:
                // A client id change is handled as a status change with null arguments. When
                // resumed, those nulls also reach super.onStatusChanged.
                onStatusChanged(null, null);
                break;

            case MSG_PUSH_RECEIVED: {
                PushNotificationMessage pushMsg = (PushNotificationMessage) msg.obj;
                PushNotificationDialog dlg = PushNotificationDialog.newInstance(pushMsg);
                // newInstance can return null, in which case no dialog is shown.
                if (dlg != null) {
                    dlg.allowStateLoss = true;
                    dlg.show(getSupportFragmentManager(), null);
                }
            }
            break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override // TrackableActivity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IabActivityHelper helper = iabHelper;
        boolean onWrapperResultResult;
        // The billing fragment gets the result first, and only when in-app billing is enabled and
        // a billing fragment exists.
        if (UiHelper.isIabEnabled(getResources()) && helper.hasBillingFragment(getSupportFragmentManager())) {
            BillingFragment billingFragment = helper.billingFragment;
            // For request code 12345 with a live billing connection, a result that arrives while
            // not purchasing is consumed without further handling. While purchasing, the
            // connection decides. Any other request code falls through.
            onWrapperResultResult = requestCode != 12345 ? false
                    : billingFragment.billingConnection == null ? false
                    : billingFragment.state != BillingFragment.State.PURCHASING ? true
                    : billingFragment.billingConnection.handleActivityResult(requestCode, resultCode, data);
        } else {
            onWrapperResultResult = false;
        }
        if (!onWrapperResultResult) {
            // Returning from the activation screen: when the flag below holds and the child
            // profile is still not activated, the activity finishes.
            if (requestCode == 8000) {
                SubscriptionChecker.ensureInitialized();
                final boolean safeProductsUrlSet = !"https://%1$s.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
                if (safeProductsUrlSet && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
                    && !ParentalControlSettings.getInstance().isActivated()) {
                    finish();
                }
            }

            // Results not consumed by billing are passed to the current page's fragment.
            pageNavigator.currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void setupIabFragment() {
        IabActivityHelper helper = iabHelper;
        if (UiHelper.isIabEnabled(getResources())) {
            FragmentManager fragMgr = getSupportFragmentManager();
            // A billing fragment already registered under this tag is reused, so a new one is
            // added only when none is found.
            helper.billingFragment = (BillingFragment) fragMgr.findFragmentByTag(BillingFragment.class.getSimpleName());
            if (helper.billingFragment == null) {
                helper.billingFragment = BillingFragment.newInstance("", "", BillingUIObserver.class,
                        ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID));
                FragmentTransaction transaction = new BackStackRecord(fragMgr);
                // The same tag, the simple class name, is used for adding and for the lookup
                // above.
                transaction.doAddOp(0, helper.billingFragment, BillingFragment.class.getSimpleName(), BackStackRecord.OP_ADD);
                transaction.commit();
            }
        }
    }

    @Override
    public final void startPurchase(IPurchaseOperationStartedListener startedListener) {
        boolean newPurchase = true;
        IabActivityHelper helper = iabHelper;
        if (UiHelper.isIabEnabled(getResources()) && helper.hasBillingFragment(getSupportFragmentManager())) {
            SubscriptionManager registry = SubscriptionManager.getInstance();
            ServiceState state = registry.getServiceState();
            // A purchase counts as new only when checkSubscriptionState reports not subscribed.
            // The flag is set on the connection before purchase starts.
            boolean subscribed = UiHelper.checkSubscriptionState(registry.getSubscriptionStatus(), null, state, 14);
            String productId = IabActivityHelper.getProductId(this);
            BillingFragment billingFragment = helper.billingFragment;
            if (subscribed) {
                newPurchase = false;
            }
            if (billingFragment.billingConnection != null) {
                billingFragment.billingConnection.newPurchase = newPurchase;
            }
            helper.billingFragment.purchase(productId);
            if (startedListener != null) {
                // The listener is notified after the purchase call returns and only when billing
                // is enabled with a fragment in place.
                startedListener.onPurchaseOperationStarted();
            }
        } else {
            Object[] logParameters = {helper.billingFragment};
        }
    }

    @Override
    public final void releaseIabHelper() {
        IabActivityHelper helper = iabHelper;
        FragmentManager fragMgr = getSupportFragmentManager();
        // Release runs only when billing is enabled and a billing fragment exists. It dismisses
        // the purchase dialog, then removes the fragment, allowing state loss.
        if (UiHelper.isIabEnabled(getResources()) && helper.hasBillingFragment(fragMgr)) {
            AppDialog.dismiss("iab_dialog_purchase", this);
            if (helper.billingFragment.isAdded()) {
                new BackStackRecord(fragMgr).remove(helper.billingFragment).commitAllowingStateLoss();
            }
            BillingFragment billingFragment = helper.billingFragment;
            if (billingFragment.billingConnection != null) {
                BillingServiceConnection connection = billingFragment.billingConnection;
                // Unbind from the billing service if still connected
                if (connection.serviceConnection != null) {
                    // The service is unbound only when a context exists and the connection is
                    // still bound. The binding fields are cleared either way.
                    if (connection.context != null && connection.bound) {
                        connection.context.unbindService(connection.serviceConnection);
                    }
                    connection.bound = false;
                    connection.serviceConnection = null;
                    connection.billingService = null;
                }
                billingFragment.billingConnection = null;
                // The fragment is reset to IDLE without a connection before the helper drops its
                // reference.
                billingFragment.state = BillingFragment.State.IDLE;
            }
            helper.billingFragment = null;
        }
    }

    private boolean onOptionsPageItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                PageType currentPageType = pageNavigator.currentPage;
                // The home item is consumed even when home is already showing; other items go to
                // the default handling.
                if (currentPageType != PageType.HOME) {
                    pageNavigator.navigateTo(PageType.HOME);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Without a drawer toggle, only page handling applies.
        if (drawerToggle == null) {
            return onOptionsPageItemSelected(item);
        }

        // The home button toggles the drawer when the drawer indicator is enabled
        ActionBarDrawerToggle toggle = drawerToggle;
        if (item != null && item.getItemId() == android.R.id.home && toggle.drawerIndicatorEnabled) {
            View drawerView = toggle.drawerLayout.findDrawerWithGravity(Gravity.START);
            if (drawerView != null) {
                // For a moment, handled means that the start drawer is open, which chooses between
                // closing and opening.
                handled = DrawerLayout.isDrawerOpen(drawerView);
            }
            if (handled) {
                toggle.drawerLayout.closeDrawer(Gravity.START);
            } else {
                DrawerLayout drawer = toggle.drawerLayout;
                View startDrawer = drawer.findDrawerWithGravity(Gravity.START);
                if (startDrawer == null) {
                    // An IllegalArgumentException is thrown when opening is requested but no start
                    // drawer exists.
                    throw new IllegalArgumentException(new StringBuilder("No drawer view found with gravity ")
                            .append(DrawerLayout.startGravityName()).toString());
                }
                drawer.openDrawer(startDrawer);
            }
            // The home item is consumed whether the drawer was opened or closed.
            handled = true;
        }
        if (handled) {
            return true;
        }

        // Any other item, or home while the drawer indicator is disabled, falls back to page
        // handling.
        return onOptionsPageItemSelected(item);
    }
}
