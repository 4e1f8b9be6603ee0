/*
 * Supplies the title and subtitle texts for the four stages of a chip read: ready, reading,
 * success and failure. Every getter first obtains a ViewLoadService through getViewLoadService.
 * When none is available it returns a built-in English default; otherwise it asks the service for
 * the text by a key name plus the matching ZR.string id. The default is not handed to the service,
 * so once a service exists the English literal plays no part.
 */
package com.drabelio.nfc.sdk;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.zoloz.config.ConfigCenter;
import com.ap.drabelio.hot.reload.ViewLoadService;

public final class NfcViewLoader {
    /**
     * All eight getters share one shape, so a new text needs its own default, a key string and a
     * ZR.string id, with the key spelled exactly like the ZR field name, as in
     * znfc_start_read_title.
     */
    public final static class NfcHintText {
        public static String getStartReadTitle() {
            String defString = "Ready to Scan";
            ViewLoadService viewLoadService = NfcViewLoader.getViewLoadService();
            // Null comes from getViewLoadService, either because ConfigCenter had no application
            // context or because the service lookup produced none.
            if (viewLoadService == null) {
                return defString;
            }
            return viewLoadService.getString("znfc_start_read_title", ZR.string.znfc_start_read_title);
        }

        public static String getStartReadSubTitle() {
            String defString = "Place phone touching the chip area and keep still..";
            ViewLoadService viewLoadService = NfcViewLoader.getViewLoadService();
            if (viewLoadService == null) {
                return defString;
            }
            return viewLoadService.getString("znfc_start_read_sub_title", ZR.string.znfc_start_read_sub_title);
        }

        public static String getReadingTitle() {
            String defString = "Scanning...";
            ViewLoadService viewLoadService = NfcViewLoader.getViewLoadService();
            if (viewLoadService == null) {
                return defString;
            }
            return viewLoadService.getString("znfc_reading_title", ZR.string.znfc_reading_title);
        }

        public static String getReadingSubTitle() {
            String defString = "Please keep still while reading...";
            ViewLoadService viewLoadService = NfcViewLoader.getViewLoadService();
            if (viewLoadService == null) {
                return defString;
            }
            return viewLoadService.getString("znfc_reading_sub_title", ZR.string.znfc_reading_sub_title);
        }

        public static String getReadedSuccessTitle() {
            String defString = "Scan completed";
            ViewLoadService viewLoadService = NfcViewLoader.getViewLoadService();
            if (viewLoadService == null) {
                return defString;
            }
            return viewLoadService.getString("znfc_readed_success_title", ZR.string.znfc_readed_success_title);
        }

        public static String getReadedSuccessSubTitle() {
            String defString = "The chip was read.";
            ViewLoadService viewLoadService = NfcViewLoader.getViewLoadService();
            if (viewLoadService == null) {
                return defString;
            }
            return viewLoadService.getString("znfc_readed_success_sub_title", ZR.string.znfc_readed_success_sub_title);
        }

        public static String getReadedFailTitle() {
            String defString = "Scan failed";
            ViewLoadService viewLoadService = NfcViewLoader.getViewLoadService();
            if (viewLoadService == null) {
                return defString;
            }
            return viewLoadService.getString("znfc_readed_fail_title", ZR.string.znfc_readed_fail_title);
        }

        public static String getReadedFailSubTitle() {
            String defString = "The chip could not be read.";
            ViewLoadService viewLoadService = NfcViewLoader.getViewLoadService();
            if (viewLoadService == null) {
                return defString;
            }
            return viewLoadService.getString("znfc_readed_fail_sub_title", ZR.string.znfc_readed_fail_sub_title);
        }
    }

    /**
     * Prefers the service registered on the current BioServiceManager instance. Only when there is
     * no current instance does it fall back to a local service built from ConfigCenter's
     * application context. Without that context it returns null, which the NfcHintText getters
     * treat as the signal to use their defaults.
     */
    public static ViewLoadService getViewLoadService() {
        ViewLoadService viewLoadService;
        if (BioServiceManager.getCurrentInstance() == null) {
            if (ConfigCenter.getInstance().getApplicationContext() == null) {
                return null;
            }
            viewLoadService = BioServiceManager.getLocalService(
                    ConfigCenter.getInstance().getApplicationContext(), ViewLoadService.class);
        } else {
            viewLoadService = BioServiceManager.getCurrentInstance().getBioService(ViewLoadService.class);
        }
        return viewLoadService;
    }
}
