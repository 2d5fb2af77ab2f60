/*
 * Sits between a producer that pushes PCM through feed and a PCMFeed thread that pulls it through
 * nextSamples, buffering seconds of audio so ad breaks can be found and cut. Metadata from
 * markMetaPosition becomes BufferOperators that run in feed once the buffered range reaches their
 * sample position, and they are tied to ReplaceInfo entries whose start and end positions drive
 * the cut. When playback reaches a start and ads are available, nextSamples stops the feed. Feed
 * then drops content until an end position shows up, and adPlayEnd restarts playback. The two
 * threads hand off through this object's monitor with wait and notify.
 */
package com.melverex.aacdecoder;

import android.util.Log;

import com.melverex.StreamingApi;
import com.melverex.StreamingApiFactory;
import com.melverex.aacdecoder.detector.BufferOperator;
import com.melverex.aacdecoder.detector.MetaTestBeeper;
import com.melverex.aacdecoder.detector.MetaZcdReplacer;
import com.melverex.aacdecoder.detector.MetadataReplacer;
import com.melverex.aacdecoder.detector.ReplacementEndMarker;
import com.melverex.aacdecoder.detector.SongMetadataTrigger;
import com.melverex.aacdecoder.types.IdTag;
import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.domain.type.AdTriggerTypeEnum;
import com.melverex.service.Constants;
import com.melverex.util.TagString;
import com.melverex.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * proxy with buffer that can replace parts of audio stream
 * The buffer holds audio before and after an ad break so that the
 * silence detection algorithm can be applied at both ad start and end.
 */
public class PcmBufferClipperProxy implements PcmSinkCallback {
    public static final boolean TEST_META_BEEP_ONLY = false; //true=Test without detection.  /false=detection enabled
    private static final String TAG = LogUtils.makeLogTag(PcmBufferClipperProxy.class);

    /**
     minimal buffer amount before playing start - must be enough to accomodate ZERO before AND after ad, or at least before beginning to buffer ad.
     */
    private static final int MIN_BUFFER_SIZE = 7000;
    private static final int MAX_BUFFER_SIZE = 12000;
    private static final int BUFFER_SIZE_MARGINAL = 2000;
    /**
     * Metadata whose absolute position falls within the first 10000 ms never arms a replacement,
     * see markMetaPosition.
     */
    private static final int NO_REPLACEMENT_LIMIT_MS = 10000;
    private static int ZCD_SAMPLE_SIZE_MS = 10;
    private final PlayerCallback playerCallback;
    private final AdTriggerStrategy adTriggerStrategy;
    /**
     * buffering time windows - if buffer's size exceeds maxBufferSize, buffering start, if below minBufferSize end.
     */
    private int minBufferSize = 5000;
    private int maxBufferSize = 10000;
    private int channels;
    private int sampleRate;
    private int feedSize;
    // program/ad playing flags
    private boolean programReady = true;
    private boolean stopped = false;
    private boolean buffering = true; // buffering or playing
    private boolean adPlaying = false;

    /**
     * indexes in absolute counter from play start. Index 0 is where player start
     */
    private int beginIdx = 0;
    /**
     * Invariant: endIdx - beginIdx equals bufLength, and beginIdx is the absolute sample index of
     * buffer[0], so absolute positions convert to array positions by subtracting beginIdx.
     */
    private int endIdx = 0;

    private PCMFeed pcmfeed;
    private Thread pcmfeedThread = null;

    private short[] buffer = null;
    private int bufLength = 0;

    /**
     * Staging list guarded by its own lock; execOperators moves its contents into bufferOperators
     * before iterating, so operators queued meanwhile never touch the list being iterated.
     */
    private List<BufferOperator> newBufferOperators = new ArrayList<BufferOperator>();
    private List<BufferOperator> bufferOperators = new ArrayList<BufferOperator>();
    /**
     * Entries are only appended; the find methods scan them in insertion order and return the
     * first match.
     */
    private List<ReplaceInfo> replaceInfos = new ArrayList<ReplaceInfo>();

    /**
     * Cumulative sample counts of content dropped for breaks and of ads played; their difference
     * becomes adOffset, which adjusts the next break request.
     */
    private int adReplaceSampleCount = 0;
    private int adPlaySampleCount = 0;
    private int adOffset = 0;
    private ReplaceInfo currentReplacement = null;
    private float volume = 1;
    /**
     * End in ms of the last break requested through triggerAdPlay; a new break starting within
     * 5000 ms of it counts as a continuation.
     */
    private int endOfPreviousReplacedSlotMs = 0;

    public PcmBufferClipperProxy(int sampleRate, int channels, int feedSize, AdTriggerStrategy adTriggerStrategy, PlayerCallback playerCallback) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.feedSize = feedSize;
        this.playerCallback = playerCallback;
        this.adTriggerStrategy = adTriggerStrategy;
        Log.i(TAG, "Ad trigger params: volume=" + adTriggerStrategy.getZeroVolumeThreshold() + " pattern=" + adTriggerStrategy.getTagPattern() + " duration=" + adTriggerStrategy.getSilentPeriodMs());
        // Example: windows of 3000 ms forward and 4000 ms backward give 3000 + 4000 + 2000 = 9000
        // ms, above the 7000 floor, so min is 9000 and max becomes max(12000, 18000) = 18000.
        minBufferSize = Math.max(MIN_BUFFER_SIZE, adTriggerStrategy == null ? MIN_BUFFER_SIZE : adTriggerStrategy.getDetectionWindowFwdMs() + adTriggerStrategy.getDetectionWindowBwdMs() + BUFFER_SIZE_MARGINAL);
        maxBufferSize = Math.max(MAX_BUFFER_SIZE, minBufferSize * 2);
        // allocate buffer
        buffer = new short[PCMFeed.msToBytes(maxBufferSize + 1000, sampleRate, channels)];
        Log.i(TAG, "Detection buffer initialized, min/max size: " + minBufferSize + "/" + maxBufferSize + " ms.");
    }

    public void setVolume(float gain) {
        // Stored so that a feed created later by startThread gets the same gain.
        volume = gain;
        if (null != pcmfeed) {
            pcmfeed.setVolume(volume);
        }
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Factory hook for the playback feed, which calls back into this proxy for samples.
     */
    protected PCMFeed createPCMFeed() {
        return new PCMFeed(sampleRate, channels, feedSize, this);
    }

    /**
     * Creates a fresh PCMFeed and thread on each call; adPlayEnd calls it again because
     * nextSamples stopped the previous feed when a break began.
     */
    public void startThread() {
        pcmfeed = createPCMFeed();
        pcmfeed.setVolume(volume);
        pcmfeedThread = new Thread(pcmfeed);
        pcmfeedThread.start();
        Log.w(TAG, "Started new PCM Feed.");
        logBufferStatus("NEW");
    }

    public void stop(boolean stopImmediatelly) {
        LogUtils.LOGD(TAG, "stop(" + stopImmediatelly + ")");
        // An immediate stop sets stopped under the monitor so nextSamples and feed leave their
        // waits at once; otherwise only the feed is told to stop and this proxy's waits carry on.
        if (stopImmediatelly) {
            synchronized (this) {
                stopped = true;
                notifyAll();
            }
        }
        if (pcmfeed != null) {
            pcmfeed.stop(stopImmediatelly ? false : true);
        }
        LogUtils.LOGD(TAG, "stop(" + stopImmediatelly + ") Feed stopped.");
    }

    public void stopThread() throws InterruptedException {
        if (pcmfeedThread != null) {
            // Blocks until the feed thread started last has finished.
            pcmfeedThread.join();
        }
    }

    @Override
    public synchronized void trackEnded(boolean eof) {
        // With eof false the proxy is stopped and waiters are released. With eof true and a
        // replacement chosen by nextSamples, the remaining break length is requested; this is the
        // only caller of triggerAdPlay.
        if (!eof) {
            stopped = true;
            notifyAll();
        } else {
            // stream ended, report....
            if (null != currentReplacement) {
                int offsetMs = PCMFeed.samplesToMs(adOffset, sampleRate, channels);
                int adbreakLenMs = PCMFeed.samplesToMs(currentReplacement.getLengthEstimate(), sampleRate, channels);
                int adbreakStartMs = PCMFeed.samplesToMs(currentReplacement.startPos, sampleRate, channels);
                // Same arithmetic as in nextSamples: a 30000 ms break with a 5000 ms offset
                // requests 25000 ms.
                int requiredMs = adbreakLenMs - offsetMs;
                Log.i(TAG, "Program ended require=" + requiredMs + "ms (break=" + adbreakLenMs + "ms/" + offsetMs + "ms)");
                triggerAdPlay(requiredMs, adbreakStartMs, adbreakLenMs, currentReplacement.tagString);
            }
        }
    }

    private boolean triggerAdPlay(int requiredMs, int stringPosMs, int replacedLenMs, String tagString) {
        // Example: the previous slot ended at 120000 ms and this one starts at 123000 ms, a gap of
        // 3000 under 5000, so it is a continuation; the stored end then moves to start plus
        // length.
        boolean continuation = Math.abs(stringPosMs - endOfPreviousReplacedSlotMs) < 5000;
        endOfPreviousReplacedSlotMs = stringPosMs + replacedLenMs;
        return playerCallback.requestAdPlay(requiredMs, continuation, tagString);
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        // proxy
        playerCallback.playerPCMFeedBuffer(isPlaying, audioBufferSizeMs, audioBufferCapacityMs);
    }

    @Override
    public void playerAudioTrackCreated() {
    }

    @Override
    public void playerException(Throwable t) {
        if (null != playerCallback) {
            playerCallback.playerException(t);
        }
    }

    /**
     * cuts all what is on next 'length' programLength long or cut it all
     *
     * @param length
     */
    private void dropContent(int length) {
        // Runs after each feed while a break is active. It drops as many samples from the front as
        // were just fed, or only up to a ReplaceInfo end position found in that window, so the
        // buffer length holds steady while content is discarded.
        if (!programReady) {
            // we have to wait for program starting
            // drop all content
            int startPosOffs = findNextStreamStartPos(beginIdx, length);
            boolean programStartFound = startPosOffs != -1 ? true : false; // If we cant find Program start, we wont have EndMarker...

            int droplen = programStartFound ? startPosOffs : length; //Lenght of whats getting dropped
            // Rounds down to whole frames, e.g. 1501 samples with 2 channels drops 1500.
            int droplenEven = droplen - droplen % channels;
            dropSamples(droplenEven); //Drop sample from buffer. TODO: instead of dropping, put it aside to restore it later

            // Counted as replaced content for the offset computed in refreshOffset.
            adReplaceSampleCount += droplenEven;

            // Content resumes once an end position is found; until then the next feed drops again.
            setProgramReady(programStartFound);
        }
    }

    private boolean hasAdsToPlay(long timeInMillis, int stringPosMs, int replacedLenMs, String tagString) {
        // Same 5000 ms continuation rule as triggerAdPlay, but endOfPreviousReplacedSlotMs is not
        // updated here.
        boolean isContinuation = Math.abs(stringPosMs - endOfPreviousReplacedSlotMs) < 5000;
        StreamingApi apiInterface = StreamingApiFactory.getInstance();
        boolean hasAds = apiInterface.hasAdsToPlay(timeInMillis, isContinuation, tagString);
        if (!hasAds) {
            // The requested time in ms is reported in whole seconds.
            playerCallback.reportUnusedSlot(Constants.AdSlotDeclineReason.NOT_CONTENT, timeInMillis / 1000);
        }
        return (apiInterface != null && hasAds);
    }

    @Override
    public synchronized int nextSamples(short[] target) {
        int len = 0;
        LogUtils.LOGV(TAG, "nextSamples()");
        // buff for nextSamples (Thinks that Buffer is being fed by .feed()
        // wait 'till buffering and playing ad or feed and is dry
        while (!stopped && (adPlaying || !programReady || buffering)) {
            // Loops back after every wake-up or interrupt until the state allows playing or
            // stopped is set; feed, adPlayEnd, trackEnded and stop notify this monitor.
            try {
                // monitor wait
                wait();
            } catch (InterruptedException e) {
                LogUtils.LOGW(TAG, "Interruption: " + e);
            }
        }
        // When stopped, 0 is returned and nothing is taken from the buffer.
        if (!stopped) {
            // Not stopped, has something to play, not adPlaying
            int stopPosOffs = findNextStreamEndPos(beginIdx, target.length); // Next Replacement BEGIN, so end of current

            // Not-Ad Samples
            if (stopPosOffs == -1) {
                // no stop point -> return all
                extractSamples(target, target.length);
                len = target.length;
            } else {
                // Uses the same window test as findNextStreamEndPos, so replace is the entry that
                // produced stopPosOffs.
                ReplaceInfo replace = findNextReplacement(beginIdx, target.length);
                int offsetMs = PCMFeed.samplesToMs(adOffset, sampleRate, channels);
                int adBreakLenMs = PCMFeed.samplesToMs(replace.getLengthEstimate(), sampleRate, channels);
                int adbreakStartMs = PCMFeed.samplesToMs(replace.startPos, sampleRate, channels);
                // requiredMs shrinks by any surplus of ad time already played, e.g. a 30000 ms
                // break after ads ran 5000 ms long asks for 25000 ms.
                int requiredMs = adBreakLenMs - offsetMs;
                Log.i(TAG, "Testing if there is enough ads for the break: Ad offset=" + offsetMs + ", adBreakLenMs=" + adBreakLenMs + ", requiredMs=" + requiredMs);

                // hasAdsToPlay runs before the currentReplacement check, so the API is queried and
                // a decline may be reported even while a replacement is in progress.
                if (hasAdsToPlay(requiredMs, adbreakStartMs, adBreakLenMs, replace.tagString)
                        && (currentReplacement == null)) {

                    Log.i(TAG, "NEXT_SAMPLES Found end-marker for a playing stream 1: length=" + target.length + ", stopPosOffs=" + stopPosOffs);
                    // found end point, pipe playing samples to beggining of target
                    currentReplacement = replace;
                    // Example: stopPosOffs 1025 with 2 channels hands over 1024 samples, ending on
                    // a whole frame.
                    stopPosOffs -= (stopPosOffs % channels); //Remove 'dead samples' That cant be played for channel count miss-fit
                    extractSamples(target, stopPosOffs); //Fill a part of Pcm_Player buffer
                    len = stopPosOffs;
                    // From here feed no longer blocks on capacity and drops content until an end
                    // position appears.
                    setProgramReady(false); // stop this content. and wait for ad
                    setAdFeeding(true);
                    // stop feed
                    pcmfeed.stop(true);
                } else if (currentReplacement != null) {
                    // a replacement is already in progress, keep playing the program
                    Log.i(TAG, "Cant replace, too close to previous replacement.");
                    extractSamples(target, target.length);
                    len = target.length;
                } else {
                    // no ad to play, make no ad break
                    extractSamples(target, target.length);
                    len = target.length;
                }
            }

            // Falling under 2000 ms of buffered audio makes the reader wait until feed refills
            // past minBufferSize.
            final int bufSizeMs = PCMFeed.samplesToMs(bufLength, sampleRate, channels);
            if (bufSizeMs < BUFFER_SIZE_MARGINAL) {
                if (!buffering) {
                    Log.i(TAG, "Starting buffering...");
                }
                buffering = true;
            }
            // msg wait
            notify();
        }
        return len;
    }

    /**
     * adds song's triggers from metadata
     *
     * @param timeInDecoder
     * @param samplesGenerated
     * @param tag
     */
    public void markMetaPosition(int timeInDecoder, int samplesGenerated, IdTag tag) {
        // Converts the decoder's lead time to samples and adds the samples already generated,
        // giving the tag's absolute sample position.
        int samplesInDecoder = PCMFeed.msToSamples(timeInDecoder, sampleRate, channels);
        // position in pcm
        int metadataSamplePosition = samplesInDecoder + samplesGenerated;
        // Tags without a StreamTitle are ignored entirely.
        if (!tag.getTag("StreamTitle").isEmpty()) {
            Log.w(TAG, "New metadata: StreamTitle=" + tag.getTag("StreamTitle") + " [pattern=" + adTriggerStrategy.getTagPattern() + "]");

            TagString tagString = new TagString(adTriggerStrategy.getTagPattern(), tag.getTag("StreamTitle"));

            // Test how long in ADs and if there are valid ones, trigger-up
            if (tagString.getContentLengthMs() > 0
                    && metadataSamplePosition > PCMFeed.msToSamples(NO_REPLACEMENT_LIMIT_MS, sampleRate, channels)
                    && (adTriggerStrategy.getAdTriggerTypeEnum().equals(AdTriggerTypeEnum.META_AND_ZCD)
                    || adTriggerStrategy.getAdTriggerTypeEnum().equals(AdTriggerTypeEnum.META_DATA)
            )) {
                // The ad length comes from the title parsed with the strategy's tag pattern.
                int estimatedSampleCountOfAds = PCMFeed.msToSamples(tagString.getContentLengthMs(), sampleRate, channels);
                Log.w(TAG, "Arm trigger by metadata: metadataSamplePosition=" + metadataSamplePosition);
                if (!TEST_META_BEEP_ONLY) {
                    markUtmadMetadata(metadataSamplePosition, estimatedSampleCountOfAds, tag.getTag("StreamTitle"));
                } else {
                    markUtmadMetadataBeepTester(metadataSamplePosition, estimatedSampleCountOfAds);
                }
            } else {
                // Reached when the title has no content length, the position is within the first
                // 10000 ms, or the trigger type is neither META_AND_ZCD nor META_DATA; the tag is
                // queued as an operator at its position.
                addBufferOperator(new SongMetadataTrigger(this, metadataSamplePosition, tag));
            }
        }
    }

    private void markUtmadMetadata(int metadataSamplePosition, int estimatedSampleCountOfAds, String tagString) {
        logBufferStatus("META");
        ReplaceInfo replaceInfo = new ReplaceInfo();
        replaceInfo.tagString = tagString;  //UTMAD metadata song info (used only for notification)
        // Registered before its detectors exist; startPos and endPos stay null until set
        // elsewhere, and the find methods skip entries with null positions.
        addReplaceInfo(replaceInfo);
        if (adTriggerStrategy.getAdTriggerTypeEnum().equals(AdTriggerTypeEnum.META_AND_ZCD)) {
            Log.i(TAG, "Marking UTMAD: metadataSamplePosition=" + metadataSamplePosition + ", estimate count of ads " + estimatedSampleCountOfAds + ".");
            // With META_AND_ZCD only a start detector is created here.
            replaceInfo.startDetector = new MetaZcdReplacer(this, replaceInfo, metadataSamplePosition, adTriggerStrategy, estimatedSampleCountOfAds, sampleRate, channels);
        } else {
            replaceInfo.startDetector = new MetadataReplacer(this, replaceInfo, metadataSamplePosition, estimatedSampleCountOfAds);
            // The end marker sits at the metadata position plus the estimated ad length.
            replaceInfo.endDetector = new ReplacementEndMarker(this, replaceInfo, metadataSamplePosition + estimatedSampleCountOfAds);
        }
        //Register new element to the operating Buffer
        addBufferOperator(replaceInfo.startDetector);
        if (replaceInfo.endDetector != null) {
            addBufferOperator(replaceInfo.endDetector);
        }

    }

    private void markUtmadMetadataBeepTester(int metadataSamplePosition, int estimatedSampleCountOfAds) {
        logBufferStatus("BEEP");
        // Marks the estimated start and end of the break with two beepers instead of replacing
        // anything.
        addBufferOperator(new MetaTestBeeper(this, metadataSamplePosition, adTriggerStrategy, sampleRate, channels));
        addBufferOperator(new MetaTestBeeper(this, metadataSamplePosition + estimatedSampleCountOfAds, adTriggerStrategy, sampleRate, channels));
    }

    public void triggerSongMetadata(IdTag idTag) {
        // Forwards every key and value of the tag to the player.
        for (String key : idTag.getKeys()) {
            playerCallback.playerMetadata(key, idTag.getTag(key));
        }
    }

    public void addBufferOperator(BufferOperator operator) {
        // Locks only the staging list, so callers without this object's monitor, such as
        // markMetaPosition, can queue operators.
        synchronized (newBufferOperators) {
            newBufferOperators.add(operator);
        }
    }

    /**
     * implements replacements
     */
    private void execOperators() {
        synchronized (newBufferOperators) {
            bufferOperators.addAll(newBufferOperators);
            newBufferOperators.clear();
        }
        Iterator<BufferOperator> iter = bufferOperators.iterator();
        while (iter.hasNext()) {
            BufferOperator operator = iter.next();
            // Operators that pastOperation reports as behind the buffer start are removed without
            // running.
            if (operator.pastOperation(beginIdx)) {
                iter.remove();
            }
            // An operator inside the buffered range runs once and is removed whether it succeeds,
            // fails or throws.
            if (operator.withinBuffer(beginIdx, endIdx)) {
                Log.w(TAG, "Buffer op " + operator.getClass().getSimpleName() + ", operatorPosition=" + operator.getPosition());
                logBufferStatus("OP");
                try {
                    if (!operator.exec()) {
                        Log.i(TAG, "Error with trigger point execution, maybe silence not found.");

                        // A false result is reported as a slot declined for lack of silence.
                        playerCallback.reportUnusedSlot(Constants.AdSlotDeclineReason.NO_SILENCE, 0L); //TODO: Add at which second!
                    }
                } catch (Throwable t) {
                    // Exceptions are logged and swallowed so one operator cannot stop the feed.
                    Log.e(TAG, "Error with trigger point execution.");
                    t.printStackTrace();
                }
                iter.remove();
            }
        }
    }

    public synchronized void addReplaceInfo(ReplaceInfo info) {
        replaceInfos.add(info);
    }

    public ReplaceInfo findNextReplacement(int idx, int offset) {
        for (ReplaceInfo info : replaceInfos) {
            // Strict bounds: a start exactly at idx or at idx + offset is not matched.
            if ((info.startPos != null) && (idx < info.startPos) && (idx + offset > info.startPos)) {
                return info;
            }
        }
        return null;
    }

    public int findNextStreamEndPos(int idx, int offset) {
        for (ReplaceInfo info : replaceInfos) {
            if ((info.startPos != null) && (idx < info.startPos) && (idx + offset > info.startPos)) {
                // Returns the distance from idx, e.g. idx 1000 with a start at 3000 leaves 2000
                // samples to play before the break.
                return info.startPos - idx;
            }
        }
        return -1;
    }

    public int findNextStreamStartPos(int idx, int offset) {
        for (ReplaceInfo info : replaceInfos) {
            // The upper bound is inclusive here, unlike the start search, so an end landing
            // exactly at idx + offset is found in the same feed.
            if ((info.endPos != null) && (idx < info.endPos) && (idx + offset >= info.endPos)) {
                return info.endPos - idx;
            }
        }
        return -1;
    }

    private void fixReplaceWindows() {
    }

    public synchronized void adPlayEnd(int playedMs) {
        Log.i(TAG, "Played ads for " + playedMs + " ms.");
        // Played ad time feeds the offset that adjusts the next break request.
        adPlaySampleCount += PCMFeed.msToSamples(playedMs, sampleRate, channels);
        setAdFeeding(false); //Ad ending
        currentReplacement = null;
        // A new feed is needed because nextSamples stopped the previous one when the break began.
        startThread();
        Log.w(TAG, "Notifying reader and writer.");
        notifyAll();
    }

    /**
     * calculates ad offset
     */
    private void refreshOffset() {
        // calculate offset only when on content
        if (programReady && !adPlaying) {
            int oldOffsetMs = PCMFeed.samplesToMs(adOffset, sampleRate, channels);
            // Positive when more ad time played than content was removed; e.g. 35000 ms played
            // against 30000 ms dropped gives 5000 ms, which the next request subtracts.
            adOffset = adPlaySampleCount - adReplaceSampleCount;
            int offsetMs = PCMFeed.samplesToMs(adOffset, sampleRate, channels);
            Log.i(TAG, "Ad offset refreshed from " + oldOffsetMs + " to " + offsetMs);
        }
    }

    private void setProgramReady(boolean programReady) {
        // Each state change recomputes the offset, which only happens while content is ready and
        // no ad plays.
        this.programReady = programReady;
        refreshOffset();
    }

    private void setAdFeeding(boolean adFeeding) {
        this.adPlaying = adFeeding;
        refreshOffset();
    }

    // buffer access
    public void setBeep(short[] genSineTone, int position) {
        // overwrites buffered samples at the given position with the tone
        System.arraycopy(genSineTone, 0, buffer, getPositionAtBuffer(position), genSineTone.length);
    }

    /**
     * begin and end are absolute sample indices and must lie inside the buffered range from
     * beginIdx to endIdx.
     */
    public short[] getPcmBuffer(int begin, int end) {
        int copyLen = end - begin;
        short[] ret = new short[copyLen];
        System.arraycopy(buffer, getPositionAtBuffer(begin), ret, 0, copyLen); //Copy samples from BEGIN pos
        return ret;
    }

    private int getPositionAtBuffer(int idx) {
        return idx - beginIdx;
    }

    private int getPositionFromStart(int idx) {
        return beginIdx + idx;
    }

    /**
     * adds to PCM feed buffer
     */
    private void addToBuffer(short[] samples, int length) {
        // Null samples are ignored without advancing any index.
        if (samples != null) {
            // No capacity check: relies on feed's wait keeping bufLength near maxBufferSize and on
            // the extra room the constructor allocates.
            System.arraycopy(samples, 0, buffer, bufLength, length);
            bufLength += length;
            endIdx += length;
        }
    }

    /**
     * copies from this feed buffer to target. Removes copied content
     *
     * @param target
     * @param length
     */
    private void extractSamples(short[] target, int length) {
        // length must not exceed bufLength; the remainder shifts to index 0 while beginIdx
        // advances by the same amount, keeping absolute positions valid.
        System.arraycopy(buffer, 0, target, 0, length);
        // right part of buffer to left
        System.arraycopy(buffer, length, buffer, 0, bufLength - length);
        beginIdx += length;
        bufLength -= length;
    }

    /**
     * removes samples from buffers
     *
     * @param lenght
     */
    private void dropSamples(int lenght) {
        // Same shift as extractSamples, without copying the samples out.
        System.arraycopy(buffer, lenght, buffer, 0, bufLength - lenght);
        beginIdx += lenght;
        bufLength -= lenght;
    }

    public synchronized boolean feed(short[] samples, int length) {
        boolean fed = false;

        // fill the buffer upto its capacity
        while ((PCMFeed.samplesToMs(bufLength, sampleRate, channels) > maxBufferSize) && programReady && !stopped) {
            // Blocks the producer while more than maxBufferSize ms are buffered and content is
            // playing; during a break it never blocks, since dropContent removes what is fed.
            try {
                wait();
            } catch (InterruptedException e) {
                // break waiting
                // adding anyway despite buffer overflow
            }
        }

        if (!stopped) {
            addToBuffer(samples, length);

            // Crossing minBufferSize ends buffering, letting nextSamples play again.
            if (PCMFeed.samplesToMs(bufLength, sampleRate, channels) > minBufferSize) {
                // we have enough sample
                if (buffering) {
                    Log.i(TAG, "Done buffering.");
                }
                buffering = false;
            }
            execOperators(); // runs the buffer operators that reached the buffered range
            fixReplaceWindows();
            // Runs after the operators, so the drop uses ReplaceInfo positions as they stand after
            // this batch.
            dropContent(length);

            logBufferStatus("--> [r=" + programReady + ", a=" + adPlaying + "]");
            // msg wait
            notify();
            fed = true;
        }
        return fed;
    }

    /**
     * Formats a sample count with its duration in ms for logs.
     */
    private String lenAndMsString(int len) {
        return new StringBuilder().append("l=").append(len).append("/t=").append(PCMFeed.samplesToMs(len, sampleRate, channels)).toString();
    }

    private void traceSwitchingState() {
        // Logs which of the four programReady and adPlaying combinations holds.
        if (programReady && adPlaying) {
            Log.i(TAG, "Buffer state [this.programReady && this.adFeeding] Program available, playing ad.");
        } else if (programReady && !adPlaying) {
            Log.i(TAG, "Buffer state [this.programReady && !this.adFeeding] Program available, not playing ad.");
        } else if (!programReady && adPlaying) {
            Log.i(TAG, "Buffer state [!this.programReady && this.adFeeding] Feeding ad, waiting program.");
        } else if (!programReady && !adPlaying) {
            Log.i(TAG, "Buffer state [!this.programReady && !this.adFeeding] None playing.");
        }
    }

    private void logBufferStatus(String description) {
        int bufLengthMillis = PCMFeed.samplesToMs(bufLength, sampleRate, channels);
        int beginIndexMillis = PCMFeed.samplesToMs(beginIdx, sampleRate, channels);
        int endIndexMillis = PCMFeed.samplesToMs(beginIdx, sampleRate, channels);
        int adSamplesMillis = PCMFeed.samplesToMs(adReplaceSampleCount, sampleRate, channels);
        int adSamplesOffset = PCMFeed.samplesToMs(adOffset, sampleRate, channels);
    }

    /**
     * Absolute sample positions of one break; the Integer fields stay null until set, and startPos
     * and estimatedEndPos must both be set before getLengthEstimate.
     */
    public class ReplaceInfo {
        public Integer startPos;
        public Integer endPos;
        public Integer estimatedEndPos;
        public BufferOperator startDetector = null;
        public BufferOperator endDetector = null;
        String tagString = null;

        public int getLengthEstimate() {
            return estimatedEndPos - startPos;
        }
    }

}
