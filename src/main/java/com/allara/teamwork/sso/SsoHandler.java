/*
 * Keeps a periodic check of the current session's stored credentials running.
 * scheduleNextCredentialCheck reads the enable flag and the period from the session's app config
 * and sets an AdHocAlarmReceiver alarm. When the alarm fires, AdHocAlarmService calls
 * authenticateUserCredential, which posts the username and password from an AsyncTask. The result
 * handler schedules the next alarm, so the checks form a chain that ends only when scheduling is
 * refused or the server answers with message code 102.
 */
package com.allara.teamwork.sso;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.receiver.AdHocAlarmReceiver;
import com.allara.teamwork.receiver.AdHocAlarmService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.AppConfig;
import unnamed.HttpResponse;
import unnamed.Logger;
import unnamed.SessionPreferences;

public class SsoHandler {

    /**
     * Serves as both the alarm intent's action and the SERVICE_ACTION value that AdHocAlarmService
     * matches.
     */
    public static final String AUTHENTICATE_ACTION = "ACTION_AUTHENTICATE_USER";

    /**
     * The request code is fixed so that each new check replaces the pending one instead of
     * stacking alarms.
     */
    public static final int CREDENTIAL_CHECK_REQUEST_CODE = 90001;

    /**
     * Returns true only when an alarm was set; it returns false when the application, session or
     * config is missing, the feature is off, or no period is set.
     */
    public static boolean scheduleNextCredentialCheck(TeamworkApplication teamworkApplication) {
        boolean scheduled = false;

        if (teamworkApplication == null) {
            Logger.warn("SSOHandler", "Schedule next credential check fail: teamworkApplication == null");
            return scheduled;
        }

        AccountInfo sessionInfo = SessionPreferences.getCurrentSessionInfo(teamworkApplication.getApplicationContext());
        if (sessionInfo == null) {
            Logger.warn("SSOHandler", "Schedule next credential check fail: sessionInfo == null");
            return scheduled;
        }

        AppConfig applicationConfig = teamworkApplication.getConfigStore().getApplicationConfig(sessionInfo.getTbId());
        if (applicationConfig == null) {
            Logger.warn("SSOHandler", "Schedule next credential check fail: applicationConfig == null");
            return scheduled;
        }

        String enabledValue = applicationConfig.getConfig("enableSSOReverifyCredential");
        // Only "Y", in any letter case, enables the check; a null or empty value counts as
        // disabled.
        boolean isEnabled = enabledValue != null && !TextUtils.isEmpty(enabledValue) && enabledValue.equalsIgnoreCase("Y");

        String periodValue = applicationConfig.getConfig("ssoReverifyCredentialPeriod");
        long period = -1;
        if (!TextUtils.isEmpty(periodValue)) {
            // Long.valueOf throws NumberFormatException on non-numeric text, and nothing here
            // catches it.
            period = Long.valueOf(periodValue);
        }

        // A missing period leaves -1 and stops scheduling; a period of 0 is accepted and sets the
        // alarm for the current time.
        if (isEnabled == false || period < 0) {
            Logger.warn("SSOHandler", "Schedule next credential check fail: SSO Config disable = " + isEnabled + "/" + period);
            return scheduled;
        }

        // The period is milliseconds added to the current time, so a period of 3600000 read at
        // time T sets the alarm for T plus one hour.
        long timestamp = System.currentTimeMillis() + period;
        Date nextCheckDate = new Date(timestamp);
        String dateString = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss", Locale.getDefault()).format(nextCheckDate);
        Logger.info("SSOHandler", "Schedule next credential check: " + dateString);

        Bundle bundle = new Bundle();
        bundle.putString(AdHocAlarmService.SERVICE_ACTION_KEY, SsoHandler.AUTHENTICATE_ACTION);
        AdHocAlarmReceiver.scheduleAlarm(teamworkApplication.getApplicationContext(),
                SsoHandler.CREDENTIAL_CHECK_REQUEST_CODE,
                SsoHandler.AUTHENTICATE_ACTION,
                bundle,
                timestamp);

        scheduled = true;
        return scheduled;
    }

    public static void authenticateUserCredential(TeamworkApplication teamworkApplication) {
        if (teamworkApplication == null) {
            Logger.warn("SSOHandler", "Authenticate user credential: teamworkApplication == null");
            return;
        }

        AccountInfo sessionInfo = SessionPreferences.getCurrentSessionInfo(teamworkApplication.getApplicationContext());
        // The check runs only for a session without an auth token that still holds a username and
        // password; returning here schedules nothing, so the chain ends.
        if (sessionInfo == null || !TextUtils.isEmpty(sessionInfo.getAuthToken()) || TextUtils.isEmpty(sessionInfo.getUsername()) || TextUtils.isEmpty(sessionInfo.getPassword())) {
            Logger.warn("SSOHandler", "Authenticate user credential: sessionInfo no valid username/password");
            return;
        }

        AuthenticateTask task = new AuthenticateTask(teamworkApplication, sessionInfo.getUsername(), sessionInfo.getPassword());
        task.execute();
    }

    /**
     * Posts the stored credentials to api/user/authenticate in doInBackground and passes the
     * response to handleAuthenticationResult from onPostExecute.
     */
    static class AuthenticateTask extends AsyncTask<Void, Integer, HttpResponse> {

        private String username;
        private String password;
        private TeamworkApplication application;

        public AuthenticateTask(TeamworkApplication application, String username, String password) {
            this.application = application;
            this.username = username;
            this.password = password;
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            HashMap<String, String> httpParams = new HashMap<String, String>();
            httpParams.put("clientType", String.valueOf(1));
            httpParams.put("username", username);
            httpParams.put("password", password);

            String url = ApiEndpoints.buildUrl("api/user/authenticate");
            HttpResponse response = ApiClient.post(url, httpParams);

            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            handleAuthenticationResult(response);
        }

        /**
         * Every outcome except error message code 102 schedules the next check, and a null
         * response also reschedules; code 102 instead calls notifySsoCredentialInvalid and leaves
         * no alarm set.
         */
        protected void handleAuthenticationResult(HttpResponse response) {
            if (response != null) {
                if (response.isSuccess()) {
                    Logger.info("SSOHandler", "Authenticate user credential success: schedule next check");
                    scheduleNextCredentialCheck(application);
                } else {
                    if (response.getError() != null && response.getError().getMessageCode() == 102) {
                        // Notify credential invalid, and stop set new schedule
                        if (application != null) {
                            application.notifySsoCredentialInvalid();
                        }
                    } else {
                        Logger.info("SSOHandler", "Authenticate user credential fail: schedule next check");
                        scheduleNextCredentialCheck(application);
                    }
                }
            } else {
                Logger.info("SSOHandler", "Authenticate user credential success: schedule next check");
                scheduleNextCredentialCheck(application);
            }
        }
    }
}
