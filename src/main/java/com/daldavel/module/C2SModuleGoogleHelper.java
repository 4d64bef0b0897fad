/*
 * Exposes the AuthV4 helper's game statistics calls to callers that pass either a JSON string or a
 * C2SModuleArgument. Each operation has four overloads that funnel into the one taking an argument
 * object and a completion handler. String overloads parse the JSON with Gson, and overloads
 * without a handler pass null. The full overload validates input, builds AuthV4.GameStatsEvent
 * values and submits them to AuthV4.Helper through a listener made by listenerOf. Input errors
 * come back synchronously as the return value. The operation's result arrives later through the
 * caller's handler or, if none was given, through C2SModule.delegate tagged with the matching
 * C2SModuleApi constant.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.core.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class C2SModuleGoogleHelper extends C2SModule {

    /**
     * Prefix put on every debug log line from this class so its messages can be filtered together.
     */
    private final static String LOG_TAG = "[C2SModuleGoogleHelper] ";

    /**
     * Keys 21 and 22 are read through C2SModuleArgument.getString, while keys 23 and 24 are read
     * from the argument's JSON form.
     */
    private final static String ARG_KEY_CURRENT_PROGRESS = "currentProgress";
    private final static String ARG_KEY_CURRENT_PROGRESS_TYPE = "currentProgressType";
    private final static String ARG_KEY_EVENT = "event";
    private final static String ARG_KEY_EVENTS = "events";

    /**
     * A null or empty string skips parsing and leaves the argument null, which becomes an empty
     * argument downstream and fails with InvalidArg "'event' is missing." rather than
     * InvalidJsonFormat.
     */
    public static C2SModuleError GameStatsRecordEvent(String arg) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                // Gson throws on malformed JSON. Its message is returned with InvalidJsonFormat
                // before any handler exists, so no completion callback follows.
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleGoogleHelper.GameStatsRecordEvent(argument);
    }

    public static C2SModuleError GameStatsRecordEvent(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleGoogleHelper.GameStatsRecordEvent(argument, completionHandler);
    }

    public static C2SModuleError GameStatsRecordEvent(C2SModuleArgument arg) {
        return C2SModuleGoogleHelper.GameStatsRecordEvent(arg, null);
    }

    /**
     * Core path for a single event. It normalizes the argument, picks the handler, validates and
     * converts the event, then submits it.
     */
    public static C2SModuleError GameStatsRecordEvent(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }
        // Creates the shared instance on the first call of any operation; every later call reuses
        // it.
        if (C2SModuleGoogleHelper.googleHelper == null) {
            C2SModuleGoogleHelper.googleHelper = new C2SModuleGoogleHelper();
        }
        // Without a caller handler, the result is reported through the shared delegate under this
        // operation's API id, so callers can still receive it.
        final C2SModuleCompletionHandler handlerForCompletion =
                completionHandler == null ? new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.GoogleHelperGameStatsRecordEvent, arg, error);
                    }
                } : completionHandler;
        Logger.INSTANCE.d(LOG_TAG + "GameStatsRecordEvent() - " + arg);

        // The conversion can yield null, which is rejected here before any key lookup.
        JSONObject jsonArg = arg.toJSONObject();
        if (jsonArg == null) {
            return new C2SModuleError("Failed to convert 'arg'.", C2SModuleError.Code.InvalidArg);
        }

        // optJSONObject gives null both when the key is absent and when its value is not an
        // object, so "event": "x" also fails here.
        JSONObject jsonEvent = jsonArg.optJSONObject(ARG_KEY_EVENT);
        if (jsonEvent == null) {
            return new C2SModuleError("'" + ARG_KEY_EVENT + "' is missing.", C2SModuleError.Code.InvalidArg);
        }

        // A null from fromJson means the object lacks what the library needs. The raw JSON is
        // appended to the message to aid diagnosis.
        AuthV4.GameStatsEvent event = AuthV4.GameStatsEvent.fromJson(jsonEvent);
        if (event == null) {
            return new C2SModuleError("Failed to parse '" + ARG_KEY_EVENT + "'. " + jsonEvent, C2SModuleError.Code.InvalidArg);
        }

        AuthV4.Helper.gameStatsRecordEvent(event, listenerOf(handlerForCompletion));

        // The returned empty error only means the request was handed off. The real outcome arrives
        // later through handlerForCompletion. Every validation failure above returns early, so the
        // handler is never called in those cases.
        return new C2SModuleError();
    }

    public static C2SModuleError GameStatsRecordEvents(String arg) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleGoogleHelper.GameStatsRecordEvents(argument);
    }

    public static C2SModuleError GameStatsRecordEvents(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleGoogleHelper.GameStatsRecordEvents(argument, completionHandler);
    }

    public static C2SModuleError GameStatsRecordEvents(C2SModuleArgument arg) {
        return C2SModuleGoogleHelper.GameStatsRecordEvents(arg, null);
    }

    /**
     * Batch variant. The whole list is validated before anything is sent, so input is either
     * submitted in full or not at all.
     */
    public static C2SModuleError GameStatsRecordEvents(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }
        if (C2SModuleGoogleHelper.googleHelper == null) {
            C2SModuleGoogleHelper.googleHelper = new C2SModuleGoogleHelper();
        }
        final C2SModuleCompletionHandler handlerForCompletion =
                completionHandler == null ? new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.GoogleHelperGameStatsRecordEvents, arg, error);
                    }
                } : completionHandler;
        Logger.INSTANCE.d(LOG_TAG + "GameStatsRecordEvents() - " + arg);

        JSONObject jsonArg = arg.toJSONObject();
        if (jsonArg == null) {
            return new C2SModuleError("Failed to convert 'arg'.", C2SModuleError.Code.InvalidArg);
        }

        // Rejects an absent key, a non-array value and an empty array alike, so the helper never
        // receives an empty list.
        JSONArray jsonEvents = jsonArg.optJSONArray(ARG_KEY_EVENTS);
        if (jsonEvents == null || jsonEvents.length() == 0) {
            return new C2SModuleError("'" + ARG_KEY_EVENTS + "' is missing or empty.", C2SModuleError.Code.InvalidArg);
        }

        List<AuthV4.GameStatsEvent> events = new ArrayList<AuthV4.GameStatsEvent>();
        // One bad element aborts the batch. For example, with "events": [{...}, 5], index 1 gives
        // null from optJSONObject and the error names 'events[1]'. The first, valid event is not
        // recorded.
        for (int i = 0; i < jsonEvents.length(); i++) {
            JSONObject jsonEvent = jsonEvents.optJSONObject(i);
            AuthV4.GameStatsEvent event = jsonEvent == null ? null : AuthV4.GameStatsEvent.fromJson(jsonEvent);
            if (event == null) {
                return new C2SModuleError("Failed to parse '" + ARG_KEY_EVENTS + "[" + i + "]'.", C2SModuleError.Code.InvalidArg);
            }
            events.add(event);
        }

        // Submits all parsed events in one call with a single listener, so the caller gets one
        // completion for the batch.
        AuthV4.Helper.gameStatsRecordEvents(events, listenerOf(handlerForCompletion));

        return new C2SModuleError();
    }

    public static C2SModuleError GameStatsRecordProgress(String arg) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleGoogleHelper.GameStatsRecordProgress(argument);
    }

    public static C2SModuleError GameStatsRecordProgress(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument argument = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                argument = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleGoogleHelper.GameStatsRecordProgress(argument, completionHandler);
    }

    public static C2SModuleError GameStatsRecordProgress(C2SModuleArgument arg) {
        return C2SModuleGoogleHelper.GameStatsRecordProgress(arg, null);
    }

    public static C2SModuleError GameStatsRecordProgress(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }
        if (C2SModuleGoogleHelper.googleHelper == null) {
            C2SModuleGoogleHelper.googleHelper = new C2SModuleGoogleHelper();
        }
        final C2SModuleCompletionHandler handlerForCompletion =
                completionHandler == null ? new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.GoogleHelperGameStatsRecordProgress, arg, error);
                    }
                } : completionHandler;
        Logger.INSTANCE.d(LOG_TAG + "GameStatsRecordProgress() - " + arg);

        // The progress value arrives as a string in both modes. Its type key decides how it is
        // interpreted, and an empty value counts as missing.
        String progressValue = arg.getString(ARG_KEY_CURRENT_PROGRESS);
        if (TextUtils.isEmpty(progressValue)) {
            return new C2SModuleError("'" + ARG_KEY_CURRENT_PROGRESS + "' is missing.", C2SModuleError.Code.InvalidArg);
        }

        AuthV4.GameStatsEvent event = null;
        String progressValueType = arg.getString(ARG_KEY_CURRENT_PROGRESS_TYPE);
        // The comparison is exact and case-sensitive. "int64" or a missing type falls through to
        // the final else and is rejected.
        if("INT64".equals(progressValueType)) {
            try {
                // Long.parseLong accepts only whole decimal numbers in the long range: "42"
                // becomes 42L, while "4.2" or "9223372036854775808" throw and are reported as
                // InvalidArg.
                event = AuthV4.GameStatsEvent.progressUpdate(Long.parseLong(progressValue));
            }catch (NumberFormatException e) {
                return new C2SModuleError("'" + ARG_KEY_CURRENT_PROGRESS + "' must be an integer when '"
                        + ARG_KEY_CURRENT_PROGRESS_TYPE + "' is INT64. " + progressValue, C2SModuleError.Code.InvalidArg);
            }
        }else if("STRING".equals(progressValueType)) {
            // In STRING mode the text is passed as given, with no numeric check.
            event = AuthV4.GameStatsEvent.progressUpdate(progressValue);
        } else {
            return new C2SModuleError("'" + ARG_KEY_CURRENT_PROGRESS_TYPE + "' must be INT64 or STRING. " + progressValueType, C2SModuleError.Code.InvalidArg);
        }

        // A progress update is recorded through the same single-event helper call as
        // GameStatsRecordEvent, so it shares that path's result reporting.
        AuthV4.Helper.gameStatsRecordEvent(event, listenerOf(handlerForCompletion));

        return new C2SModuleError();
    }

    /**
     * This operation takes no input, so the string is not parsed. The cast is needed because a
     * bare null would match both two-argument overloads.
     */
    public static C2SModuleError GameStatsRequestEventsUpload(String arg) {
        return C2SModuleGoogleHelper.GameStatsRequestEventsUpload((C2SModuleArgument) null, null);
    }

    public static C2SModuleError GameStatsRequestEventsUpload(String arg, C2SModuleCompletionHandler completionHandler) {
        return C2SModuleGoogleHelper.GameStatsRequestEventsUpload((C2SModuleArgument) null, completionHandler);
    }

    public static C2SModuleError GameStatsRequestEventsUpload(C2SModuleArgument arg) {
        return C2SModuleGoogleHelper.GameStatsRequestEventsUpload(arg, null);
    }

    /**
     * No validation is done here, so this overload always submits the request and returns an empty
     * error.
     */
    public static C2SModuleError GameStatsRequestEventsUpload(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }
        if (C2SModuleGoogleHelper.googleHelper == null) {
            C2SModuleGoogleHelper.googleHelper = new C2SModuleGoogleHelper();
        }
        final C2SModuleCompletionHandler handlerForCompletion =
                completionHandler == null ? new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.GoogleHelperGameStatsRequestEventsUpload, arg, error);
                    }
                } : completionHandler;
        Logger.INSTANCE.d(LOG_TAG + "GameStatsRequestEventsUpload()");

        AuthV4.Helper.gameStatsRequestEventsUpload(listenerOf(handlerForCompletion));

        return new C2SModuleError();
    }

    /**
     * Adapts the AuthV4 callback to the module handler and maps the library's success flag to an
     * empty error or to FailOperation.
     */
    private static AuthV4.Helper.AuthV4HelperListener listenerOf(final C2SModuleCompletionHandler handler) {
        return new AuthV4.Helper.AuthV4HelperListener() {
            @Override
            public void onAuthV4Helper(ResultAPI resultAPI, AuthV4.PlayerInfo playerInfo) {
                // The result argument is always empty, and playerInfo is not passed on, so callers
                // learn only success or failure.
                C2SModuleArgument arg = new C2SModuleArgument();
                if(resultAPI.isSuccess()) {
                    handler.onComplete(arg, new C2SModuleError());
                }else {
                    // The library's error message is kept as the error text, and the code is
                    // always FailOperation regardless of the underlying cause.
                    handler.onComplete(arg, new C2SModuleError(resultAPI.getErrorMessage(), C2SModuleError.Code.FailOperation));
                }
            }
        };
    }

    /**
     * None of this module's operations depend on activity lifecycle events, so every hook below is
     * left empty.
     */
    @Override
    public void onStartInternal() { }

    @Override
    public void onPauseInternal() { }

    @Override
    public void onResumeInternal() { }

    @Override
    public void onRestartInternal() { }

    @Override
    public void onStopInternal() { }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    @Override
    public void onNewIntentInternal(Intent newIntent) {

    }

    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
