/*
 * Tracks the user's progress through onboarding as a state object, derived from the persisted user
 * and the per-user skip flags, and publishes each new state on an observable. Public calls forward
 * to the current state, whose subclasses act only on the steps that fit them and ignore the rest.
 * A step that changes anything stores the user or a flag and then recomputes the state, so the
 * state follows the stored data. The single instance is tied to the application and built on first
 * use.
 */
package com.talsanex.unified.model;

import android.content.Context;

import com.talsanex.unified.CarmaRidePoolApp;
import com.talsanex.unified.persistence.ObjectPersistence;
import com.talsanex.unified.service.SharedPersistence;
import com.talsanex.unified.service.UserPersistence;

import io.intercom.android.sdk.Intercom;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class AppState {

    /**
     * Lets callers branch on the concrete state without casts; each state calls only its own
     * method.
     */
    public interface StateVisitor {
        void onNoUserState(NoUserState state);
        void onPhoneNotVerifiedState(PhoneNotVerifiedState state);
        void onAddCreditCardStep(AddCreditCardStep state);
        void onAddDriverLicenseStep(AddDriverLicenseStep state);
        void onCompleteLoggedIn(CompleteLoggedIn state);
    }

    public State getState() {
        return state;
    }

    /**
     * A new object is assigned on every transition, so a State a caller kept from earlier can be
     * out of date.
     */
    State state;
    private final UserPersistence userPersistence;
    private final SharedPersistence sharedPersistence;
    private final ObjectPersistence<User> userObjectPersistence;
    private final BehaviorSubject<State> onAppStateChangedSubject;

    private static AppState instance;

    /**
     * Synchronized so that concurrent first calls build only one instance. The application context
     * is cast to CarmaRidePoolApp, so any other application class fails here.
     */
    public static synchronized AppState getInstance(Context context) {
        if (instance == null) {
            CarmaRidePoolApp app = (CarmaRidePoolApp) context.getApplicationContext();
            instance = new AppState(app);
        }
        return instance;
    }

    private AppState(CarmaRidePoolApp application) {
        this.userPersistence = new UserPersistence(application.getKeyValuePersistence());
        this.sharedPersistence = new SharedPersistence(application.getKeyValuePersistence());
        this.userObjectPersistence = userPersistence.userPersistence;
        onAppStateChangedSubject = BehaviorSubject.create();
        // Computes the starting state from the stored user; the BehaviorSubject keeps it, so later
        // subscribers receive it at once.
        updateState(userObjectPersistence.get());
    }

    /**
     * By default every action does nothing or returns false, so an action that does not fit the
     * current state is silently dropped; for example, logout only works in CompleteLoggedIn.
     */
    abstract class State {

        abstract void accept(StateVisitor visitor);

        boolean isCompleteLoggedIn() {
            return false;
        }

        abstract User getUser();

        void login(User user) {
        }

        void updateUser(User user) {
        }

        void logout() {
        }

        boolean userExists() {
            return false;
        }

        void phoneVerified() {
        }

        void skipCreditCardStep() {
        }

        void driverLicenseAdded() {
        }

        void validCreditCardAdded() {
        }

        void skipDriverLicenseStep() {
        }

        void driverLicenseValidated() {
        }
    }

    public boolean isCompleteLoggedIn() {
        return state.isCompleteLoggedIn();
    }

    public boolean userExists() {
        return state.userExists();
    }

    public User getUser() {
        return state.getUser();
    }

    public void login(User user) {
        state.login(user);
    }

    public void phoneVerified() {
        state.phoneVerified();
    }

    public void updateUser(User user) {
        state.updateUser(user);
    }

    public void validCreditCardAdded() {
        state.validCreditCardAdded();
    }

    public void skipCreditCardStep() {
        state.skipCreditCardStep();
    }

    public void driverLicenseAdded() {
        state.driverLicenseAdded();
    }

    public void skipDriverLicenseStep() {
        state.skipDriverLicenseStep();
    }

    public void driverLicenseValidated() {
        state.driverLicenseValidated();
    }

    public void logout() {
        state.logout();
    }

    public Observable<State> getOnAppStateChanged() {
        return onAppStateChangedSubject;
    }

    public void accept(StateVisitor visitor) {
        state.accept(visitor);
    }

    /**
     * Checks run in onboarding order. Example: a verified user with no card who skipped the card
     * step, and who has neither a license nor a license skip, lands in AddDriverLicenseStep; once
     * a license is added, the same user lands in CompleteLoggedIn.
     */
    private void updateState(User user) {
        if (user == null) {
            state = new NoUserState();
        } else if (!user.isPhoneVerified()) {
            state = new PhoneNotVerifiedState(user);
        } else if (isMissingAddCreditCardStep(user)) {
            state = new AddCreditCardStep(user);
        } else if (isMissingAddDriverLicenseStep(user)) {
            state = new AddDriverLicenseStep(user);
        } else {
            state = new CompleteLoggedIn(user);
        }
        onAppStateChangedSubject.onNext(state);
    }

    private boolean isMissingAddCreditCardStep(User user) {
        return !user.isCreditCardAdded() && !userPersistence.userSkippedSignupCreditCard();
    }

    private boolean isMissingAddDriverLicenseStep(User user) {
        return !user.isDriverLicenseAdded() && !userPersistence.userSkippedSignupDriverLicense();
    }

    private void persistUser(User user) {
        userObjectPersistence.persist(user);
        updateState(user);
    }

    private void onUserLoggedIn(User user) {
        persistUser(user);
    }

    private void onPhoneVerified(User user) {
        user.setPhoneVerified();
        persistUser(user);
    }

    private void onSkippedCreditCardStep(User user) {
        // No user change is stored here; the skip flag set just before makes
        // isMissingAddCreditCardStep false, which moves the state on.
        updateState(user);
    }

    private void onAddDriverLicenseStepDone(User user) {
        updateState(user);
    }

    /**
     * Resets Intercom, marks any stored push token as not synced with the server and wipes the
     * user data, then emits NoUserState directly instead of going through updateState.
     */
    private void onLogout() {
        Intercom.client().reset();
        PushToken pushToken = sharedPersistence.pushTokenPersistence.get();
        if (pushToken != null) {
            pushToken.setSyncedWithServer(false);
            sharedPersistence.pushTokenPersistence.persist(pushToken);
        }
        userPersistence.clear();
        state = new NoUserState();
        onAppStateChangedSubject.onNext(state);
    }

    public class NoUserState extends State {

        @Override
        public User getUser() {
            // Callers should check userExists first, since this state has no user to return.
            throw new RuntimeException("Not Logged In");
        }

        @Override
        public void login(User user) {
            onUserLoggedIn(user);
        }

        @Override
        public void accept(StateVisitor visitor) {
            visitor.onNoUserState(this);
        }
    }

    public class PhoneNotVerifiedState extends UserState {

        PhoneNotVerifiedState(User user) {
            super(user);
        }

        @Override
        void phoneVerified() {
            onPhoneVerified(user);
        }

        @Override
        void accept(StateVisitor visitor) {
            visitor.onPhoneNotVerifiedState(this);
        }
    }

    public class AddCreditCardStep extends UserState {

        AddCreditCardStep(User user) {
            super(user);
        }

        @Override
        void skipCreditCardStep() {
            userPersistence.setUserSkippedSignupCreditCard();
            onSkippedCreditCardStep(user);
        }

        @Override
        void accept(StateVisitor visitor) {
            visitor.onAddCreditCardStep(this);
        }
    }

    public class AddDriverLicenseStep extends UserState {

        AddDriverLicenseStep(User user) {
            super(user);
        }

        @Override
        void driverLicenseAdded() {
            user.setDriverLicenseAdded();
            // Stored without a state change, which onAddDriverLicenseStepDone then emits once.
            userObjectPersistence.persist(user);
            onAddDriverLicenseStepDone(user);
        }

        @Override
        void skipDriverLicenseStep() {
            userPersistence.setUserSkippedSignupDriverLicense();
            onAddDriverLicenseStepDone(user);
        }

        @Override
        void accept(StateVisitor visitor) {
            visitor.onAddDriverLicenseStep(this);
        }
    }

    public class CompleteLoggedIn extends UserState {

        CompleteLoggedIn(User user) {
            super(user);
        }


        @Override
        public void logout() {
            onLogout();
        }

        @Override
        public boolean isCompleteLoggedIn() {
            return true;
        }

        @Override
        public void accept(StateVisitor visitor) {
            visitor.onCompleteLoggedIn(this);
        }
    }

    abstract class UserState extends State {

        protected User user;

        UserState(User user) {
            this.user = user;
        }

        @Override
        User getUser() {
            return user;
        }

        /**
         * Available in every state that has a user, so a license approval push applies even
         * mid-onboarding; NoUserState ignores it.
         */
        @Override
        void driverLicenseValidated() {
            user.setDriverLicenseVerified();
            persistUser(user);
        }

        @Override
        void validCreditCardAdded() {
            user.setValidCreditCardAdded();
            persistUser(user);
        }

        @Override
        boolean userExists() {
            return true;
        }

        /**
         * Replaces and stores the user, then recomputes the state, which can move back; for
         * example, a new user without a verified phone leads to PhoneNotVerifiedState.
         */
        @Override
        void updateUser(User user) {
            this.user = user;
            persistUser(user);
        }
    }
}
