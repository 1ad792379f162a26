/*
 * Maps navigation paths to UI actions by registering one handler per path pattern with the
 * inherited add method. Patterns containing "*" pass the matched segments to the handler as args,
 * which it reads by position. Most handlers call the Catalog.ActionsWrapper captured from the
 * constructor, and the tab-content routes switch GlobalMode directly. Some handlers return the
 * wrapper's own result. Others return true whatever happens, so their path always counts as
 * handled.
 */
package me.narr8.android.catalog;

import me.narr8.android.Catalog;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.utils.state.Action;
import me.narr8.utils.state.ActionsManager;

/**
 * All routes are registered during construction. Each handler holds the same actions wrapper and
 * calls into it only when its path is run.
 */
public class CatalogScheme extends ActionsManager {
    public CatalogScheme(final Catalog.ActionsWrapper actions){
        //  контент
        //-------------------------------------------------------------------
        add("episode/*", new Action() {
            @Override
            public boolean run(String... args) {   //  episode/id
                // The single wildcard value is read as args[0]; an empty args array would throw
                // ArrayIndexOutOfBoundsException here, as in every one-wildcard route below.
                String episodeId = args[0];
                // The wrapper's result is returned rather than true, so a failed episode lookup is
                // reported back to whoever ran the path.
                return actions.findAndShowEpisode(episodeId);
            }
        });
        add("serial/*", new Action() {
            @Override
            public boolean run(String... args) {  //  serial/id
                String serialId = args[0];
                return actions.showSerial(serialId);
            }
        });
        add("package/*", new Action() {
            @Override
            public boolean run(String... args) {   //  package/id
                String packageId = args[0];
                return actions.showPackage(packageId);
            }
        });
        add("application/*", new Action() {
            @Override
            public boolean run(String... args) {  //  application/id
                String appId = args[0];
                return actions.showApp(appId);
            }
        });
        add("collectionitem/*", new Action() {
            @Override
            public boolean run(String... args) {   //  collectionitem/id
                // The path is accepted and nothing is done, so it still reports as handled.
                return true;   //просто игнорируем это
            }
        });
        //  содержимое вкладок
        //-------------------------------------------------------------------
        add("about", new Action() {
            @Override
            public boolean run(String... args) {
                // About and support use the one-argument setMode, while contacts, terms and
                // privacy below pass false as a second argument.
                GlobalMode.setMode(GlobalMode.FRAGMENT_SOCIAL);
                return true;
            }
        });
        add("contacts", new Action() {
            @Override
            public boolean run(String... args) {
                GlobalMode.setMode(GlobalMode.FRAGMENT_SOCIAL,false);
                return true;
            }
        });
        add("terms", new Action() {
            @Override
            public boolean run(String... args) {
                GlobalMode.setMode(GlobalMode.FRAGMENT_TERMS,false);
                return true;
            }
        });
        add("privacy", new Action() {
            @Override
            public boolean run(String... args) {
                GlobalMode.setMode(GlobalMode.FRAGMENT_PRIVACY,false);
                return true;
            }
        });
        add("support", new Action() {
            @Override
            public boolean run(String... args) {
                GlobalMode.setMode(GlobalMode.FRAGMENT_SUPPORT);
                return true;
            }
        });
        //  аторизация
        //-------------------------------------------------------------------
        add("auth", new Action() {
            @Override
            public boolean run(String... args) {
                // The login dialog is opened with true, and the wrapper's result is returned, as
                // with register below.
                return actions.showLoginDialog(true);
            }
        });
        add("register", new Action() {
            @Override
            public boolean run(String... args) {
                return actions.showRegisterDialog();
            }
        });
        //  вкладки
        //-------------------------------------------------------------------
        add("tab/myseries", new Action() {
            @Override
            public boolean run(String... args) {
                // The wrapper call here returns nothing, so true is reported unconditionally; the
                // bare tab path and its myseries sub-path run the same call.
                actions.showMySerials();
                return true;
            }
        });
        add("tab/myseries/myseries", new Action() {
            @Override
            public boolean run(String... args) {
                actions.showMySerials();
                return true;
            }
        });
        add("tab/myseries/myfanfic", new Action() {
            @Override
            public boolean run(String... args) {
                actions.showFanfic();
                return true;
            }
        });
        add("tab/catalog", new Action() {
            @Override
            public boolean run(String... args) {
                // The bare catalog tab calls showFeatured, while both of its sub-paths below call
                // showCatalog.
                actions.showFeatured();
                return true;
            }
        });
        add("tab/catalog/featured", new Action() {
            @Override
            public boolean run(String... args) {
                actions.showCatalog();
                return true;
            }
        });
        add("tab/catalog/fanfic", new Action() {
            @Override
            public boolean run(String... args) {
                actions.showCatalog();
                return true;
            }
        });
        add("tab/collections", new Action() {
            @Override
            public boolean run(String... args) {
                // The three collections routes take no action and return true, so these paths are
                // accepted without effect.
                return true;
            }
        });
        add("tab/collections/collections", new Action() {
            @Override
            public boolean run(String... args) {
                return true;
            }
        });
        add("tab/collections/attributes", new Action() {
            @Override
            public boolean run(String... args) {
                return true;
            }
        });
        add("tab/forum", new Action() {
            @Override
            public boolean run(String... args) {
                actions.showForum();
                return true;
            }
        });
        add("tab/forum/forum", new Action() {
            @Override
            public boolean run(String... args) {
                actions.showForum();
                return true;
            }
        });
        add("tab/forum/friends", new Action() {
            @Override
            public boolean run(String... args) {
                actions.showFriends();
                return true;
            }
        });
        add("talk/topic/*/topicId/*", new Action() {
            @Override
            public boolean run(String... args) {   //  talk:topic:*:topicId:*
                // There are two wildcards: args[0], the value after topic, is not used, and
                // args[1], the value after topicId, is passed on as the episode id; fewer than two
                // args would throw.
                String episodeId = args[1];
                actions.showForumEpisode(episodeId);
                return true;
            }
        });
        add("talk/index/*", new Action() {
            @Override
            public boolean run(String... args) {
                // This pattern has one wildcard, so the serial id is args[0].
                String serialId = args[0];
                actions.showForumSerial(serialId);
                return true;
            }
        });
        //  настройки
        //===================================================================
        //  профиль - покупки
        //-------------------------------------------------------------------
        add("profile_purchase", new Action() {
            @Override
            public boolean run(String... args) {
                // Purchases open the bank screen. Settings, notifications and the settings tab all
                // open the user profile and return the wrapper's result.
                return actions.showUserBank();
            }
        });
        add("profile_settings", new Action() {
            @Override
            public boolean run(String... args) {
                return actions.showUserProfile();
            }
        });
        //  профиль - уведомления
        //-------------------------------------------------------------------
        add("profile_notification", new Action() {
            @Override
            public boolean run(String... args) {
                return actions.showUserProfile();
            }
        });
        add("tab/settings", new Action() {
            @Override
            public boolean run(String... args) {
                return actions.showUserProfile();
            }
        });
        //  подписка
        //-------------------------------------------------------------------------
        add("golden_subscription", new Action() {
            @Override
            public boolean run(String... args) {
                // True is returned whatever showVipSubscription does.
                actions.showVipSubscription();
                return true;
            }
        });

    }
}
