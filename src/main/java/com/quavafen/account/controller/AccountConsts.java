/*
 * Holds the constant URLs of the account screens, built from the backend base URL.
 */
package com.quavafen.account.controller;

import com.quavafen.base.net.NetSetting;

public class AccountConsts {

    private AccountConsts() {
    }

    /**
     * The backend's protocol pages shown from the login screen.
     */
    public static class Links {
        /**
         * Evaluated once, when Links is first used, so a later change of the base URL does not
         * reach them.
         */
        public static final String PROTOCOL_URL = NetSetting.getBaseUrl()
                + "frontend_blackcard_service/common?appid=3&funid=24&isapp=1";
        public static final String AGREEMENT_URL = NetSetting.getBaseUrl()
                + "frontend_blackcard_service/common?appid=3&funid=25&isapp=1";
    }
}
