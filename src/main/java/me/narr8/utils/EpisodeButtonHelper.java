/*
 * Works out which button state an episode is in and maps that state to a background drawable id, a
 * label and an enabled flag. The state comes from three things: the episode's download progress,
 * its publish status and the current user's purchases. The mapping is handed to an
 * IGetEpisodeButtonParams, which by default is the shared DefaultEpisodeButtonParamsGetter. The
 * no-argument accessors compute the state again on every call, so the label, background and
 * enabled flag each come from a separate read of the episode and the user.
 */
package me.narr8.utils;

import android.text.format.DateFormat;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.UserModel;

public class EpisodeButtonHelper {

    /**
     * getEpisodeState produces only DOWNLOADING, COMING_SOON, READ, DOWNLOAD and BUY. BUY_REAL and
     * BUY_NARRS reach the getter only through the overloads that take a state.
     */
    public static enum EpisodeStates {
        DOWNLOAD, READ, BUY, DOWNLOADING, COMING_SOON, BUY_REAL, BUY_NARRS
    }

    private Episode episode;

    /**
     * Supplies the background, text and enabled flag for a given episode and state. The
     * one-argument constructor fills it with the shared defaultGetter.
     */
    private IGetEpisodeButtonParams getter;

    public EpisodeButtonHelper(Episode episode, IGetEpisodeButtonParams getter) {
        this.episode = episode;
        this.getter = getter;
    }

    public EpisodeButtonHelper(Episode episode) {
        this.episode = episode;
        this.getter = defaultGetter;
    }

    public int getEpisodeButtonBg() {
        return getEpisodeButtonBg(getEpisodeState());
    }

    public String getEpisodeButtonText() {
        return getEpisodeButtonText(getEpisodeState());
    }

    public boolean isEpisodeButtonEnabled() {
        return isEpisodeButtonEnabled(getEpisodeState());
    }

    /**
     * Uses the state passed in instead of computing one, so a caller can show a state that
     * getEpisodeState would not choose.
     */
    public int getEpisodeButtonBg(EpisodeStates episodeState) {
        return getter.getEpisodeButtonBg(episode, episodeState);
    }

    public String getEpisodeButtonText(EpisodeStates episodeState) {
        return getter.getEpisodeButtonText(episode, episodeState);
    }

    public boolean isEpisodeButtonEnabled(EpisodeStates episodeState) {
        return getter.isEpisodeButtonEnabled(episode, episodeState);
    }

    /**
     * The checks run in priority order. An active download wins over everything. Next, an
     * unpublished episode is COMING_SOON unless GOD_MODE is on or the serial is fake. Last,
     * ownership decides. IGetObjectController's instance must already be set, because the user
     * comes from it.
     */
    public EpisodeStates getEpisodeState() {
        if (episode.inProgress()) {
            return EpisodeStates.DOWNLOADING;
        }

        if (!ExActivity.GOD_MODE && !episode.getSerial().isFake() &&
                episode.getStatus() != NarrMedia.Status.Published) {
            return EpisodeStates.COMING_SOON;
        }

        UserModel user = IGetObjectController.getInstance().getUser();
        // An owned episode shows READ once episodeExist is true, otherwise DOWNLOAD. An unowned
        // episode shows BUY only for a positive price, so a price of 0 gives DOWNLOAD.
        if (user.isEpisodePurchased(episode)) {
            return episode.episodeExist() ? EpisodeStates.READ : EpisodeStates.DOWNLOAD;
        } else {
            return episode.getPrice() > 0 ? EpisodeStates.BUY : EpisodeStates.DOWNLOAD;
        }
    }

    /**
     * Runs the same checks as the instance method, except that the unowned case asks isFree()
     * instead of comparing the price with zero.
     */
    public static EpisodeStates getEpisodeState(Episode episode) {
        if (episode.inProgress()) {
            return EpisodeStates.DOWNLOADING;
        }

        if (!ExActivity.GOD_MODE && !episode.getSerial().isFake() &&
                episode.getStatus() != NarrMedia.Status.Published) {
            return EpisodeStates.COMING_SOON;
        }

        UserModel user = IGetObjectController.getInstance().getUser();
        if (user.isEpisodePurchased(episode)) {
            return episode.episodeExist() ? EpisodeStates.READ : EpisodeStates.DOWNLOAD;
        } else {
            return !episode.isFree() ? EpisodeStates.BUY : EpisodeStates.DOWNLOAD;
        }
    }

    public interface IGetEpisodeButtonParams {
        
        String getEpisodeButtonText(Episode episode, EpisodeStates episodeState);

        boolean isEpisodeButtonEnabled(Episode episode, EpisodeStates episodeState);
        
        int getEpisodeButtonBg(Episode episode, EpisodeStates episodeState);

    }
    
    
    /**
     * Shared by every helper built without a getter. Because its ids are static, they are resolved
     * once per process.
     */
    public static DefaultEpisodeButtonParamsGetter defaultGetter = new DefaultEpisodeButtonParamsGetter();
    
    
    public static class DefaultEpisodeButtonParamsGetter implements IGetEpisodeButtonParams {

        /**
         * These drawable ids stay 0 until init runs, and they remain 0 when Constants.D_TYPE is
         * neither TABLET nor PHONE.
         */
        private static int btnGreenBgId;

        private static int btnYellowBgId;

        private static int btnDisabledBgId;

        private static boolean inited = false;
        
        /**
         * Sets the flag, then fills the ids for Constants.D_TYPE. If two threads both see inited
         * as false, each runs this in turn and assigns the same values.
         */
        private static synchronized void init() {
            inited = true;
            
            switch (Constants.D_TYPE) {
                case TABLET: {
                    btnGreenBgId = R.drawable.custom_button_catalog_tablet_green;
                    btnYellowBgId = R.drawable.custom_button_blue;
                    btnDisabledBgId = R.drawable.custom_button_catalog_tablet_green;
                    break;
                }
                case PHONE: {
                    btnGreenBgId = R.drawable.custom_button_catalog_green;
                    btnYellowBgId = R.drawable.custom_button_catalog_yellow;
                    btnDisabledBgId = R.drawable.custom_button_catalog_green;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        
        private synchronized static boolean inited() {
            return inited;
        }
        
        @Override
        public int getEpisodeButtonBg(Episode episode, EpisodeStates episodeState) {
            // Resolves the ids lazily on first use, so Constants.D_TYPE is read at the first call
            // and not at class load.
            if (!inited()) {
                init();
            }
            // DOWNLOADING uses the same disabled background as COMING_SOON, even though
            // isEpisodeButtonEnabled keeps it enabled.
            switch (episodeState) {
                case COMING_SOON:
                case DOWNLOADING: {
                    return btnDisabledBgId;
                }
                case DOWNLOAD:
                case READ: {
                    return btnYellowBgId;
                }
                case BUY_REAL:
                case BUY_NARRS:
                case BUY: {
                    return btnGreenBgId;
                }
                default: {
                    return 0;
                }
            }
        }

        @Override
        public String getEpisodeButtonText(Episode episode, EpisodeStates episodeState) {
            String res = null;
            switch (episodeState) {
                case COMING_SOON: {
                    res = "";
                    // The publish time is in seconds, hence the multiplication by 1000 to get
                    // milliseconds. A null or non-positive time leaves the label empty.
                    if (episode.getDatePublish() != null && episode.getDatePublish() > 0) {
                        res = DateFormat.format("dd.MM.yyyy", episode.getDatePublish() * 1000).toString();
                    }
                    break;
                }
                case DOWNLOADING: {
                    res = getString(R.string.COMMON_DOWNLOADING);
                    break;
                }
                case DOWNLOAD: {
                    res = getString(R.string.COMMON_DOWNLOAD);
                    break;
                }
                case READ: {
                    res = getString(R.string.SERIAL_READ);
                    break;
                }
                case BUY_REAL: {
                    // Uses the store's formatted price. BUY and BUY_NARRS below use the same
                    // template, filled with the numeric price plus the currency name.
                    res = String.format(getString(R.string.EPISODE_READ_FOR), episode.getIabInfo().getPriceString());
                    break;
                }
                case BUY: 
                case BUY_NARRS: {
                    res = String.format(getString(R.string.EPISODE_READ_FOR), episode.getPrice() + " " + getString(R.string.NARR8_CURRENCY));
                    break;
                }
            }
            return res;
        }

        @Override
        public boolean isEpisodeButtonEnabled(Episode episode, EpisodeStates episodeState) {
            // Only COMING_SOON disables the button; every other state, DOWNLOADING included, stays
            // clickable.
            switch (episodeState) {
                case COMING_SOON:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Resolves strings through ExActivity.lastActivity, so labels can only be built while that
         * field holds an activity.
         */
        private static String getString(int id) {
            return ExActivity.lastActivity.getString(id);
        }

    }
}
