/*
 * Serves one remote viewer at a time over a WebRTC connection that is negotiated through a polling
 * signal exchange. sync is called repeatedly: first to accept an offered session and send back an
 * answer, then to report usage, swap trickled ICE candidates and refresh the authorization time.
 * Once the data channel opens, receive parses binary audio frames and small JSON requests. Audio
 * requests are handled on the spot; everything else is queued on one low-priority thread, where
 * handle streams live video, controls recording playback, or serves media size, thumbnails and
 * byte ranges. Every step checks allowed and the accepted session id, and close resets all shared
 * state.
 */
package app.jne.sentry;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

final class SentryPeer {
    /**
     * One round trip to the signalling service; sync treats a null response, or one without ok set
     * to true, as a rejection.
     */
    interface Signal { JSONObject exchange(JSONObject request) throws Exception; }
    /**
     * Text messages longer than this many bytes are dropped unread by receive.
     */
    private static final int MAX_JSON = 2_048;
    /**
     * Upper bound on the length of a single read request, 262144 bytes.
     */
    private static final int MAX_READ = 256 * 1024;
    /**
     * Each binary reply frame is at most 16384 bytes, 4 of which hold the request id, so a
     * 262144-byte read leaves as 17 frames: 16 of 16380 payload bytes plus one of 64.
     */
    private static final int MAX_CHUNK = 16 * 1024;
    private final Context context;
    private PeerConnectionFactory factory;
    /**
     * One worker thread behind a queue of eight, so requests run strictly one at a time in arrival
     * order; AbortPolicy makes a ninth pending request throw RejectedExecutionException, which
     * receive answers with BUSY.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), task -> {
                Thread thread = new Thread(task, "sentry-peer-read");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Volatile because WebRTC callbacks and the io thread read these fields while sync and close
     * replace them.
     */
    private volatile PeerConnection peer;
    private volatile DataChannel channel;
    private PeerLiveVideo liveVideo;
    private volatile PeerRecordingPlayback playback;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private volatile RemoteVideoCopy preview;
    /**
     * An empty session means no session is active, and both allowed and sync branch on that;
     * answer keeps the local SDP so it can be resent with every usage poll.
     */
    private volatile String session = "", answer = "", previewId = "";
    /**
     * expires is wall-clock milliseconds from the offer's expiresAt; authorizedAt is the
     * elapsedRealtime of the last accepted signal response.
     */
    private volatile long expires, authorizedAt;
    /**
     * Set to RELAY or DIRECT by collectStats and reset to UNKNOWN by close; it is reported in each
     * usage poll.
     */
    private volatile String path = "UNKNOWN";
    /**
     * sent and received count data-channel bytes; relayed is overwritten with the whole session
     * total whenever the selected candidate pair uses a relay.
     */
    private final AtomicLong sent = new AtomicLong(), received = new AtomicLong(), relayed = new AtomicLong();
    /**
     * Highest RTP byte counts seen in stats reports, kept so the usage totals never go backwards
     * within a session.
     */
    private final AtomicLong videoSent = new AtomicLong(), videoReceived = new AtomicLong();
    /**
     * Replaced on every sync; invalidate swaps in a constant false, which makes allowed fail at
     * once without touching the connection.
     */
    private volatile BooleanSupplier authorized = () -> false;
    /**
     * A new latch is made for each session and released when ICE gathering completes; it is waited
     * on only when trickle is off.
     */
    private CountDownLatch gathered;
    private boolean trickle;
    /**
     * Filled from the WebRTC callback thread and read by iceJson during sync; the copy-on-write
     * list lets both run without a lock, and the callback caps it at 64 entries.
     */
    private final List<IceCandidate> localIce = new CopyOnWriteArrayList<>();
    /**
     * Keyed by each candidate's JSON text, so a candidate repeated in later responses is added to
     * the connection only once.
     */
    private final Set<String> remoteIce = new HashSet<>();
    private long totalReceived() { return received.get() + videoReceived.get(); }
    private long totalSent() { return sent.get() + videoSent.get(); }
    /**
     * True from peer creation until the data channel has arrived and reached OPEN.
     */
    boolean connecting() {
        DataChannel data = channel;
        return peer != null && (data == null || data.state() != DataChannel.State.OPEN);
    }
    /**
     * Serialises every gathered candidate, using the field names addIce reads, so each poll
     * resends the full list rather than only new ones.
     */
    private JSONArray iceJson() throws JSONException {
        JSONArray out = new JSONArray();
        for (IceCandidate candidate : localIce) out.put(new JSONObject().put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex));
        return out;
    }
    /**
     * Entries that are not objects are skipped; missing fields become an empty string or 0 through
     * the opt getters.
     */
    private void addIce(JSONArray values) {
        PeerConnection connection = peer;
        if (values == null || connection == null) return;
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value != null && remoteIce.add(value.toString())) connection.addIceCandidate(new IceCandidate(
                    value.optString("sdpMid"), value.optInt("sdpMLineIndex"), value.optString("candidate")));
        }
    }
    private final PeerAudio audio;
    /**
     * Drops the frame silently when not allowed, when the channel is not open, or when more than
     * 65536 bytes are already queued, so audio never blocks and the backlog stays bounded; on
     * success 4 plus the sample length is counted.
     */
    private void sendPcm(byte[] samples) {
        DataChannel data = channel;
        if (!allowed() || data == null || data.state() != DataChannel.State.OPEN
                || data.bufferedAmount() > 64 * 1024) return;
        // Outgoing audio frames are tagged with -1; incoming ones carry -2.
        ByteBuffer out = ByteBuffer.allocate(4 + samples.length).putInt(-1).put(samples);
        ((Buffer) out).flip();
        if (data.send(new DataChannel.Buffer(out, true))) sent.addAndGet(samples.length + 4);
    }
    SentryPeer(Context context) {
        // The application context is kept; it is later cast to SentryApp to reach the cameras and
        // the media store.
        this.context = context.getApplicationContext();
        audio = new PeerAudio(this.context, this::allowed, this::sendPcm);
    }
    boolean active() { return peer != null; }
    /**
     * All four must hold: a session exists, the wall clock is before expiry, a signal response was
     * accepted less than 45 s ago on the monotonic clock, and the current authorization is true.
     * If the last poll succeeded at elapsed 100000 ms, allowed turns false at 145000 ms unless
     * another poll succeeds first.
     */
    private boolean allowed() { return !session.isEmpty() && System.currentTimeMillis() < expires
            && SystemClock.elapsedRealtime() - authorizedAt < 45_000L && authorized.getAsBoolean(); }
    /**
     * Synchronized so that setup, polling and close never interleave. With a session it polls and
     * reports usage; without one it asks for an offer and answers it.
     */
    synchronized void sync(Signal signal, BooleanSupplier authorization) throws Exception {
        authorized = authorization;
        // Without authorization everything is torn down before the signal service is contacted.
        if (!authorized.getAsBoolean()) { close(); return; }
        if (!session.isEmpty()) {
            if (System.currentTimeMillis() >= expires) { close(); return; }
            JSONObject usage = new JSONObject().put("path", path).put("sent", totalSent())
                    .put("received", totalReceived()).put("relayed", relayed.get());
            JSONObject request = new JSONObject().put("sessionId", session).put("usage", usage);
            if (!answer.isEmpty()) request.put("answer", answer);
            if (trickle) request.put("candidates", iceJson());
            JSONObject response = signal.exchange(request);
            // close empties session, so the recursive call takes the new-session branch, which
            // never recurses; this limits the retry to one level.
            if (response == null || !response.optBoolean("ok")) { close(); sync(signal, authorization); return; }
            authorizedAt = SystemClock.elapsedRealtime();
            if (trickle) addIce(response.optJSONArray("candidates"));
            // Stats arrive asynchronously, so the usage sent in the next poll reflects this call's
            // report.
            collectStats();
            // A failed connection is closed on both sides; the next sync then asks for a fresh
            // offer.
            if (peer != null && peer.connectionState() == PeerConnection.PeerConnectionState.FAILED) {
                signal.exchange(new JSONObject().put("sessionId", session).put("close", true));
                close();
            }
            return;
        }
        // An empty request asks the service for an offer.
        JSONObject response = signal.exchange(new JSONObject());
        if (response == null || !response.optBoolean("ok")) { close(); return; }
        JSONObject offered = response.optJSONObject("session");
        // An ok response without a session means nothing is offered and the peer stays idle.
        if (offered == null) return;
        try {
           trickle = offered.optBoolean("trickle", false);
           session = offered.getString("sessionId");
           // authorizedAt is set before expiry is checked so that allowed can pass during the rest
           // of setup.
           expires = PeerTimestamp.parse(offered.getString("expiresAt"));
           authorizedAt = SystemClock.elapsedRealtime();
           if (expires <= System.currentTimeMillis()) throw new IOException("session_expired");
           // The factory is created once and reused for every later session; close never disposes
           // it.
           if (factory == null) {
               PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                       .builder(context).createInitializationOptions());
               factory = PeerConnectionFactory.builder()
                       .setVideoEncoderFactory(new SoftwareVideoEncoderFactory()).createPeerConnectionFactory();
           }
           List<PeerConnection.IceServer> servers = new ArrayList<>();
           JSONArray iceServers = response.optJSONArray("iceServers");
           // urls may be an array or a single string; username and credential default to an empty
           // string through optString.
           if (iceServers != null) for (int index = 0; index < iceServers.length(); index++) {
               JSONObject item = iceServers.getJSONObject(index);
               JSONArray urls = item.optJSONArray("urls");
               List<String> list = new ArrayList<>();
               if (urls != null) for (int url = 0; url < urls.length(); url++) list.add(urls.getString(url));
               else list.add(item.getString("urls"));
               servers.add(PeerConnection.IceServer.builder(list).setUsername(item.optString("username"))
                       .setPassword(item.optString("credential")).createIceServer());
           }
           PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
           config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
           // Captured so that candidates arriving late from a replaced session are not added to
           // the list.
           String acceptedSession = session;
           gathered = new CountDownLatch(1);
           peer = factory.createPeerConnection(config, new PeerConnection.Observer() {
                   @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                   @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
                   @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                   @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                       if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown();
                   }
                   @Override public void onAddStream(MediaStream stream) {}
                   @Override public void onIceCandidate(IceCandidate candidate) {
                       if (acceptedSession.equals(session) && localIce.size() < 64) localIce.add(candidate);
                   }
                   @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
                   @Override public void onRemoveStream(MediaStream stream) {}
                   @Override public void onRenegotiationNeeded() {}
            @Override public void onDataChannel(DataChannel created) {
                // Only the first channel carrying this label is kept; any other channel, or a
                // second one, is closed at once.
                if (!"jne-sentry-v1".equals(created.label()) || channel != null) { created.close(); return; }
                channel = created;
                created.registerObserver(new DataChannel.Observer() {
                    @Override public void onBufferedAmountChange(long bytes) {}
                    @Override public void onStateChange() {}
                    // Runs on the WebRTC callback thread; receive moves slow work to io.
                    @Override public void onMessage(DataChannel.Buffer buffer) { receive(buffer); }
                });
            }
           });
           if (peer == null) throw new IOException("peer_unavailable");
           // SdpWait turns each asynchronous SDP callback into a blocking wait of up to 12 s while
           // this thread holds the lock.
           SdpWait remote = new SdpWait();
           peer.setRemoteDescription(remote, new SessionDescription(SessionDescription.Type.OFFER,
                   offered.getString("offer")));
           remote.await();
           // Offered candidates are applied only after the remote description is in place, which
           // adding candidates needs.
           if (trickle) addIce(offered.optJSONArray("candidates"));
           // A video track is added only when the offer has a video section; otherwise liveVideo
           // and videoSource stay null, so stream and playback requests fail.
           if (offered.getString("offer").contains("m=video ")) {
               videoSource = factory.createVideoSource(false);
               videoTrack = factory.createVideoTrack("jne-preview", videoSource);
               RtpSender sender = peer.addTrack(videoTrack, List.of("jne-preview"));
               RtpParameters parameters = sender.getParameters();
               // Each encoding is capped at 400000 bits per second and 12 frames per second.
               for (RtpParameters.Encoding encoding : parameters.encodings) {
                   encoding.maxBitrateBps = 400_000;
                   encoding.maxFramerate = 12;
               }
               sender.setParameters(parameters);
               liveVideo = new PeerLiveVideo(videoSource,
                       ((SentryApp) context).runtime().cameras.dashcam, this::allowed);
           }
           // The answer must be created, and that creation awaited, before it can be set as the
           // local description.
           SdpWait localDescriptionWait = new SdpWait();
           peer.createAnswer(localDescriptionWait, new MediaConstraints());
           localDescriptionWait.await();
           SdpWait localWait = new SdpWait();
           peer.setLocalDescription(localWait, localDescriptionWait.description);
           localWait.await();
           // The result of the wait is ignored, so after 15 s the answer goes out with whatever
           // candidates have been gathered so far.
           if (!trickle) gathered.await(15, TimeUnit.SECONDS);
           // The waits above can take up to 12+12+12+15 = 51 s, longer than the 45 s window in
           // allowed, so authorization is checked again before answering.
           if (!allowed() || peer == null) throw new IOException("session_expired");
           // Read back from the connection so that, without trickle, the sent SDP includes the
           // gathered candidates.
           answer = peer.getLocalDescription().description;
           JSONObject answerRequest = new JSONObject().put("sessionId", session).put("answer", answer);
           if (trickle) answerRequest.put("candidates", iceJson());
           JSONObject accepted = signal.exchange(answerRequest);
           if (accepted == null || !accepted.optBoolean("ok")) throw new IOException("answer_rejected");
           if (trickle) addIce(accepted.optJSONArray("candidates"));
           authorizedAt = SystemClock.elapsedRealtime();
       } catch (Exception failure) {
           // Only the exception class name is logged.
           Log.w("JneSentryPeer", "Session setup failed: " + failure.getClass().getSimpleName());
           // The close notice is best effort: its own failure is ignored, and the original failure
           // is rethrown after local teardown.
           try { signal.exchange(new JSONObject().put("sessionId", session).put("close", true)); }
           catch (Exception ignored) {}
           close();
           throw failure;
       }
    }
    private void receive(DataChannel.Buffer buffer) {
        if (!allowed()) return;
        if (buffer.binary) {
            // Binary frames of 4 to 3204 bytes are counted; only those whose leading big-endian
            // int is -2 go to audio, with the buffer positioned just past that tag. All other
            // binary frames are dropped.
            if (buffer.data.remaining() >= 4 && buffer.data.remaining() <= 3204) {
                received.addAndGet(buffer.data.remaining());
                if (buffer.data.order(ByteOrder.BIG_ENDIAN).getInt() == -2) {
                    audio.receive(buffer.data);
                }
            }
            return;
        }
        if (buffer.data.remaining() > MAX_JSON) return;
        byte[] raw = new byte[buffer.data.remaining()];
        buffer.data.get(raw);
        received.addAndGet(raw.length);
        final JSONObject request;
        final int id;
        final String sessionId;
        try {
            request = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            // The id must fit in 1..Integer.MAX_VALUE because replies echo it as a 4-byte prefix;
            // messages outside that range get no reply.
            long longId = request.optLong("id", -1);
            if (longId < 1 || longId > Integer.MAX_VALUE) return;
            id = (int) longId;
            // Any key outside the allowed set drops the whole message with no reply.
            var names = request.keys();
            while (names.hasNext()) if (!Set.of("id", "op", "mediaId", "offset",
                    "length", "format", "camera", "listen", "talk", "enabled",
                    "action", "position", "playbackId").contains(names.next())) return;
            // The session is captured so that the queued task and its replies stay bound to it; a
            // task that starts after the session changed does nothing.
            sessionId = session;
            // Audio requests run right here on the callback thread instead of being queued.
            if ("audio".equals(request.optString("op"))) {
                try {
                    // Both fields must be real JSON booleans; strings such as "true" are rejected.
                    if (!(request.opt("listen") instanceof Boolean) || !(request.opt("talk") instanceof Boolean)) {
                        throw new IOException("audio_arguments");
                    }
                    audio.configure(request.getBoolean("listen"), request.getBoolean("talk"));
                    json(new JSONObject().put("id", id).put("ok", true)
                            .put("listen", audio.listening())
                            .put("talk", audio.talking())
                            .put("playedBytes", audio.playedBytes()), sessionId);
                } catch (Exception unavailable) {
                    // Any failure stops audio entirely before AUDIO_UNAVAILABLE is sent.
                    audio.stop();
                    reply(id, "AUDIO_UNAVAILABLE", sessionId);
                }
                return;
            }
            try {
                io.execute(() -> {
                    if (!sessionId.equals(session) || !allowed()) return;
                    try { handle(request, id, sessionId); }
                    catch (FileNotFoundException missing) { reply(id, "EXPIRED", sessionId); }
                    catch (Exception unavailable) { reply(id, "UNAVAILABLE", sessionId); }
                });
            } catch (RejectedExecutionException busy) {
                reply(id, "BUSY", sessionId);
            }
        } catch (Exception ignored) {}
    }
    /**
     * True only while the request's session is still current and still allowed; it is checked
     * again before each send.
     */
    private boolean same(String accepted) { return accepted.equals(session) && allowed(); }
    /**
     * Runs on the io thread, picks the operation by op, and signals errors by throwing; receive
     * maps them to reply codes.
     */
    private void handle(JSONObject request, int id, String accepted) throws Exception {
        String operation = request.getString("op");
        // Synchronized with sync and close so that liveVideo is not replaced mid-call; enabling
        // stops recording playback first, since both feed videoSource.
        if ("stream".equals(operation)) synchronized (this) {
            if (!same(accepted) || liveVideo == null) throw new IOException("stream_unavailable");
            if (request.optBoolean("enabled")) {
                stopPlayback();
                // A missing camera makes getInt throw, which is answered as UNAVAILABLE.
                liveVideo.start(request.getInt("camera"));
            } else liveVideo.stop();
            json(new JSONObject().put("id", id).put("ok", true), accepted);
            return;
        }
        // Returns a single JPEG frame for camera 0 to 4, sent through binary.
        if ("live".equals(operation)) {
            int camera = request.optInt("camera", 0);
            if (camera < 0 || camera > 4) throw new IOException("camera");
            byte[] jpeg = ((SentryApp) context).runtime().cameras.dashcam.remoteFrame(camera);
            if (jpeg == null) throw new IOException("camera_not_ready");
            binary(id, jpeg, accepted);
            return;
        }
        // Control actions other than start need the current playback's id; a missing or mismatched
        // id is reported as EXPIRED.
        if ("playback".equals(operation) && !"start".equals(request.optString("action"))) {
            String action = request.optString("action");
            if (!Set.of("stop", "pause", "resume", "seek", "status").contains(action)) {
                throw new IOException("playback_action");
            }
            PeerRecordingPlayback playing = playback;
            if (playing == null || !playing.token.equals(request.optString("playbackId"))) {
                throw new FileNotFoundException();
            }
            if ("stop".equals(action)) {
                stopPlayback();
                json(new JSONObject().put("id", id).put("ok", true), accepted);
                return;
            }
            if (playing.failed()) throw new IOException("playback_decoder_failed");
            long position = request.optLong("position", 0);
            // position defaults to 0 and must lie within 0..660000 before it is passed to control.
            if (position < 0 || position > 660_000) throw new IOException("playback_position");
            playing.control(action, position);
            json(new JSONObject().put("id", id).put("ok", true)
                    .put("duration", playing.duration)
                    .put("position", playing.position())
                    .put("paused", playing.paused()), accepted);
            return;
        }
        String mediaId = request.optString("mediaId");
        // Every remaining operation needs a mediaId of exactly 36 hex digits or hyphens, and a
        // store record whose state is READY.
        if (!mediaId.matches("[0-9a-fA-F-]{36}")) throw new IOException("media_id");
        JSONObject media = ((SentryApp) context).runtime().store.media(mediaId);
        if (media == null || !"READY".equals(media.optString("state"))) throw new FileNotFoundException();
        Uri uri = Uri.parse("content://app.jne.sentry.semantic/media/" + mediaId);
        // Starting playback stops any current playback, live video and live audio, then builds a
        // new player that feeds videoSource and sends its audio through sendPcm.
        if ("playback".equals(operation)) synchronized (this) {
            if (!same(accepted)) throw new FileNotFoundException();
            // The token must also be 36 hex digits or hyphens; later control requests must echo
            // it.
            String token = request.optString("playbackId");
            if (videoSource == null || !token.matches("[0-9a-fA-F-]{36}")) {
                throw new IOException("playback_unavailable");
            }
            stopPlayback();
            if (liveVideo != null) liveVideo.stop();
            audio.stop();
            PeerRecordingPlayback next = new PeerRecordingPlayback(context, token, mediaId,
                    videoSource, () -> same(accepted), this::sendPcm);
            // If the session changed while the player was built, the player is closed and no reply
            // is sent.
            if (!same(accepted)) { next.close(); return; }
            playback = next;
            next.start();
            json(new JSONObject().put("id", id).put("ok", true)
                    .put("duration", next.duration).put("position", 0)
                    .put("paused", false), accepted);
            return;
        }
        if ("thumb".equals(operation)) {
            binary(id, MediaThumbnails.jpeg(context, media), accepted);
            return;
        }
        // The browser format serves a copy made by RemoteVideoCopy instead of the raw file: stat
        // creates it, replacing any other cached copy, and read needs a prior stat for the same
        // mediaId or it fails as EXPIRED.
        String format = request.optString("format");
        boolean browser = "browser".equals(format);
        if ("stat".equals(operation)) {
            long size;
            if (browser) {
                if (!mediaId.equals(previewId) || preview == null) {
                    releasePreview();
                    RemoteVideoCopy copy = RemoteVideoCopy.create(context, uri, () -> same(accepted));
                    // A copy finished after its session ended is closed instead of cached.
                    if (!same(accepted)) { copy.close(); return; }
                    preview = copy;
                    previewId = mediaId;
                }
                size = preview.file.length();
            } else try (var descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
                if (descriptor == null) throw new FileNotFoundException();
                size = descriptor.getStatSize();
            }
            json(new JSONObject().put("id", id).put("ok", true).put("size", size).put("mime", "video/mp4"),
                    accepted);
            return;
        }
        // Any other operation is answered as UNAVAILABLE.
        if (!"read".equals(operation)) throw new IOException("op");
        long offset = request.optLong("offset", -1);
        int length = request.optInt("length", -1);
        // length must be 1..262144 and offset must not be negative; both default to -1 when
        // missing.
        if (offset < 0 || length < 1 || length > MAX_READ) throw new IOException("range");
        byte[] chunk;
        if (browser) {
            if (preview == null || !mediaId.equals(previewId)) throw new FileNotFoundException();
            try (RandomAccessFile file = new RandomAccessFile(preview.file, "r")) {
                if (offset >= file.length()) throw new IOException("range");
                file.seek(offset);
                // The last chunk is shortened to what remains: for a 1000-byte file, offset 900
                // and length 4096 give a 100-byte chunk.
                chunk = new byte[(int) Math.min(length, file.length() - offset)];
                file.readFully(chunk);
            }
            binary(id, chunk, accepted);
            return;
        }
        // The descriptor is closed in finally even when the stream fails; a read returning 0 or
        // less before the chunk is full is reported as source_changed.
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        try {
            if (descriptor == null) throw new FileNotFoundException();
            try (FileInputStream file = new FileInputStream(descriptor.getFileDescriptor())) {
                long size = file.getChannel().size();
                if (offset >= size) throw new IOException("range");
                file.getChannel().position(offset);
                chunk = new byte[(int) Math.min(length, size - offset)];
                int total = 0;
                while (total < chunk.length) {
                    int count = file.read(chunk, total, chunk.length - total);
                    if (count <= 0) throw new IOException("source_changed");
                    total += count;
                }
            }
        } finally {
            if (descriptor != null) descriptor.close();
        }
        binary(id, chunk, accepted);
    }
    /**
     * Splits value into id-prefixed frames, then sends a JSON summary with the total length so the
     * receiver knows the body is complete; an empty value sends only the summary, with length 0.
     */
    private void binary(int id, byte[] value, String accepted) throws Exception {
        for (int offset = 0; offset < value.length; offset += MAX_CHUNK - 4) {
            int length = Math.min(MAX_CHUNK - 4, value.length - offset);
            ByteBuffer out = ByteBuffer.allocate(length + 4).order(ByteOrder.BIG_ENDIAN)
                    .putInt(id).put(value, offset, length);
            ((Buffer) out).flip();
            send(out, true, accepted);
        }
        json(new JSONObject().put("id", id).put("ok", true).put("length", value.length), accepted);
    }
    /**
     * Waits in 10 ms steps while more than 524288 bytes are buffered, and gives up after 10 s or
     * once the session is no longer current; only bytes the channel accepts are counted.
     */
    private void send(ByteBuffer value, boolean binary, String accepted) throws Exception {
        long start = SystemClock.elapsedRealtime();
        DataChannel current = channel;
        while (current != null && current.bufferedAmount() > 512 * 1024) {
            if (!same(accepted) || SystemClock.elapsedRealtime() - start > 10_000) throw new IOException("backpressure");
            Thread.sleep(10);
        }
        if (!same(accepted) || current == null || current.state() != DataChannel.State.OPEN)
            throw new IOException("closed");
        // The size is taken before the buffer is handed to the channel.
        int length = value.remaining();
        if (!current.send(new DataChannel.Buffer(value, binary))) throw new IOException("send");
        sent.addAndGet(length);
    }
    private void json(JSONObject value, String accepted) throws Exception {
        send(ByteBuffer.wrap(value.toString().getBytes(StandardCharsets.UTF_8)), false, accepted);
    }
    /**
     * Failures are swallowed so that reporting an error cannot itself throw.
     */
    private void reply(long id, String reason, String accepted) {
        try { json(new JSONObject().put("id", id).put("ok", false).put("error", reason), accepted); }
        catch (Exception ignored) {}
    }
    /**
     * Asynchronous: the callback ignores a report that arrives after the session changed, sums
     * bytesSent over outbound RTP streams and bytesReceived over inbound ones, and keeps the
     * larger of the old and new totals.
     */
    private void collectStats() {
        PeerConnection current = peer;
        if (current == null) return;
        String accepted = session;
        current.getStats(report -> {
            if (!accepted.equals(session)) return;
            long mediaSent = 0, mediaReceived = 0;
            for (RTCStats item : report.getStatsMap().values()) {
                Object bytesSent = item.getMembers().get("bytesSent");
                if ("outbound-rtp".equals(item.getType()) && bytesSent instanceof Number number) {
                    mediaSent += number.longValue();
                }
                Object bytesReceived = item.getMembers().get("bytesReceived");
                if ("inbound-rtp".equals(item.getType()) && bytesReceived instanceof Number number) {
                    mediaReceived += number.longValue();
                }
            }
            videoSent.accumulateAndGet(mediaSent, Math::max);
            videoReceived.accumulateAndGet(mediaReceived, Math::max);
            // For each transport with a selected candidate pair, the path counts as a relay when
            // either end's candidateType is relay.
            for (RTCStats item : report.getStatsMap().values()) {
                if (!"transport".equals(item.getType())) continue;
                Object pair = item.getMembers().get("selectedCandidatePairId");
                RTCStats selected = report.getStatsMap().get(String.valueOf(pair));
                if (selected == null) continue;
                RTCStats local = report.getStatsMap().get(String.valueOf(selected.getMembers().get("localCandidateId")));
                RTCStats remote = report.getStatsMap().get(String.valueOf(selected.getMembers().get("remoteCandidateId")));
                boolean isRelay = local != null && "relay".equals(local.getMembers().get("candidateType"))
                        || remote != null && "relay".equals(remote.getMembers().get("candidateType"));
                path = isRelay ? "RELAY" : "DIRECT";
                if (isRelay) relayed.set(totalSent() + totalReceived());
            }
        });
    }
    /**
     * The field is cleared before the player is closed, so concurrent readers already see null.
     */
    private synchronized void stopPlayback() {
        PeerRecordingPlayback finished = playback;
        playback = null;
        if (finished != null) finished.close();
    }
    private void releasePreview() {
        RemoteVideoCopy cached = preview;
        preview = null;
        previewId = "";
        if (cached != null) cached.close();
    }
    /**
     * Makes allowed fail at once; the connection itself is left for the next sync or close to tear
     * down.
     */
    void invalidate() { authorized = () -> false; }
    /**
     * Order matters: media users stop first; queued tasks are dropped (a running task fails its
     * same check because session is empty); the channel observer is removed before the channel
     * closes so no further receive happens; then the peer, track and source are disposed, and the
     * counters reset.
     */
    synchronized void close() {
        stopPlayback();
        audio.stop();
        localIce.clear();
        remoteIce.clear();
        trickle = false;
        if (liveVideo != null) { liveVideo.close(); liveVideo = null; }
        session = "";
        answer = "";
        expires = 0;
        authorizedAt = 0;
        io.getQueue().clear();
        DataChannel current = channel;
        channel = null;
        if (current != null) {
            current.unregisterObserver();
            current.close();
            current.dispose();
        }
        PeerConnection connection = peer;
        peer = null;
        if (connection != null) {
            connection.close();
            connection.dispose();
        }
        if (videoTrack != null) { videoTrack.dispose(); videoTrack = null; }
        if (videoSource != null) { videoSource.dispose(); videoSource = null; }
        releasePreview();
        sent.set(0);
        received.set(0);
        videoSent.set(0);
        videoReceived.set(0);
        relayed.set(0);
        path = "UNKNOWN";
    }
    /**
     * Serves both create and set calls: every callback releases the latch, only create fills
     * description, and await throws on a 12 s timeout or any reported error.
     */
    private static final class SdpWait implements SdpObserver {
        final CountDownLatch done = new CountDownLatch(1);
        volatile SessionDescription description;
        volatile String error;
        @Override public void onCreateSuccess(SessionDescription value) { description = value; done.countDown(); }
        @Override public void onSetSuccess() { done.countDown(); }
        @Override public void onCreateFailure(String value) { error = value; done.countDown(); }
        @Override public void onSetFailure(String value) { error = value; done.countDown(); }
        void await() throws IOException, InterruptedException {
            if (!done.await(12, TimeUnit.SECONDS) || error != null) throw new IOException("sdp_failed");
        }
    }
}
