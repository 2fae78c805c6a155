/*
 * Gathers string resource ids from the app's R class into int constants of the nested StringRes
 * class, so that code in this package names them through AppResources.StringRes and does not
 * import R itself. The class holds no state and no methods.
 */
package com.soldalio.ciiabutil;

import com.soldalio.ctv.mtkst2player.R;

/**
 * The app's resources that this package shows.
 */
public class AppResources {
    /**
     * Each constant holds the same id as the R.string field of the same name. A resource that is
     * renamed or removed in the app's strings therefore breaks compilation here, before any caller
     * in this package.
     */
    public static final class StringRes {
        /**
         * The numbered ids, such as network1 to network3, are separate resources, each with its
         * own id, not one text with arguments.
         */
        public static final int str_subscription_err_msg_network1 = R.string.str_subscription_err_msg_network1;
        public static final int str_subscription_err_msg_network2 = R.string.str_subscription_err_msg_network2;
        public static final int str_subscription_err_msg_network3 = R.string.str_subscription_err_msg_network3;
        public static final int str_subscription_err_msg_billing_unavailable = R.string.str_subscription_err_msg_billing_unavailable;
        public static final int str_subscription_err_msg_billing_unavailable1 = R.string.str_subscription_err_msg_billing_unavailable1;
        public static final int str_subscription_err_msg_billing_unavailable2 = R.string.str_subscription_err_msg_billing_unavailable2;
        public static final int str_subscription_err_msg_google_play_permission = R.string.str_subscription_err_msg_google_play_permission;
        public static final int str_subscription_err_msg_subscription_unsupport = R.string.str_subscription_err_msg_subscription_unsupport;
        public static final int str_subscription_err_msg_unknown = R.string.str_subscription_err_msg_unknown;
        public static final int str_subscription_err_title_network = R.string.str_subscription_err_title_network;
        public static final int str_subscription_err_title_google_play = R.string.str_subscription_err_title_google_play;
        public static final int str_subscription_err_title_google_play_permission = R.string.str_subscription_err_title_google_play_permission;
        public static final int str_subscription_err_title_unsupport = R.string.str_subscription_err_title_unsupport;
        public static final int str_subscription_err_title_unknow = R.string.str_subscription_err_title_unknow;
        public static final int str_subscription_err_btn_close = R.string.str_subscription_err_btn_close;
        public static final int str_subscription_period_info_msg = R.string.str_subscription_period_info_msg;
        public static final int str_subscription_info_title = R.string.str_subscription_info_title;
        public static final int str_subscription_period_info_do_not_show = R.string.str_subscription_period_info_do_not_show;
        public static final int str_subscription_period_info_show_again = R.string.str_subscription_period_info_show_again;
    }
}
