/*
 * Central entry points for user-facing navigation and dialogs. Most methods either switch the
 * screen through GlobalMode.setMode, or build a dialog on ExActivity.lastActivity and store it in
 * one of that activity's dialog fields, so that a later call can dismiss it first. Login state
 * comes from the static flag ExActivity.AUTHORIZED, and user purchases and balance come from
 * IGetObjectController's user. The buy and rate flows are chained: the rate dialog can offer a
 * button that calls showBuyDialog, which in the end hands the episode to the catalog's
 * getOrPlayItem.
 */
package me.narr8.utils;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import me.narr8.android.TargetManager;
import me.narr8.android.catalog.CatalogData;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.billing.BillingConsts;
import me.narr8.dialogs.DialogAddSn;
import me.narr8.dialogs.DialogCustom;
import me.narr8.dialogs.DialogRate;
import me.narr8.dialogs.DialogSquirrels;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.freegold.FreeGoldController;

public class ActionsWrapper {
    /**
     * Null-safe close that touches only a dialog which is currently visible, so the show* methods
     * can call it on a field that may never have been set.
     */
    public void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns true only when it actually switched to the login screen. Callers can treat false as
     * "already logged in, carry on".
     */
    public boolean showLoginDialog(boolean isAnimationRight) {
        boolean ret = false;
        if (ExActivity.AUTHORIZED) {
            ret = false;
        } else {
            GlobalMode.setMode(GlobalMode.FRAGMENT_DIALOG_LOGIN, isAnimationRight);
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true only when the bank screen opens. If narr payments are off it does nothing and
     * returns false. For a guest it opens the login screen but still returns false.
     */
    public boolean showUserBank() {
        boolean ret = false;
        if (TargetManager.isNarrsPaymentsEnabled()) {
            if (!ExActivity.AUTHORIZED) {
                showLoginDialog(true);
            } else {
                GlobalMode.setMode(GlobalMode.USER_PROFILE_BANK);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * The narrMedia argument is cast to Episode without a check, so passing any other NarrMedia
     * throws ClassCastException.
     */
    public void showBuyDialog(String title, final NarrMedia narrMedia, final View v, final boolean isForReal) {
        final Episode ep = (Episode) narrMedia;
        final ActionsWrapper actions = IGetObjectController.getInstance().getActionsWrapper();
        // Real-money purchases skip every balance and login check below and pass isForReal=true to
        // the catalog.
        if (isForReal) {
            GlobalMode.getCatalog().getOrPlayItem(ep, v, isForReal);
            return;
        }
        // A guest and a paid episode: the guest is sent to registration unless the episode already
        // counts as purchased, in which case it is fetched or played.
        if (!ExActivity.AUTHORIZED && ep.getPrice() > 0) {
            if (!IGetObjectController.getInstance().getUser().isEpisodePurchased(ep)) {
                actions.showRegisterDialog(false);
            } else {
                GlobalMode.getCatalog().getOrPlayItem(ep, v, isForReal);
            }
        } else if (ExActivity.AUTHORIZED && !IGetObjectController.getInstance().getUser().isEpisodePurchased(ep) && ep.getPrice() > IGetObjectController.getInstance().getUser().getBalance()) {
            FreeGoldController.getInstance().showOffers(null);
        } else if (!IGetObjectController.getInstance().getUser().isEpisodePurchased(ep) && ep.getPrice() != 0) {
            View.OnClickListener onYesClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GlobalMode.getCatalog().getOrPlayItem(ep, v, false);
                }
            };
            // Closes any earlier buy dialog before dialogBuy is overwritten, so at most one of
            // them stays on screen.
            if (ExActivity.lastActivity.dialogBuy != null && ExActivity.lastActivity.dialogBuy.isShowing()) {
                ExActivity.lastActivity.dialogBuy.dismiss();
            }
            // The CONFIRM_BUY string resource must contain a format slot matching the price type
            // returned by getPrice.
            String descriprion = String.format(ExActivity.lastActivity.getString(R.string.CONFIRM_BUY), ep.getPrice());
            ExActivity.lastActivity.dialogBuy = new DialogCustom(ExActivity.lastActivity, title).setTitle_No(ExActivity.lastActivity.getString(R.string.COMMON_CANCEL)).setTitle_Yes(ExActivity.lastActivity.getString(R.string.COMMON_OK)).setOnClickListener_Yes(onYesClick).setDescription(descriprion);
            ExActivity.lastActivity.dialogBuy.show();
        } else {
            // Purchased or free episodes go straight to the catalog without confirmation.
            GlobalMode.getCatalog().getOrPlayItem(ep, v, false);
        }
    }

    /**
     * Linear search over every episode of every serial in CatalogData.serialsMap.
     */
    public void showRateDialog(String episodeId) {
        Episode episode = null;
        for (Serial serial : CatalogData.serialsMap.values()) {
            ArrayList<Episode> episodes = serial.getEpisodes();
            for (Episode it : episodes) {
                if (it.getId().equals(episodeId)) {
                    episode = it;
                    // This break ends only the inner loop. The outer loop keeps scanning, so if
                    // the id appears in several serials the last match wins.
                    break;
                }
            }
        }
        if (episode != null) {
            // Already rated episodes are ignored silently here. The view passed on is null, so a
            // paid, unpurchased episode also ends up showing nothing in the overload below.
            if (episode.getUserRating() == 0) {
                showRateDialog(null, episode, null);
            }
        }
    }

    /**
     * Does nothing for a null item. Any open rate dialog is dismissed before a new one is chosen.
     */
    public void showRateDialog(final View context, final NarrMedia item, final RateUpdateListener rateUpdateListener) {
        if (item != null) {
            if (ExActivity.lastActivity.dialogRate != null && ExActivity.lastActivity.dialogRate.isShowing()) {
                ExActivity.lastActivity.dialogRate.dismiss();
            }
            // A non-zero user rating means the item was rated before, so only an "already rated"
            // notice is shown and no DialogRate is created.
            if (item.getUserRating() != 0) {
                new DialogCustom(ExActivity.lastActivity).setShowLine(false).setDescription(ExActivity.lastActivity.getString(R.string.ALREADY_RATED)).show();
            } else if (item instanceof Episode) {
                // A paid episode that is not purchased and belongs to a non-fake serial cannot be
                // rated yet. Instead a "download to rate" prompt appears, and only when a view is
                // supplied.
                if (((Episode) item).getPrice() != 0 && !IGetObjectController.getInstance().getUser().isEpisodePurchased((Episode) item) && !((Episode) item).getSerial().isFake()) {
                    if (context != null) {
                        TextView parentButton = (TextView) context.findViewById(R.id.btn_getEpisode);
                        TextView buyRealButton = (TextView) context.findViewById(R.id.btn_buyForReal);
                        // Falls back to the real-payment button when btn_getEpisode is missing
                        // from the supplied view. buyRealButton itself is assumed present.
                        if (parentButton == null) {
                            parentButton = buyRealButton;
                        }
                        TextView button = (TextView) View.inflate(ExActivity.lastActivity, R.layout.btn_dialog_get_episode, null);
                        // The copied button takes its label from the real-payment button when real
                        // payments are enabled, otherwise from the get-episode button.
                        button.setText(TargetManager.isRealPaymentsEnabled() ? buyRealButton.getText() : parentButton.getText());
                        // A height or width of 0, as from a view that has not been laid out yet,
                        // makes the size come from the other button.
                        button.setMinimumHeight(parentButton.getHeight() == 0 ? buyRealButton.getHeight() : parentButton.getHeight());
                        button.setMinimumWidth(parentButton.getWidth() == 0 ? buyRealButton.getWidth() : parentButton.getWidth());
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the copied button opens the buy flow, with isForReal
                                // following whether real payments are enabled.
                                IGetObjectController.getInstance().getActionsWrapper().showBuyDialog(ExActivity.lastActivity.getString(R.string.COMMON_SURE), item, v, TargetManager.isRealPaymentsEnabled());
                            }
                        });
                        DialogCustom dialogCustom = new DialogCustom(ExActivity.lastActivity).setShowLine(false).setDescription(ExActivity.lastActivity.getString(R.string.DOWNLOAD_TO_RATE));
                        // The buy shortcut is added only for published, available episodes.
                        // Otherwise the prompt shows its text alone.
                        if (item.getStatus() == NarrMedia.Status.Published && ((Episode) item).getState() == Episode.State.Available) {
                            dialogCustom.addCustomButton(button);
                        }
                        dialogCustom.show();
                    }
                } else {
                    // The rating dialog is stored in lastActivity.dialogRate so the next call can
                    // dismiss it.
                    ExActivity.lastActivity.dialogRate = new DialogRate(ExActivity.lastActivity, item, null, rateUpdateListener);
                    ExActivity.lastActivity.dialogRate.show();
                }
            } else {
                ExActivity.lastActivity.dialogRate = new DialogRate(ExActivity.lastActivity, item, null, rateUpdateListener);
                ExActivity.lastActivity.dialogRate.show();
            }
        }
    }

    /**
     * OK starts an in-app purchase of the serial's SKU through ExActivity.billingHelper. The
     * cancel listener is null.
     */
    public void showSubscribeDialog(final Serial serial) {
        View.OnClickListener onBuy = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingConsts.BillingItem bitem = null;
                try {
                    // If the constructor throws, the exception is swallowed and bitem stays null
                    // for the lines that follow.
                    bitem = new BillingConsts.BillingItem(null);
                } catch (Exception e) {
                }
                NarrMedia.Narr8IABInfo iabInfo = serial.getIabInfo();
                // The SKU from the serial's IAB info is placed into the item data with type
                // "inapp" and copied into marketId.
                bitem.setData("", "inapp", "", "", iabInfo.getSku());
                bitem.setItem(serial);
                bitem.marketId = iabInfo.getSku();
                ExActivity.billingHelper.startConsumeRequest(bitem, null);
            }
        };
        new DialogCustom(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.IAB_SUBSCR_TITLE), ExActivity.lastActivity.getString(R.string.IAB_SUBSCR_DESCRIPTION), ExActivity.lastActivity.getString(R.string.COMMON_OK), ExActivity.lastActivity.getString(R.string.COMMON_CANCEL), onBuy, null).show();
    }

    /**
     * Same contract as showLoginDialog, but it opens the registration screen with the default
     * animation.
     */
    public boolean showRegisterDialog() {
        boolean ret = false;
        if (ExActivity.AUTHORIZED) {
            ret = false;
        } else {
            GlobalMode.setMode(GlobalMode.FRAGMENT_DIALOG_REGISTER);
            ret = true;
        }
        return ret;
    }

    public void showForum() {
        GlobalMode.setMode(GlobalMode.FRAGMENT_FORUM);
    }

    /**
     * Variant that passes an Intent along with the forum mode change.
     */
    public void showForum(Intent intent){
        GlobalMode.setMode(GlobalMode.FRAGMENT_FORUM, intent);
    }

    public void showFriends() {
        GlobalMode.setMode(GlobalMode.FRAGMENT_FRIENDS);
    }

    /**
     * Like showRegisterDialog() but lets the caller pick the transition direction, as
     * showBuyDialog does with false.
     */
    public boolean showRegisterDialog(boolean isAnimationRight) {
        boolean ret = false;
        if (ExActivity.AUTHORIZED) {
            ret = false;
        } else {
            GlobalMode.setMode(GlobalMode.FRAGMENT_DIALOG_REGISTER, isAnimationRight);
            ret = true;
        }
        return ret;
    }

    /**
     * Dismisses and replaces the stored dialog, so repeated calls never stack copies. This and the
     * next method need lastActivity to be non-null.
     */
    public void showAddSnDialog() {
        dismiss(ExActivity.lastActivity.dialogAddSn);
        ExActivity.lastActivity.dialogAddSn = new DialogAddSn(ExActivity.lastActivity);
        ExActivity.lastActivity.dialogAddSn.show();
    }

    public void showSquirrelsDialog() {
        dismiss(ExActivity.lastActivity.dialogSquirrels);
        ExActivity.lastActivity.dialogSquirrels = new DialogSquirrels(ExActivity.lastActivity);
        ExActivity.lastActivity.dialogSquirrels.show();
    }

    /**
     * Delegates entirely to the Facebook request dialog.
     */
    public void showInviteFriendsDialog() {
        FacebookController.getInstance().sendRequestDialog();
    }

    /**
     * Two-way prompt: "close" exits the app, and "hide" sends it to the background.
     */
    public void showCloseDialog() {
        new DialogCustom(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.COMMON_SURE)).setDescription(ExActivity.lastActivity.getString(R.string.COMMON_EXIT_APP)).setTitle_Yes(ExActivity.lastActivity.getString(R.string.COMMON_CLOSE)).setTitle_No(ExActivity.lastActivity.getString(R.string.COMMON_HIDE)).setOnClickListener_Yes(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onStop runs by hand before closeApp, so the activity's stop-time work happens
                // before exit.
                ExActivity.lastActivity.onStop();
                ExActivity.closeApp();
            }
        }).setOnClickListener_No(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true moves the whole task to the background no matter which activity is on top.
                // The app is not closed.
                ExActivity.lastActivity.moveTaskToBack(true);
            }
        }).show();
    }
}
