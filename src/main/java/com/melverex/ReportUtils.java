package com.melverex;

import android.content.Context;
import android.content.Intent;

import com.melverex.service.Constants;
import com.melverex.service.ReportService;

/**
 * Utility class that simplifies interacting with the reporting service. The commands
 * provided by this utility result in the {@link com.melverex.service.ReportService} being started
 * in order to process the event.
 */
public class ReportUtils {

    /*****************************************************************************************************************
     *
     * Station selection reports
     *
     * The following methods are used to report when a user has selected or played a station.
     *
     *****************************************************************************************************************/

    /**
     * Reports a successful selection of the target content.
     *
     * @param ctx - native Android context
     * @param content - the current type of content selected
     * @param stationId
     * @param userId
     */
    public static void reportContentSelected(Context ctx, Constants.ContentType content, String stationId, String userId) {

        // Every report follows one pattern: an explicit intent to ReportService, the shared REPORT
        // action, and an EXTRA_REPORT string naming the event; the service reads these keys, so
        // their spelling must match on both sides.
        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_CONTENT_SELECTED");
        // toString() on the enum throws NullPointerException when content is null, before any
        // service is started.
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        // Delivery is asynchronous; this returns once the start request is queued, not once the
        // event has been processed.
        ctx.startService(reportIntent);
    }

    /**
     * Reports a successful start of the target content (e.g. playback of the selected starts).
     *
     * @param ctx - native Android context
     * @param content - the current type of content playback started
     * @param stationId
     * @param userId
     */
    public static void reportContentStarted(Context ctx, Constants.ContentType content, String stationId, String userId) {

        // Same extras as the selection report; only the EXTRA_REPORT event name differs.
        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_CONTENT_STARTED");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        ctx.startService(reportIntent);
    }

    /**
     * Reports that the target content was paused
     *
     * @param ctx - native Android context
     * @param content - the current type of content paused
     * @param stationId
     * @param userId
     * @param listeningTimeInMillis - length of time listened, in ms
     */
    public static void reportContentPaused(Context ctx,
                                           Constants.ContentType content,
                                           String stationId,
                                           String userId,
                                           long listeningTimeInMillis) {

        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_CONTENT_PAUSED");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        // Stored as a long extra, so the reader must fetch it as a long for the value to be found.
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_LISTENING_TIME", listeningTimeInMillis);
        ctx.startService(reportIntent);
    }

    /**
     * Reports that the target content was resumed
     *
     * @param ctx - native Android context
     * @param content - the current type of content resumed
     * @param stationId
     * @param userId
     */
    public static void reportContentResumed(Context ctx, Constants.ContentType content, String stationId, String userId) {

        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_CONTENT_RESUMED");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        ctx.startService(reportIntent);
    }

    /**
     * Reports that the target content was stopped.
     *
     * @param ctx - native Android context
     * @param content - the current type of content stopped
     * @param stationId
     * @param userId
     * @param listeningTimeInMillis - length of time listened, in ms
     */
    public static void reportContentStopped(Context ctx,
                                            Constants.ContentType content,
                                            String stationId,
                                            String userId,
                                            long listeningTimeInMillis) {

        // Identical layout to the paused report apart from the event name.
        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_CONTENT_STOPPED");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_LISTENING_TIME", listeningTimeInMillis);
        ctx.startService(reportIntent);
    }

    /**
     * Reports that a user has performed a seek operation on the content.
     *
     * @param ctx - native Android context
     * @param content - the current type of content
     * @param stationId
     * @param userId
     * @param from - the position of the content before seeking
     * @param to - the position of the content after seeking
     */
    public static void reportContentSeek(Context ctx,
                                         Constants.ContentType content,
                                         String stationId,
                                         String userId,
                                         long from,
                                         long to) {

        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_CONTENT_SEEK");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        // The position before seeking goes under EXTRA_CURRENT_POSITION and the target under
        // EXTRA_SEEK_POSITION, both as longs.
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CURRENT_POSITION", from);
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_SEEK_POSITION", to);
        ctx.startService(reportIntent);
    }

    /*****************************************************************************************************************
     *
     * SLOT SERVING REPORTS
     *
     *****************************************************************************************************************/

    /**
     * Reports that an ad slot was consumed.
     *
     * @param ctx - native Android context
     * @param content - the current type of content selected by the user
     * @param slotType - the type of slot selected
     * @param stationId
     * @param userId
     */
    public static void reportSlotConsumed(Context ctx,
                                          Constants.ContentType content,
                                          Constants.AdSlotType slotType,
                                          String stationId,
                                          String userId) {

        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_SLOT_CONSUMED");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        // Slot type is sent as its enum name string; a null slotType throws before the intent is
        // sent.
        reportIntent.putExtra("com.melverex.intent.extra.AD_SLOT_TYPE", slotType.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        ctx.startService(reportIntent);
    }

    /**
     * Reports that an ad slot was declined.
     *
     * @param ctx - native Android context
     * @param content - the current type of content selected by the user
     * @param slotType - the type of slot declined
     * @param declineReason - the reason why the slot was declined.
     * @param stationId
     * @param userId
     */
    public static void reportSlotDeclined(Context ctx,
                                          Constants.ContentType content,
                                          Constants.AdSlotType slotType,
                                          Constants.AdSlotDeclineReason declineReason,
                                          String stationId,
                                          String userId) {

        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_SLOT_DECLINED");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        reportIntent.putExtra("com.melverex.intent.extra.AD_SLOT_TYPE", slotType.toString());
        // The decline reason is also sent as its enum name string, so a null reason throws here.
        reportIntent.putExtra("com.melverex.intent.extra.AD_SLOT_DECLINE_REASON", declineReason.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        ctx.startService(reportIntent);
    }

    /****************************************************************************************************************
     *
     * SLOT SHOWING REPORTS
     *
     *****************************************************************************************************************/

    /**
     * Reports that an Ad has been started in the player.
     *
     * @param ctx - native Android context
     * @param content - the current type of content selected by the user
     * @param slotType - the type of slot being consumed
     * @param stationId
     * @param userId
     * @param adId
     */
    public static void reportAdStarted(Context ctx,
                                          Constants.ContentType content,
                                          Constants.AdSlotType slotType,
                                          String stationId,
                                          String userId,
                                          String adId) {

        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_AD_STARTED");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        reportIntent.putExtra("com.melverex.intent.extra.AD_SLOT_TYPE", slotType.toString());
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        // The ad id is placed as given; no null check is made on it.
        reportIntent.putExtra("com.melverex.intent.extra.AD_ID", adId);
        ctx.startService(reportIntent);
    }

    /**************************************************************************************************************
     *
     * SDK + INTERACTION REPORTS
     *
     **************************************************************************************************************/

    /**
     * Reports that the SDK is being initialized.
     *
     * @param ctx - native Android context
     */
    public static void reportInitSdk(Context ctx) {
        // Carries only the event name, with no station, user or content extras.
        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_INIT_SDK");
        ctx.startService(reportIntent);
    }

    /**
     * Reports that the user has interacted with an ad.
     *
     * @param ctx - native Android context
     * @param content - the current type of content
     * @param context - the ad slot context
     * @param stationId
     * @param adId
     * @param adInteraction - the ad interaction type
     * @param userId
     */
    public static void reportUserInteractionAd(Context ctx,
                                               Constants.ContentType content,
                                               String context,
                                               String stationId,
                                               String adId,
                                               String adInteraction,
                                               String userId) {

        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_USER_INTERACTION_AD");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", content.toString());
        // The free-form context string is placed under the same AD_SLOT_TYPE key the slot reports
        // use, without conversion.
        reportIntent.putExtra("com.melverex.intent.extra.AD_SLOT_TYPE", context);
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        reportIntent.putExtra("com.melverex.intent.extra.AD_ID", adId);
        // The interaction is passed as a plain string, not an enum.
        reportIntent.putExtra("com.melverex.intent.extra.AD_INTERACTION", adInteraction);
        ctx.startService(reportIntent);
    }

    /**************************************************************************************************************
     *
     * SONG PLAYED REPORTS
     *
     *************************************************************************************************************/

    /**
     * Reports that a song is being played at the client.
     *
     * @param ctx - native Android context
     * @param stationId
     * @param songId
     * @param userId
     */
    public static void reportSongPlayed(Context ctx,
                                        String stationId,
                                        String songId,
                                        String userId) {

        Intent reportIntent = new Intent(ctx, ReportService.class);
        reportIntent.setAction("com.melverex.intent.action.REPORT");
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_REPORT", "EVENT_SONG_PLAYED");
        // Unlike the other reports, the content type is always LIVE and is stored as the enum
        // value itself rather than its string name, so a reader expecting a string extra will not
        // see it.
        reportIntent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", Constants.ContentType.LIVE);
        reportIntent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        reportIntent.putExtra("com.melverex.intent.extra.USER_ID", userId);
        reportIntent.putExtra("com.melverex.intent.extra.SONG_ID", songId);
        ctx.startService(reportIntent);
    }
}
