/*
 * Static logging facade. error, warn and info write to Android's log, while the two debug methods
 * do not. Once init has run, every call also builds a diagnostics event and may hand it to the
 * logger station for upload; before init, nothing is uploaded. When a pricing session is set, it
 * adds its header and a message id to each event.
 */
package com.dormevo.internal;

import android.util.Log;

import com.google.gson.JsonObject;
import com.dormevo.internal.config.Configuration;
import com.dormevo.internal.protocol.MessageFactory;

import java.util.Date;

public class LogWrapper {

    private static Configuration configuration;
    private static boolean isInitialized = false;

    private static LoggerMessageStation loggerMessageStation;
    private static PricingSession pricingSession;


    /**
     * Must run before any upload; until then isInitialized is false and sendDiagnosticsMessage
     * does nothing. configuration must not be null.
     */
    public static void init(Configuration configuration, LoggerMessageStation loggerMessageStation) {

        synchronized (LogWrapper.class) {
            LogWrapper.configuration = configuration;
            LogWrapper.loggerMessageStation = loggerMessageStation;
            isInitialized = true;
        }
    }


    public static void setPricingSession(PricingSession pricingSessionImpl) {
        pricingSession = pricingSessionImpl;
    }

    public static void error(String logMessage) {
        Log.e("DormeVo", logMessage);
        // The [SRLOG] prefix goes only on the uploaded copy; logcat gets the plain message.
        sendDiagnosticsMessage("ERROR", "[SRLOG]" + logMessage);
    }

    public static void error(String logMessage, Throwable t) {
        Log.e("DormeVo", logMessage, t);
        // The throwable reaches logcat only; the uploaded event carries just the message text.
        sendDiagnosticsMessage("ERROR", "[SRLOG]" + logMessage);
    }

    public static void warn(String logMessage) {
        Log.w("DormeVo", logMessage);
        sendDiagnosticsMessage("WARNING", "[SRLOG]" + logMessage);
    }

    public static void warn(String logMessage, Throwable t) {
        Log.w("DormeVo", logMessage, t);
        sendDiagnosticsMessage("WARNING", "[SRLOG]" + logMessage);
    }

    public static void info(String logMessage) {
        Log.i("DormeVo", logMessage);
        sendDiagnosticsMessage("INFO", "[SRLOG]" + logMessage);
    }

    public static void debug(String logMessage) {
        sendDiagnosticsMessage("DEBUG", "[SRLOG]" + logMessage);
    }


    public static void debugMessage(String logMessage) {
        sendDiagnosticsMessage("DEBUG", "[SRLOG]" + logMessage);
    }


    /**
     * Non-ERROR events upload only when sendDiagnostics is on, and ERROR events also upload when
     * sendErrorMessages is on. With sendDiagnostics false and sendErrorMessages true, error()
     * uploads and warn() does not. The event is built before this check, even when it is not sent.
     */
    private static void sendDiagnosticsMessage(String severityLabel, String logMessage) {
        if (isInitialized) {
            JsonObject messageToSend = MessageFactory.buildDiagnosticsEvent(severityLabel, logMessage, MessageFactory.encodeDate(new Date()));
            if (pricingSession != null) {
                pricingSession.appendHeaderAndMessageIdtoMessage(messageToSend, MessageFactory.generateMessageId(), false);
            }

            if (configuration.sendDiagnostics ||
                    ("ERROR".equals(severityLabel) && configuration.sendErrorMessages)) {
                loggerMessageStation.placeOnOutgoing(messageToSend);

            }
        }
    }
}
