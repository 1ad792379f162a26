/*
 * Keeps a fixed set of navigation modes, each binding a screen plus its menu id, title and catalog
 * filter, and switches the visible fragment inside ContainerActivity while tracking a back stack.
 * onCreate builds the shared Catalog and UserProfile screens and binds all 22 modes; onDestroy
 * unbinds them. Every setMode overload funnels into the synchronized three-argument setMode. It
 * updates the static stack, logs statistics, and then either retargets a shared screen or calls
 * startFragment to hide or remove the old fragment and add or show the new one. Static fields hold
 * the stack and the fragment last passed to startFragment.
 */
package me.narr8.android.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import me.narr8.android.Catalog;
import me.narr8.android.UserProfile;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.AboutFragment;
import me.narr8.android.fragments_v2.DevelopersFragment;
import me.narr8.android.fragments_v2.DialogLoginFragment;
import me.narr8.android.fragments_v2.DialogRegisterFragment;
import me.narr8.android.fragments_v2.DialogSerialListFragment;
import me.narr8.android.fragments_v2.ExFragment;
import me.narr8.android.fragments_v2.ForumFragment;
import me.narr8.android.fragments_v2.FriendsFragment;
import me.narr8.android.fragments_v2.NonDestroyableFragment;
import me.narr8.android.fragments_v2.PrivacyFragment;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.android.fragments_v2.SocialFragment;
import me.narr8.android.fragments_v2.SupportFragment;
import me.narr8.android.fragments_v2.TechnologyFragment;
import me.narr8.android.fragments_v2.TermsFragment;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

public class GlobalMode {
    /**
     * Catalog filter used by getModebyCatalogMode; null unless set through Builder.setCatalogMode.
     */
    private CatalogUtils catalogMode;
    private String url;
    private int menuId;
    /**
     * String resource id read by getTitleString when the mode has no ExFragment; 0 by default.
     */
    private int titleString;
    /**
     * Id given at construction and matched by getModeById; no mode uses 8, 10 or 11.
     */
    private int modeId;
    /**
     * Screen taken from the mode's ActivityFragment; modes sharing a wrapper share this object,
     * which lets setMode skip a fragment swap.
     */
    private IFragment iFragment;
    private ActivityFragment activityFragment;
    /**
     * Standalone fragment of the mode; when set, setMode displays it in preference to the
     * ActivityFragment.
     */
    private ExFragment fragment;
    /**
     * Wrappers shared by the four catalog modes and by the four profile modes, rebuilt on every
     * onCreate and nulled by onDestroy.
     */
    protected static ActivityFragment catalogAF;
    private static ActivityFragment userProfileAF;
    public static UserProfile userProfile;
    /**
     * Instance field kept across onCreate calls, so a repeated onCreate reuses the same Catalog
     * until onDestroy clears it.
     */
    public Catalog catalog = null;
    /**
     * Extra set on the activity intent when setMode steps back to the previous mode, and removed
     * on any other switch.
     */
    public static final String EXTRA_ON_RESUME = "onResumeByBack";
    /**
     * Modes are compared by identity throughout, since equals is not overridden; their fragments
     * stay unbound until onCreate runs.
     */
    public static final GlobalMode FRAGMENT_DIALOG_LOGIN = new GlobalMode(0);
    public static final GlobalMode FRAGMENT_DIALOG_REGISTER= new GlobalMode(1);
    public static final GlobalMode USER_PROFILE_NOTIF = new GlobalMode(2);
    public static final GlobalMode USER_PROFILE_EDIT= new GlobalMode(3);
    public static final GlobalMode USER_PROFILE_BANK= new GlobalMode(4);
    public static final GlobalMode USER_PROFILE_SETTINGS = new GlobalMode(5);
    public static final GlobalMode CATALOG_FEATURED = new GlobalMode(6);
    public static final GlobalMode CATALOG_CATALOG = new GlobalMode(7);
    public static final GlobalMode CATALOG_MYSERIALS = new GlobalMode(9);
    public static final GlobalMode CATALOG_WORKSHOP = new GlobalMode(12);
    public static final GlobalMode FRAGMENT_SERIAL = new GlobalMode(13);
    public static final GlobalMode FRAGMENT_SERIAL_LIST = new GlobalMode(14);
    public static final GlobalMode FRAGMENT_FORUM = new GlobalMode(15);
    public static final GlobalMode FRAGMENT_FRIENDS = new GlobalMode(16);
    public static final GlobalMode FRAGMENT_APP_SETTINGS = new GlobalMode(17);
    public static final GlobalMode FRAGMENT_ABOUT_MENU = new GlobalMode(18);
    public static final GlobalMode FRAGMENT_SUPPORT = new GlobalMode(19);
    public static final GlobalMode FRAGMENT_PRIVACY = new GlobalMode(20);
    public static final GlobalMode FRAGMENT_SOCIAL = new GlobalMode(21);
    public static final GlobalMode FRAGMENT_DEVELOPERS = new GlobalMode(22);
    public static final GlobalMode FRAGMENT_TERMS = new GlobalMode(23);
    public static final GlobalMode FRAGMENT_TECHNOLOGY  = new GlobalMode(24);
    /**
     * Navigation history: the last entry is the current mode and the one before it is the previous
     * mode.
     */
    private static final LinkedList<GlobalMode> stack = new LinkedList<GlobalMode>();

    /**
     * Fragment most recently passed to startFragment for display; setMode ignores a request unless
     * this matches the current mode's fragment.
     */
    public static Fragment fragmentStarting;

    protected Collection<GlobalMode> values;

    /**
     * Builds the list once per instance, in declaration order, and caches it; the lookups below
     * search the controller's instance in this order.
     */
    public Collection<GlobalMode> getValues() {
        if (values != null) {
            return values;
        }

        values = new ArrayList<GlobalMode>();

        values.add(FRAGMENT_DIALOG_LOGIN);
        values.add(FRAGMENT_DIALOG_REGISTER);
        values.add(USER_PROFILE_NOTIF);
        values.add(USER_PROFILE_EDIT);
        values.add(USER_PROFILE_BANK);
        values.add(USER_PROFILE_SETTINGS);
        values.add(CATALOG_FEATURED);
        values.add(CATALOG_CATALOG);
        values.add(CATALOG_MYSERIALS);
        values.add(CATALOG_WORKSHOP);
        values.add(FRAGMENT_SERIAL);
        values.add(FRAGMENT_SERIAL_LIST);
        values.add(FRAGMENT_FORUM);
        values.add(FRAGMENT_FRIENDS);
        values.add(FRAGMENT_APP_SETTINGS);
        values.add(FRAGMENT_ABOUT_MENU);
        values.add(FRAGMENT_SUPPORT);
        values.add(FRAGMENT_PRIVACY);
        values.add(FRAGMENT_SOCIAL);
        values.add(FRAGMENT_DEVELOPERS);
        values.add(FRAGMENT_TERMS);
        values.add(FRAGMENT_TECHNOLOGY);

        return values;
    }

    public GlobalMode(){

    }

    /**
     * Starts from Builder defaults: menu and title ids 0, an empty url, no catalog mode and no
     * fragments bound.
     */
    public GlobalMode(int modeId) {
        Builder builder = new Builder();
        this.iFragment = null;
        this.modeId = modeId;
        this.menuId = builder.menuId;
        this.url = builder.url;
        this.catalogMode = builder.catalogMode;
        this.activityFragment = null;
        this.titleString = builder.titleString;
    }

    /**
     * Runs onCreate on the controller's GlobalMode when its Catalog is missing, which also rebinds
     * every mode.
     */
    public static Catalog getCatalog() {
        GlobalMode gm = IGetObjectController.getInstance().getGlobalMode();
        if (gm.catalog == null)
            gm.onCreate();
        return gm.catalog;
    }

    /**
     * Creates a new UserProfile and new wrappers on each call, so modes bound by an earlier call
     * are rebound to the new screens.
     */
    public void onCreate() {
        Log.w("NARR8_GM", "onCreate()");

        if (catalog == null) {
            catalog = new Catalog();
        }

        userProfile = new UserProfile();

        catalogAF = new ActivityFragment().setFragment(catalog);
        userProfileAF = new ActivityFragment().setFragment(userProfile);

        FRAGMENT_DIALOG_LOGIN.init(new DialogLoginFragment());
        FRAGMENT_DIALOG_REGISTER.init(new DialogRegisterFragment());
        // init ends with setBuilder, which clears any ExFragment, so setMode shows these eight
        // modes through their shared wrapper.
        USER_PROFILE_NOTIF.init(userProfileAF, new Builder().setMenuId(R.id.ll_authorized_l).setTitleString(R.string.USER_PROFILE));
        USER_PROFILE_EDIT.init(userProfileAF, new Builder().setMenuId(R.id.btn_user_edit).setTitleString(R.string.USER_EDIT));
        USER_PROFILE_BANK.init(userProfileAF, new Builder().setMenuId(R.id.btn_bank).setTitleString(R.string.BANK_TITLE));
        USER_PROFILE_SETTINGS.init(userProfileAF, new Builder().setMenuId(R.id.menu_user_btn_settings).setTitleString(R.string.SETTINGS));
        CATALOG_FEATURED.init(catalogAF, new Builder().setCatalogMode(CatalogUtils.Featured));
        CATALOG_CATALOG.init(catalogAF, new Builder().setCatalogMode(CatalogUtils.Catalog));
        CATALOG_MYSERIALS.init(catalogAF, new Builder().setCatalogMode(CatalogUtils.MySerials));
        CATALOG_WORKSHOP.init(catalogAF, new Builder().setCatalogMode(CatalogUtils.Fanfic));
        // init ignores a null fragment, so if the controller returns null the mode keeps whatever
        // it held before.
        FRAGMENT_SERIAL.init(IGetObjectController.getInstance().getSerialFragment());
        FRAGMENT_SERIAL_LIST.init(new DialogSerialListFragment());
        FRAGMENT_FORUM.init(new ForumFragment());
        FRAGMENT_FRIENDS.init(new FriendsFragment());
        FRAGMENT_APP_SETTINGS.init(IGetObjectController.getInstance().getSettingsFragment());
        FRAGMENT_ABOUT_MENU.init(new AboutFragment());
        FRAGMENT_SUPPORT.init(new SupportFragment());
        FRAGMENT_PRIVACY.init(new PrivacyFragment());
        FRAGMENT_SOCIAL.init(new SocialFragment());
        FRAGMENT_DEVELOPERS.init(new DevelopersFragment());
        FRAGMENT_TERMS.init(new TermsFragment());
        FRAGMENT_TECHNOLOGY.init(new TechnologyFragment());
    }

    /**
     * Unbinds every mode and drops the shared screens, but leaves the stack and fragmentStarting
     * as they are; clear() empties the stack.
     */
    public void onDestroy() {
        Log.w("NARR8_GM", "onDestroy");

        catalog = null;
        userProfile = null;

        catalogAF = null;
        userProfileAF = null;

        FRAGMENT_DIALOG_LOGIN.destroy();
        FRAGMENT_DIALOG_REGISTER.destroy();
        USER_PROFILE_NOTIF.destroy();
        USER_PROFILE_EDIT.destroy();
        USER_PROFILE_BANK.destroy();
        USER_PROFILE_SETTINGS.destroy();
        CATALOG_FEATURED.destroy();
        CATALOG_CATALOG.destroy();
        CATALOG_MYSERIALS.destroy();
        CATALOG_WORKSHOP.destroy();
        FRAGMENT_SERIAL.destroy();
        FRAGMENT_SERIAL_LIST.destroy();
        FRAGMENT_FORUM.destroy();
        FRAGMENT_FRIENDS.destroy();
        FRAGMENT_APP_SETTINGS.destroy();
        FRAGMENT_ABOUT_MENU.destroy();
        FRAGMENT_SUPPORT.destroy();
        FRAGMENT_PRIVACY.destroy();
        FRAGMENT_SOCIAL.destroy();
        FRAGMENT_DEVELOPERS.destroy();
        FRAGMENT_TERMS.destroy();
        FRAGMENT_TECHNOLOGY.destroy();
    }

    /**
     * Order matters: setBuilder runs last and clears the ExFragment. activityFragment must not be
     * null, because its screen is read here.
     */
    protected void init(ActivityFragment activityFragment, Builder builder) {
        setActivityFragment(activityFragment);
        setFragment(activityFragment.fragment);
        setBuilder(builder);
    }

    protected void init(ExFragment exFragment) {
        if (exFragment != null)
            setExFragment(exFragment);
    }

    /**
     * Returns the mode to its constructed state, with no fragments and Builder defaults; only its
     * id survives.
     */
    protected void destroy() {
        this.setExFragment(null);
        this.setFragment(null);
        this.setActivityFragment(null);
        this.setBuilder(new Builder());
    }

    public static void setMode(GlobalMode gm, Intent data) {
        GlobalMode.setMode(gm, data, true);
    }

    /**
     * True when the screen bound through this mode's wrapper is a UserProfile; false when nothing
     * is bound, as after onDestroy.
     */
    public boolean isUserProfile() {
        return iFragment instanceof UserProfile;
    }

    public static void setMode(GlobalMode gm) {
        GlobalMode.setMode(gm, null, true);
    }

    /**
     * gm's ExFragment must be a SerialFragment, as bound to FRAGMENT_SERIAL, or the cast fails;
     * the serial and page are set before the switch.
     */
    public static void setMode(GlobalMode gm, Serial serial, int page, boolean updateStack) {
        SerialFragment sf = (SerialFragment) gm.getExFragment();
        sf.setCurrentItem(serial, page);
        setMode(gm, null, updateStack);
    }

    /**
     * Opens the item at page 0 and never resets the stack, so the serial screen is pushed over the
     * current mode or the stack is cut back to it.
     */
    public static void setMode(GlobalMode gm, NarrMedia item) {
        SerialFragment sf = (SerialFragment) gm.getExFragment();
        sf.setCurrentItem(item, 0);
        setMode(gm, null, false);
    }

    public static void setMode(GlobalMode gm, boolean updateStack) {
        GlobalMode.setMode(gm, null, updateStack);
    }

    /**
     * Returns false when gm is already current, leaving the stack unchanged. Otherwise a true flag
     * first empties the stack. Then gm is appended, or every mode above it is popped if it is
     * already present. Example: from [A, B, C], gm A with flag false gives [A]; gm D gives [A, B,
     * C, D]; gm B with flag true gives [B].
     */
    public static boolean updateStack(GlobalMode gm, boolean updateStack) {
        // if current == gm -> return false;
        if (stack.size() > 0 && stack.getLast().equals(gm)) {
            return false;
        }

        if (updateStack)
            stack.clear();

        if (stack.contains(gm)) {
            while (!stack.getLast().equals(gm)) {
                stack.removeLast();
            }
        } else {
            stack.add(gm);
        }
        return true;
    }

    /**
     * Synchronized on the class, so stack updates and fragment swaps from concurrent callers do
     * not interleave.
     */
    public static synchronized void setMode(final GlobalMode gm, Intent data, boolean updateStack) {
        if (gm == null) {
            return;
        }

        // Taken before the stack changes: true when gm sits just under the current mode, which
        // makes this call a step back.
        boolean isBackToPrevious = (gm == getPreviousMode()) ? true : false;
        ActivityFragment currentAF = null, startAF = null;
        ExFragment startExFragment = null;
        IFragment startFragment = null;
        ExFragment currentExFragment = null;

        if (getCurrentMode() != null)
            currentAF = getCurrentMode().getActivityFragment();

        startAF=gm.getActivityFragment();

        // With an empty stack the target's ExFragment is not read, so a first navigation can only
        // fall back to the mode's ActivityFragment.
        if (getCurrentMode() != null)
            startFragment = startExFragment = gm.getExFragment();

        if (getCurrentMode() != null)
            currentExFragment = getCurrentMode().getExFragment();

        // With nothing started and an empty stack, both sides are null and the check passes.
        if (fragmentStarting != currentExFragment && fragmentStarting != currentAF) {
            return;
        }

        // Captured before updateStack so hideBefore can compare the old current mode with the new
        // previous one.
        GlobalMode currGM = getCurrentMode();

        if (!GlobalMode.updateStack(gm, updateStack)) {
            return;
        }

        // True only when gm was pushed directly on top of the old mode. The old fragment is then
        // hidden so a later back can show it again. Example: from [A], going to B without a reset
        // gives [A, B] and hides A; with a reset it gives [B] and removes A.
        boolean hideBefore = (currGM != null && GlobalMode.getPreviousMode()!=null &&  currGM == GlobalMode.getPreviousMode()) ? true : false;

        // Seven modes record a statistics event here; the others record nothing.
        if (gm == FRAGMENT_SUPPORT) {
            Narr8Stat.addEvent(StatActions.POPUP_SUPPORT.intValue(), StatReferers.REFERER_ID, StatReferers.FORUM, ExActivity.FIRST_START);

        } else if (gm == FRAGMENT_APP_SETTINGS) {
            Narr8Stat.addEvent(StatActions.POPUP_SETTINGS.intValue(), StatReferers.REFERER_ID, StatReferers.FORUM, ExActivity.FIRST_START);

        } else if (gm == FRAGMENT_FRIENDS) {
            Narr8Stat.addEvent(StatActions.TAB_FRIENDS.intValue(), StatReferers.REFERER_ID, StatReferers.FORUM, ExActivity.FIRST_START);

        } else if (gm == FRAGMENT_FORUM) {
            Narr8Stat.addEvent(StatActions.TAB_FORUM.intValue(), StatReferers.REFERER_ID, StatReferers.FORUM, ExActivity.FIRST_START);

        } else if (gm == FRAGMENT_ABOUT_MENU) {
            Narr8Stat.addEvent(StatActions.POPUP_ABOUT.intValue(), StatReferers.REFERER_ID, StatReferers.POPUP_ABOUT, ExActivity.FIRST_START);

        } else if (gm == USER_PROFILE_BANK) {
            Narr8Stat.addEvent(StatActions.POPUP_BANK.intValue(), StatReferers.REFERER_ID, StatReferers.POPUP_PROFILE, ExActivity.FIRST_START);

        } else if (gm == USER_PROFILE_EDIT) {
            Narr8Stat.addEvent(StatActions.POPUP_PROFILE_EDIT.intValue(), StatReferers.REFERER_ID, StatReferers.POPUP_PROFILE, ExActivity.FIRST_START);
        }

        // Outside ContainerActivity the container is launched with the extras and the call ends.
        // The stack is already updated, so gm counts as current although no fragment transaction
        // ran.
        if (!(ExActivity.lastActivity instanceof ContainerActivity)) {
            Intent i = new Intent(ExActivity.lastActivity, ContainerActivity.class);
            if (data != null && data.getExtras() != null)
                i.putExtras(data.getExtras());
            ExActivity.lastActivity.startActivity(i);
            return;
        }

        Fragment oldF = null;
        Fragment newF = null;
        IFragment oldIF = null;
        IFragment newIF = null;

        // Each side prefers the standalone fragment and falls back to the wrapper, which is itself
        // a Fragment. The IFragment is the ExFragment or the screen held in the wrapper.
        if (currentExFragment != null) {
            oldF = currentExFragment;
        } else {
            oldF = currentAF;
        }
        if (startExFragment != null) {
            newF = startExFragment;
        } else{
            newF = startAF;
        }



        if (currentExFragment != null) {
            oldIF = currentExFragment;
        } else {
            if (currentAF != null)
                oldIF = currentAF.fragment;
        }

        if (startFragment != null) {
            newIF = startExFragment;
        } else {
            if (startAF != null)
                newIF = startAF.fragment;
        }

        Log.w("NARR8_FRAGMENT", "setMode=" + getCurrentMode().getId());

        // Modes that share a screen, such as CATALOG_FEATURED and CATALOG_CATALOG, only retarget
        // it; no transaction runs and fragmentStarting stays the same.
        if (oldIF!=null && oldIF.equals(newIF)) {
            newIF.setMode(gm);
        } else {
            boolean fragmentStarted = false;

            // Incoming extras and the data URI are merged into the activity's own intent, not
            // handed to the fragment directly.
            if (data != null) {
                if (data.getExtras() != null)
                    ExActivity.lastActivity.getIntent().putExtras(data.getExtras());

                if (data.getData() != null)
                    ExActivity.lastActivity.getIntent().setData(data.getData());
            }

            // Marks a switch into the Catalog that comes from another screen.
            if (newIF instanceof Catalog && oldIF!=null) {
                ExActivity.lastActivity.getIntent().putExtra("fromFragment", true);
            }

            if (isBackToPrevious) {
                ExActivity.lastActivity.getIntent().putExtra(EXTRA_ON_RESUME, true);
            } else {
                // Any exception from removing the extra is swallowed, so it cannot stop the
                // switch.
                try {
                    ExActivity.lastActivity.getIntent().removeExtra(EXTRA_ON_RESUME);
                } catch (Exception ignored){}
            }

            fragmentStarted = startFragment((ContainerActivity) ExActivity.lastActivity,
                                            oldF,
                                            newF,
                                            oldIF,
                                            newIF,
                                            hideBefore,
                                            isBackToPrevious);
            // lastVirtualActivity changes only when startFragment had a fragment to show.
            if (fragmentStarted) {
                ExActivity.lastVirtualActivity = startExFragment != null ? startExFragment : newIF;
            }
        }
    }

    /**
     * Remove the {@code fragment} if it isn't null.
     *
     * @param fContainer the {@link ContainerActivity}
     * @param fragment   the {@link Fragment} to remove.
     * @param ifragment  the {@link IFragment} to hide.
     * @param hide       if {@code true} hide the {@code fragment} instead of finish it.
     */
    public static void finishFragment(ContainerActivity fContainer, Fragment fragment, IFragment ifragment, boolean hide) {
        // A NonDestroyableFragment, or a hide request, goes through the IFragment's hide so it
        // stays attached. Anything else is removed with a commit that tolerates saved state; a
        // null fragment does nothing.
        if (fragment != null) {
            if (ifragment instanceof NonDestroyableFragment || hide) {
                ifragment.hide(fContainer);
            } else {
                FragmentTransaction fTrans = fContainer.getFragmentManager().beginTransaction();
                fTrans.remove(fragment);
                fTrans.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Starts the {@link Fragment} to display.
     *
     * @param fContainer    the {@link ContainerActivity}.
     * @param F             the first {@link Fragment} to remove.
     * @param SF            the second {@link Fragment} to add.
     * @param fragment      the {@link IFragment} to hide.
     * @param sfragment     the {@link IFragment} to show.
     * @param hideBefore    if {@code true} hide {@code F} instead of removing it.
     * @return {@code true} for success.
     */
    public static boolean startFragment(ContainerActivity fContainer,
                                        Fragment F,
                                        Fragment SF,
                                        IFragment fragment,
                                        IFragment sfragment,
                                        boolean hideBefore,
                                        boolean isBackToPrevious) {
        // Recorded first; after this swap the current mode owns SF, so the guard in setMode lets
        // the next call through.
        fragmentStarting = SF;
        GlobalMode.finishFragment(fContainer, F, fragment, hideBefore);

        // With nothing to show, the old fragment is still finished and lastVirtualActivity is
        // cleared.
        if (SF == null) {
            ExActivity.lastVirtualActivity = null;
            return false;
        } else {
            if (!(sfragment instanceof NonDestroyableFragment) && isBackToPrevious == false) {
                // A mode's fragment left and opened again at once (a link over its own page) still
                // waits for its removal, which would clear the container given below: it runs first.
                // One left hidden below a page that a stack reset removed is removed first too.
                if (SF.isAdded() && SF.isHidden())
                    fContainer.getFragmentManager().beginTransaction().remove(SF).commitAllowingStateLoss();
                if (SF.isAdded())
                    fContainer.getFragmentManager().executePendingTransactions();
                // The tag is the decimal string of SF's hash code.
                FragmentTransaction fTrans = fContainer.getFragmentManager().beginTransaction();
                fTrans.add(fContainer.getContainer().getId(), SF, String.valueOf(SF.hashCode()));
                fTrans.commitAllowingStateLoss();
            } else {
                // Non-destroyable fragments and back steps reuse the existing instance through
                // show, matching the hide done when it was left.
                sfragment.show(fContainer);
            }
            return true;
        }
    }

    /**
     * Empties only the stack; mode bindings and fragmentStarting are kept.
     */
    public static void clear() {
        stack.clear();
    }

    public static GlobalMode getCurrentMode() {
        return stack.isEmpty() ? null : stack.getLast();
    }

    /**
     * Second-to-last entry, or null when fewer than two modes are stacked.
     */
    public static GlobalMode getPreviousMode() {
        return stack.size() < 2 ? null : stack.get(stack.size() - 2);
    }

    public boolean isCurrentMode() {
        return (GlobalMode.getCurrentMode() == null) ? false : GlobalMode.getCurrentMode().equals(this);
    }

    public void setFragment(IFragment fragment) {
        this.iFragment = fragment;
    }

    public void setExFragment(ExFragment fragment) {
        this.fragment = fragment;
    }

    public IFragment getFragment() {
        return iFragment;
    }

    public ExFragment getExFragment() {
        return fragment;
    }

    public void setActivityFragment(ActivityFragment activityFragment) {
        this.activityFragment = activityFragment;
    }

    public ActivityFragment getActivityFragment() {
        return activityFragment;
    }

    /**
     * Copies every Builder field and also clears the ExFragment, so calling it on a mode bound by
     * init(ExFragment) unbinds that fragment.
     */
    public void setBuilder(Builder builder) {
        this.menuId = builder.menuId;
        this.url = builder.url;
        this.fragment = null;
        this.catalogMode = builder.catalogMode;
        this.titleString = builder.titleString;
    }

    public int getMenuId() {
        return menuId;
    }

    public int getId() {
        return modeId;
    }

    public CatalogUtils getCatalogMode() {
        return catalogMode;
    }

    /**
     * An ExFragment supplies its own title; otherwise titleString is resolved as a string resource
     * through ExActivity.lastActivity, which must be set.
     */
    public String getTitleString() {
        return fragment != null ? fragment.getTitleString(ExActivity.lastActivity) : ExActivity.lastActivity.getString(titleString);
    }

    /**
     * Linear search; returns null for an id that no mode has, such as 8.
     */
    public static GlobalMode getModeById(int id) {
        Collection<GlobalMode> values = IGetObjectController.getInstance().getGlobalMode().getValues();

        for (GlobalMode gm : values) {
            if (gm.getId() == id) {
                return gm;
            }
        }
        return null;
    }

    /**
     * Compares by reference and returns the first hit. Passing null matches FRAGMENT_DIALOG_LOGIN,
     * first in the list, since it never gets a catalog mode.
     */
    public static GlobalMode getModebyCatalogMode(CatalogUtils mode) {
        Collection<GlobalMode> values = IGetObjectController.getInstance().getGlobalMode().getValues();

        for (GlobalMode gm : values) {
            if (gm.getCatalogMode() == mode) {
                return gm;
            }
        }
        return null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Collects settings for setBuilder; unset fields stay 0, an empty url or null.
     */
    public static class Builder {
        int menuId = 0;
        int titleString = 0;
        String url = "";
        CatalogUtils catalogMode = null;

        public Builder() {

        }

        public Builder setMenuId(int menuId) {
            this.menuId = menuId;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Also takes the title from the mode, so a later setTitleString overrides it. mode must
         * not be null.
         */
        public Builder setCatalogMode(CatalogUtils mode) {
            this.catalogMode = mode;
            this.titleString = mode.getTitleString();
            return this;
        }

        public Builder setTitleString(int title) {
            this.titleString = title;
            return this;
        }
    }
}
