/*
 * Sends screen views and named user actions to Firebase Analytics, using a closed set of prebuilt
 * event objects. Each event becomes one name string: a plain Event uses its type as is, while
 * Screen and Selection join their value to a fixed prefix with an underscore. An activity that
 * also supplies a Screen is reported through trackPageHit, which sets Firebase's current screen
 * and then logs the page_hit event. Other events go through trackEvent. Every call fetches the
 * Firebase instance from the application singleton, so that singleton must exist before any
 * tracking happens.
 */
package com.talsanex.unified.analytics;

import android.app.Activity;

import com.talsanex.unified.CarmaRidePoolApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Pattern;

public class Analytics {

    /**
     * Accepts a letter followed by up to 31 letters, digits or underscores, and rejects any name
     * starting with firebase_.
     */
    private static Pattern regex = Pattern.compile("^(?!firebase_)[a-zA-Z](_|[a-zA-Z0-9]){0,31}");

    /**
     * Implemented by activities that know which Screen they show; returning null makes
     * trackPageHit log nothing.
     */
    public interface ScreenProvider {
        Screen getScreen();
    }

    /**
     * The intersection bound lets one argument serve both as the Activity that setCurrentScreen
     * needs and as the source of the Screen. For HOME, the current screen is set to home and the
     * event page_hit_home is logged.
     */
    public static <T extends Activity & ScreenProvider> void trackPageHit(T activity) {
        FirebaseAnalytics firebase = getFirebase();
        Screen screen = activity.getScreen();
        if (screen != null) {
            firebase.setCurrentScreen(activity, screen.value, null);
            trackEvent(screen);
        }
    }

    public static void trackEvent(Event event) {
        // Logs the event's name with no parameter bundle, so all information lives in the name
        // itself, for example select_menu_logout.
        getFirebase().logEvent(event.toEventString(), null);
    }

    public static void setUserId(String userId) {
        getFirebase().setUserId(userId);
    }

    /**
     * Looks the instance up on every call instead of caching it, using the application singleton
     * as the context.
     */
    private static FirebaseAnalytics getFirebase() {
        return FirebaseAnalytics.getInstance(CarmaRidePoolApp.getInstance());
    }

    /**
     * Base event whose name is just its type. The private constructor limits creation to create
     * and the subclasses in this class, so the set of event names stays fixed here.
     */
    public static class Event {

        final String eventType;

        /**
         * Runs validate only after the constructor has set the type, the same order the subclass
         * constructor keeps.
         */
        static Event create(String eventType) {
            Event event = new Event(eventType);
            event.validate();
            return event;
        }

        private Event(String eventType) {
            this.eventType = eventType;
        }

        String toEventString() {
            return eventType;
        }

        /**
         * Hook run after construction; it checks nothing, so any name is accepted.
         */
        void validate() {
        }
    }

    /**
     * Adds a value after the type. validate is called once value is assigned, so an overriding
     * check would see the full name.
     */
    private static class EventWithValue extends Event {

        final String value;

        EventWithValue(String eventType, String value) {
            super(eventType);
            this.value = value;
            validate();
        }

        @Override
        String toEventString() {
            // For type select and value tos_agree this yields select_tos_agree.
            return eventType + "_" + value;
        }
    }

    /**
     * Screen views: each constant is logged as page_hit_ plus its name, and the bare name is what
     * trackPageHit passes as the Firebase screen name.
     */
    public static class Screen extends EventWithValue {

        private Screen(String name) {
            super("page_hit", name);
        }

        public static final Screen INTRO_1 = new Screen("intro1");
        public static final Screen INTRO_2 = new Screen("intro2");
        public static final Screen INTRO_3 = new Screen("intro3");
        public static final Screen INTRO_4 = new Screen("intro4");
        public static final Screen INTRO_5 = new Screen("intro5");
        public static final Screen INTRO_SIGNUP = new Screen("introsignup");
        public static final Screen SIGNUP = new Screen("signup");
        public static final Screen VERIFY_PHONE = new Screen("verifyphone");
        public static final Screen EDIT_PHONE = new Screen("editphone");
        public static final Screen ADD_PAYMENT_DECIDER = new Screen("paymentdecider");
        public static final Screen ADD_LICENSE_DECIDER = new Screen("licensedecider");
        public static final Screen LOGIN = new Screen("login");
        public static final Screen FORGOT_PASSWORD = new Screen("forgotpassword");
        public static final Screen SET_NEW_PASSWORD = new Screen("setnewpassword");
        public static final Screen HOME = new Screen("home");
        public static final Screen RESERVATION_CONFIRMED = new Screen("commuteconfirmed");
        public static final Screen CS_RESERVATION_CONFIRMED = new Screen("carshareconfirmed");
        public static final Screen REPORT_PROBLEM = new Screen("reportproblem");
        public static final Screen PROFILE = new Screen("profile");
        /**
         * Unlike most screen names, this one keeps an underscore, giving page_hit_change_password.
         */
        public static final Screen CHANGE_PASSWORD = new Screen("change_password");
        public static final Screen MY_BOOKINGS = new Screen("mybookings");
        public static final Screen PAYMENTS = new Screen("payments");
        public static final Screen ADD_CREDIT_CARD = new Screen("addcreditcard");
        public static final Screen DRIVER_LICENSE = new Screen("driverlicense");
        public static final Screen ADD_DRIVER_LICENSE = new Screen("adddriverlicense");
        public static final Screen SCHEDULES = new Screen("schedules");
        public static final Screen CAR_SHARE_BOOKING = new Screen("csbooking");
        public static final Screen POD_INFORMATION = new Screen("podinformation");
        public static final Screen VEHICLE_INFORMATION = new Screen("vehicleinformation");
        public static final Screen CORRIDOR_INFORMATION = new Screen("corridorinfo");
        public static final Screen LAUNCHING_SOON_HUB = new Screen("launchingsoon");
        public static final Screen SEARCH_MAP = new Screen("searchmap");
        public static final Screen SEARCH_WORK_HOME = new Screen("searchworkhome");
        public static final Screen TOS = new Screen("tos");
    }

    /**
     * User taps and choices, each logged as select_ plus its action; for example,
     * MENU_DRIVER_LICENSE_CLICKED becomes select_menu_dl.
     */
    public static class Selection extends EventWithValue {

        private Selection(String action) {
            super("select", action);
        }

        public static final Selection INTRO_SCREEN_SIGNUP_CLICKED = new Selection("intro_signup");
        public static final Selection INTRO_SCREEN_LOGIN_CLICKED = new Selection("intro_login");
        public static final Selection SIGNUP_SCREEN_SIGNUP_CLICKED = new Selection("signup_signup");
        public static final Selection TOS_SCREEN_AGREE_CLICKED = new Selection("tos_agree");
        public static final Selection VERIFY_PHONE_SCREEN_VERIFY_CLICKED = new Selection("verifyphone_verify");
        public static final Selection VERIFY_PHONE_SCREEN_RESEND_CLICKED = new Selection("verifyphone_resend");
        public static final Selection VERIFY_PHONE_SCREEN_EDIT_CLICKED = new Selection("verifyphone_edit");
        public static final Selection EDIT_PHONE_SCREEN_SAVE_CLICKED = new Selection("editphone_save");
        public static final Selection ADD_PAYMENT_DECIDER_SCREEN_NOT_NOW_CLICKED = new Selection("paymentdecider_notnow");
        public static final Selection ADD_PAYMENT_DECIDER_SCREEN_ADD_CLICKED = new Selection("paymentdecider_add");
        public static final Selection ADD_LICENSE_DECIDER_SCREEN_NOT_NOW_CLICKED = new Selection("licensedecider_notnow");
        public static final Selection ADD_LICENSE_DECIDER_SCREEN_ADD_CLICKED = new Selection("licensedecider_add");
        public static final Selection LOGIN_SCREEN_LOGIN_CLICKED = new Selection("login_login");
        public static final Selection LOGIN_SCREEN_FORGOT_PASSWORD_CLICKED = new Selection("login_forgotpassword");
        public static final Selection FORGOT_PASSWORD_SCREEN_RESET_CLICKED = new Selection("forgotpassword_reset");
        public static final Selection SET_NEW_PASSWORD_SCREEN_SAVE_CLICKED = new Selection("setnewpassword_save");
        public static final Selection HOME_SCREEN_VIEW_TRIPS_CLICKED = new Selection("home_viewtrips");
        public static final Selection HOME_SCREEN_SEARCH_ICON_CLICKED = new Selection("home_search");
        public static final Selection HOME_SCREEN_CORRIDOR_POD_LIST_ICON_CLICKED = new Selection("home_podlist");
        public static final Selection RESERVATION_CONFIRMED_BOOK_RETURN_CLICKED = new Selection("commuteconfirmed_br");
        public static final Selection MENU_PROFILE_CLICKED = new Selection("menu_profile");
        public static final Selection MENU_MY_BOOKINGS_CLICKED = new Selection("menu_mybookings");
        public static final Selection MENU_PAYMENTS_CLICKED = new Selection("menu_payments");
        public static final Selection MENU_DRIVER_LICENSE_CLICKED = new Selection("menu_dl");
        public static final Selection MENU_FAQ_CLICKED = new Selection("menu_faq");
        public static final Selection MENU_REPORT_PROBLEM_CLICKED = new Selection("menu_report");
        public static final Selection MENU_CALL_US_CLICKED = new Selection("menu_call_us");
        public static final Selection MENU_CHAT_CLICKED = new Selection("menu_chat");
        public static final Selection MENU_LOGOUT_CLICKED = new Selection("menu_logout");
        public static final Selection PROFILE_SCREEN_SAVE_CLICKED = new Selection("profile_save");
        public static final Selection PROFILE_SCREEN_CHANGE_PASSWORD_CLICKED = new Selection("profile_change_password");
        public static final Selection CHANGE_PASSWORD_SCREEN_SAVE = new Selection("change_password_save");
        public static final Selection MY_BOOKINGS_SCREEN_CANCEL = new Selection("mybookings_cancel");
        public static final Selection MY_BOOKINGS_SCREEN_LOCK_UNLOCK = new Selection("mybookings_lock_u");
        public static final Selection PAYMENTS_SCREEN_SETUP_CLICKED = new Selection("payments_setup");
        public static final Selection ADD_CREDIT_CARD_OK_CLICKED = new Selection("addcreditcard_ok");
        public static final Selection DRIVER_LICENSE_SCREEN_ADD_CLICKED = new Selection("driverlicense_add");
        public static final Selection DRIVER_LICENSE_SCREEN_EMAIL_CLICKED = new Selection("driverlicense_email");
        public static final Selection ADD_DRIVER_LICENSE_SCREEN_SAVE_CLICKED = new Selection("adddriverlicense_save");
        public static final Selection SCHEDULES_SCREEN_IMAGE_CLICKED = new Selection("schedules_image");
        public static final Selection SCHEDULES_SCREEN_INFORMATION_ICON_CLICKED = new Selection("schedules_info");
        public static final Selection SCHEDULES_SCREEN_BOOK_CLICKED = new Selection("schedules_book");
        public static final Selection SCHEDULES_SCREEN_CHAT_CLICKED = new Selection("schedules_chat");
        public static final Selection CORRIDOR_INFORMATION_SCREEN_CHAT_CLICKED = new Selection("corridorinfo_chat");
        public static final Selection CORRIDOR_INFORMATION_SCREEN_CALL_CLICKED = new Selection("corridorinfo_call");
        public static final Selection CORRIDOR_INFORMATION_SCREEN_ADDRESS_CLICKED = new Selection("corridorinfo_address");
        public static final Selection SEARCH_MAP_NEARBY_CLICKED = new Selection("searchmap_nearby");
        public static final Selection SEARCH_MAP_HOME_ADDRESS_CLICKED = new Selection("searchmap_home");
        public static final Selection SEARCH_MAP_WORK_ADDRESS_CLICKED = new Selection("searchmap_work");
        public static final Selection SEARCH_WORK_HOME_SCREEN_CLEAR = new Selection("searchworkhome_clear");
    }

    /**
     * Events without a value, logged under their bare type: login and signup.
     */
    public static class SingleEvent {
        public static final Event LOGIN = Event.create("login");
        public static final Event SIGNUP = Event.create("signup");
    }
}
