/*
 * Plays sprite animations and runs sound. Each instance steps through one track of an Actor:
 * playTrack picks the track and the number of plays, update adds elapsed ticks and moves frames on
 * as each frame's duration is used up, and paint draws the current frame at the origin. The static
 * part keeps audio clips in 28 slots and a queue of events per channel. Callers such as queuePlay
 * add events, and a worker thread started by init wakes every 83 ms, takes them out in order and
 * drives a Player through states 0 (none), 1 (prefetched), 2 (started) and 3 (paused).
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Animation
implements Runnable {
    int originX;
    int originY;
    Actor source;
    int trackIndex;
    int frameIndex;
    private int tickAccumulator;
    private int loopsLeft;
    private boolean finished;
    /**
     * Frame durations from the Actor are multiplied by this to get the tick budget that update
     * compares with the accumulated elapsed time; a duration of 2 gives 80.
     */
    private static int ticksPerUnit = 40;
    /**
     * A frame id that paint swaps into the source only while drawing; -1 means draw with the
     * source's own frame.
     */
    int savedState;
    private static int NONE = -1;
    /**
     * With one channel, queue 0, players[0] and playingClip[0] are the only ones the loops reach.
     */
    private static int channelCount = 1;
    private static int slotCount = 0;
    private static boolean initialized = false;
    private static byte[][] clipData;
    private static int[] clipFormats;
    private static Player[] players;
    private static int[] playingClip;
    private static int[] clipPriority;
    private static int[] playerStates;
    private static int[] clipVolume;
    private static int[] clipLoopCounts;
    private static Thread worker;
    private static Animation instance;
    /**
     * Ring buffer of events, seven slots per queue and five ints per slot: type, clip id,
     * priority, volume and loop count. eventReadIndex holds each queue's oldest slot and
     * eventCounts its number of pending events.
     */
    private static int[] eventData;
    private static int[] eventReadIndex;
    private static int[] eventCounts;
    /**
     * Set for the length of one pass of run over the queues.
     */
    private static boolean busy;
    /**
     * Filled by dequeueEvent: the five event fields, then at index 5 the count that was pending
     * before the copy.
     */
    private static int[] command;
    /**
     * The type and clip of the latest event queued. The clips are silent placeholders, so this is
     * where what the game asked of the sound can be seen.
     */
    static int lastType = NONE;
    static int lastClip = NONE;

    Animation() {
        this.reset();
    }

    Animation(Actor source, int ox, int oy) {
        this.reset();
        this.originX = ox;
        this.originY = oy;
        this.setSource(source);
    }

    /**
     * Leaves the instance finished and without a track, so isFinished is true and paint and update
     * do nothing until playTrack is called.
     */
    final void reset() {
        this.originY = 0;
        this.originX = 0;
        this.trackIndex = NONE;
        this.frameIndex = 0;
        this.source = null;
        this.tickAccumulator = 0;
        this.loopsLeft = 1;
        this.savedState = -1;
        this.finished = true;
    }

    final void setSource(Actor actor) {
        this.source = actor;
        if (actor != null) {
            // playTrack(NONE, -1) clears the track but leaves finished false and loopsLeft at -2.
            this.playTrack(NONE, -1);
        } else {
            this.trackIndex = NONE;
        }
    }

    /**
     * n is the number of plays: loopsLeft becomes n - 1, so n = 1 plays once, n = 3 plays three
     * times, and n = 0 or less gives a negative loopsLeft that update never counts down, so the
     * track repeats without end.
     */
    final void playTrack(int track, int n) {
        // A request for the track that is still running is ignored, so calling this every frame
        // does not restart it.
        if (!this.finished && track == this.trackIndex) {
            return;
        }
        this.trackIndex = track;
        // Only a real track resets the frame and the tick accumulator; with NONE they keep their
        // values.
        if (this.trackIndex >= 0) {
            int frames = this.getFrameCount();
            int idx = 0;
            while (idx > frames) {
                idx -= frames;
            }
            this.frameIndex = idx;
            this.tickAccumulator = 0;
        }
        this.loopsLeft = n - 1;
        this.finished = false;
    }

    final int getFrameCount() {
        if (this.trackIndex >= 0) {
            return this.source.getFrameCount(this.trackIndex);
        }
        return -1;
    }

    final boolean isFinished() {
        if (this.trackIndex < 0) {
            return true;
        }
        // A negative loopsLeft marks an endless track, which never reports finished.
        if (this.loopsLeft < 0) {
            return false;
        }
        return this.finished;
    }

    final void paint() {
        if (this.trackIndex < 0) {
            return;
        }
        if (this.finished) {
            return;
        }
        // The source's frame is set to savedState for this one draw and then put back, so the
        // Actor's own frame is unchanged afterwards.
        if (this.savedState != -1) {
            int prev = this.source.getFrame();
            this.source.setFrame(this.savedState);
            this.source.paintFrame(GameCanvas.graphics, this.trackIndex, this.frameIndex, this.originX, this.originY, 0, 0);
            this.source.setFrame(prev);
        } else {
            this.source.paintFrame(GameCanvas.graphics, this.trackIndex, this.frameIndex, this.originX, this.originY, 0, 0);
        }
    }

    /**
     * elapsed is added after frames are moved, so time given in one call only moves frames on a
     * later one. With a budget of 80 and elapsed 50 per call: two calls bring the accumulator to
     * 100, the third moves one frame on and leaves 20, then adds 50 for 70.
     */
    final void update(int elapsed) {
        if (this.finished) {
            return;
        }
        if (this.trackIndex < 0) {
            return;
        }
        int budget = this.trackIndex >= 0 ? this.source.getFrameDuration(this.trackIndex, this.frameIndex) * ticksPerUnit : 0;
        // A duration of 0 holds the track on that frame, since no amount of time uses it up.
        if (budget == 0) {
            return;
        }
        // A large elapsed can pass several frames in one call, each frame's own duration being
        // subtracted in turn.
        while (this.tickAccumulator >= budget) {
            this.tickAccumulator -= budget;
            if (this.frameIndex < this.source.getFrameCount(this.trackIndex) - 1) {
                ++this.frameIndex;
            } else {
                // At the last frame, loopsLeft 0 ends the track there; a positive count drops by
                // one and a negative one is left alone, and both go back to frame 0.
                if (this.loopsLeft == 0) {
                    this.finished = true;
                    break;
                }
                if (this.loopsLeft > 0) {
                    --this.loopsLeft;
                }
                this.frameIndex = 0;
            }
            budget = this.trackIndex >= 0 ? this.source.getFrameDuration(this.trackIndex, this.frameIndex) * ticksPerUnit : 0;
            if (budget == 0) {
                break;
            }
        }
        this.tickAccumulator += elapsed;
    }

    /**
     * Brings an index into 0..6, the slot range of one queue: 9 gives 2 and -1 gives 6.
     */
    private static final int wrapIndex(int idx) {
        int value = idx;
        while (value >= 7) {
            value -= 7;
        }
        while (value < 0) {
            value += 7;
        }
        return value;
    }

    /**
     * Appends an event after the pending ones; calls made before init are dropped. Both this and
     * dequeueEvent hold the class lock, so callers and the worker thread do not interleave on the
     * buffer.
     */
    private static synchronized void enqueueEvent(int queue, int type, int clipId, int priority, int volume, int loopCount) {
        if (!initialized) {
            return;
        }
        int tail = eventReadIndex[queue];
        int count = eventCounts[queue];
        int dataSlot = Animation.wrapIndex(tail + count);
        // drop pending events of the same type that the new one supersedes
        for (int i = 0; i < count; ++i) {
            int dstIdx = wrapIndex(dataSlot - i - 1) * 5;
            if (eventData[dstIdx] != type) continue;
            // For prepare (1) and play (3), a pending event with a lower priority than the new one
            // is kept and one with an equal or higher priority is cleared. Example: pending play
            // at 2, new play at 5, the old one stays queued.
            if ((type == 3 || type == 1) && eventData[dstIdx + 2] < priority) continue;
            // The cleared slot keeps its place and its count; type 0 matches no case in run, so it
            // is dequeued and skipped.
            eventData[dstIdx] = 0;
        }
        int pos = dataSlot * 5;
        lastType = type;
        lastClip = clipId;
        eventData[pos] = type;
        eventData[pos + 1] = clipId;
        eventData[pos + 2] = priority;
        eventData[pos + 3] = volume;
        eventData[pos + 4] = loopCount;
        eventCounts[queue]++;
    }

    /**
     * out[5] gets the pending count before the copy, so a value above 0 means out[0..4] now hold
     * the oldest event; at 0 the other fields of out keep their old values.
     */
    private static synchronized void dequeueEvent(int queue, int[] out) {
        out[5] = eventCounts[queue];
        if (eventCounts[queue] > 0) {
            int src = queue * 7 * 5 + eventReadIndex[queue] * 5;
            System.arraycopy(eventData, src, out, 0, 5);
            eventReadIndex[queue] = Animation.wrapIndex(eventReadIndex[queue] + 1);
            eventCounts[queue]--;
        }
    }

    /**
     * This must run before loadClip or queuePlay, which do nothing until initialized is set.
     * There are 28 clip slots, so clip ids must be below 28.
     */
    static void init(int unused) {
        players = new Player[channelCount];
        playingClip = new int[channelCount];
        clipPriority = new int[channelCount];
        playerStates = new int[channelCount];
        clipVolume = new int[channelCount];
        clipLoopCounts = new int[channelCount];
        eventData = new int[channelCount * 7 * 5];
        eventReadIndex = new int[channelCount];
        eventCounts = new int[channelCount];
        // Five event fields plus the count slot that dequeueEvent writes.
        command = new int[5 + 1];
        for (int ch = 0; ch < channelCount; ++ch) {
            Animation.playingClip[ch] = -1;
            eventReadIndex[ch] = 0;
            eventCounts[ch] = 0;
        }
        slotCount = 28;
        clipData = new byte[slotCount][];
        clipFormats = new int[slotCount];
        initialized = true;
        // The worker thread runs run on this instance; its animation fields play no part in sound.
        instance = new Animation();
        worker = new Thread(instance);
        worker.start();
    }

    static void loadClip(String path, int clipId, boolean priority) {
        if (!initialized) {
            return;
        }
        if (clipId < 0) {
            return;
        }
        // The clip id also serves as the index of the entry read from the opened resource.
        GameCanvas.openResource(path);
        byte[] audioData = GameCanvas.loadEntry(clipId);
        // The format id is read from GameCanvas.entryTag directly after this clip's bytes are
        // loaded.
        int fmt = GameCanvas.entryTag;
        // Empty or missing data leaves the slot as it was, so a clip loaded there earlier is kept.
        if (audioData == null || audioData.length <= 0) {
            return;
        }
        clipData[clipId] = audioData;
        clipFormats[clipId] = fmt;
    }

    static boolean hasClip(int clipId) {
        // False before init, while clipData is still null.
        if (clipData == null || clipId >= clipData.length || clipData[clipId] == null) {
            return false;
        }
        return true;
    }

    /**
     * Queues a play on channel 0 at volume 100; loopCount 0 makes the player loop without end once
     * it starts.
     */
    static void queuePlay(int clipId, int loopCount, int priority) {
        if (clipId < 0) {
            return;
        }
        Animation.enqueueEvent(0, 3, clipId, priority, 100, loopCount);
    }

    static final void stopAll() {
        Animation.enqueueEvent(0, 4, -1, -1, -1, -1);
    }

    /**
     * Type 5: a playing player stops where it is and keeps its clip (state 3).
     */
    static final void pauseAll() {
        Animation.enqueueEvent(0, 5, -1, -1, -1, -1);
    }

    /**
     * Type 6: a paused player starts again from where it stopped.
     */
    static final void resumeAll() {
        Animation.enqueueEvent(0, 6, -1, -1, -1, -1);
    }

    /**
     * Loads clipId into the channel's player and prefetches it, leaving state 1. It changes
     * nothing while the channel plays a clip whose priority number is below the requested one
     * (playing at 1, asked for 3), or when the same clip is already loaded.
     */
    private static void prepare(int channel, int clipId, int priority) throws Exception {
        if (playerStates[channel] == 2 && clipPriority[channel] < priority) {
            return;
        }
        if (playingClip[channel] == clipId && playerStates[channel] != 0) {
            return;
        }
        // After the release players[channel] is null, so a new Player is built from the stored
        // bytes.
        Animation.releasePlayer(channel);
        if (players[channel] == null) {
            if (clipData[clipId] == null) {
                return;
            }
            String format = GameCanvas.getMimeType(clipFormats[clipId]);
            // The MIME type comes from the format id that loadClip stored with the clip.
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(clipData[clipId]), format);
        }
        if (players[channel] == null) {
            return;
        }
        // realize and prefetch can throw; run catches that, and the state then stays at 0 from the
        // release.
        players[channel].realize();
        players[channel].prefetch();
        playerStates[channel] = 1;
        playingClip[channel] = clipId;
    }

    public final void run() {
        while (worker != null) {
            if (initialized && !busy) {
                busy = true;
                for (int ch = 0; ch < channelCount; ++ch) {
                    Animation.dequeueEvent(ch, command);
                    if (command[5] <= 0) continue;
                    // A channel marked playing whose Player stopped by itself, such as at the end
                    // of a clip, drops back to state 1, so prepare's priority check no longer
                    // holds back new clips.
                    if (playerStates[ch] == 2) {
                        boolean ready = false;
                        try {
                            ready = Animation.isPlaying(ch);
                        }
                        catch (Exception ex) {
                            ready = false;
                        }
                        if (!ready) {
                            playerStates[ch] = 1;
                        }
                    }
                    // Handles every pending event of the channel in this pass; an exception from
                    // one event is swallowed so the ones behind it still run.
                    while (command[5] > 0) {
                        try {
                            switch (command[0]) {
                                case 1: {
                                    Animation.prepare(ch, command[1], command[2]);
                                    break;
                                }
                                case 2: {
                                    Animation.releasePlayer(ch);
                                    break;
                                }
                                case 3: {
                                    int clipId = command[1];
                                    int priority = command[2];
                                    int volume = command[3];
                                    int loopCount = command[4];
                                    // No clip starts while GameCanvas.framesBound is set; it is
                                    // checked again after prepare, and the start also needs
                                    // prepare to have left state 1 with a player.
                                    if (GameCanvas.framesBound) break;
                                    Animation.prepare(ch, clipId, priority);
                                    if (GameCanvas.framesBound || playerStates[ch] != 1 || players[ch] == null) break;
                                    // loopCount 0 becomes -1, which a Player takes as looping
                                    // without end.
                                    if (loopCount == 0) {
                                        players[ch].setLoopCount(-1);
                                    } else {
                                        players[ch].setLoopCount(loopCount);
                                    }
                                    players[ch].start();
                                    playerStates[ch] = 2;
                                    clipVolume[ch] = volume;
                                    clipLoopCounts[ch] = loopCount;
                                    clipPriority[ch] = priority;
                                    playingClip[ch] = clipId;
                                    break;
                                }
                                case 4: {
                                    if (players[ch] != null) {
                                        // The release sets state 0 and clears the clip, so a later
                                        // play builds a new Player.
                                        players[ch].stop();
                                        playerStates[ch] = 1;
                                        Animation.releasePlayer(ch);
                                    }
                                    break;
                                }
                                case 5: {
                                    // Pause acts only on a started player and keeps the player and
                                    // its clip for resume.
                                    if (playerStates[ch] != 2 || players[ch] == null) break;
                                    players[ch].stop();
                                    playerStates[ch] = 3;
                                    break;
                                }
                                case 6: {
                                    if (playerStates[ch] != 3 || players[ch] == null) break;
                                    players[ch].start();
                                    playerStates[ch] = 2;
                                }
                            }
                        }
                        catch (Exception ignored) {
                        }
                        Animation.dequeueEvent(ch, command);
                    }
                }
                busy = false;
            }
            try {
                // Polls about twelve times a second; queued events wait until the next wake.
                Thread.sleep(83L);
            }
            catch (Exception sleepErr) {}
        }
    }

    protected static boolean isPlaying(int channel) {
        if (!initialized) {
            return false;
        }
        if (channel >= channelCount || players[channel] == null) {
            return false;
        }
        // Asks the Player itself, so a clip that ended on its own reads as not playing while
        // playerStates still says 2.
        if (players[channel].getState() != Player.STARTED) {
            return false;
        }
        return true;
    }

    private static void releasePlayer(int channel) throws Exception {
        if (!initialized) {
            return;
        }
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            // Asks the VM to reclaim the memory of the closed player.
            System.gc();
        }
        // State and clip are reset even when no player was held.
        playerStates[channel] = 0;
        playingClip[channel] = -1;
    }

    /**
     * Reports channel 0 only; -1 means no clip or no init yet.
     */
    static int getCurrentClip() {
        if (!initialized) {
            return -1;
        }
        if (playingClip != null) {
            return playingClip[0];
        }
        return -1;
    }
}
