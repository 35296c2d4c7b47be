/*
 * Runs the app's remote code against HorizonStandIn. This is a local server that each test starts,
 * which records what the app posts to each path, queues commands and reports their results. The
 * first test pairs, sees the licence report SUBSCRIPTION_REQUIRED, gets queued commands delivered
 * through a wake, and unpairs. The second test acts as a viewer. It posts the workspace report,
 * then opens a WebRTC peer connection whose "jne-sentry-v1" data channel carries JSON requests for
 * thumbnails, file reads, playback, audio, live frames and a video stream. Every channel message
 * lands in replies, and ask picks out the ones tagged with its request id.
 */
package app.jne.sentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import app.jne.stub.server.HorizonStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** The remote jobs through the app's code against the service stand-in of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RemoteServiceTest.SmallTrack.class)
public class RemoteServiceTest {
    private final SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();
    /**
     * Every data-channel message from the app, text or binary, is queued here by the observer, and
     * ask drains it.
     */
    private final BlockingQueue<DataChannel.Buffer> replies = new LinkedBlockingQueue<>();
    /**
     * Holds the binary payload of the current request with its 4-byte id prefix removed. Each ask
     * resets it.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Counts frames that reach the sink that Viewer attaches to the first video track of an added
     * stream.
     */
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * Set when the viewer creates its data channel, and ask sends on it after that.
     */
    private DataChannel channel;

    @Test
    public void pairsStaysFreeRunsCommandsOnWakeAndUnpairs() throws Exception {
        HorizonStandIn service = HorizonStandIn.start();
        AgentRuntime runtime = app.runtime();
        RemoteLink link = runtime.remote;
        pair(service, link);
        // The first sync has to finish before the licence state is read, or it would still hold
        // its initial value.
        await(() -> link.lastSyncAt > 0);
        assertEquals("SUBSCRIPTION_REQUIRED", link.licenseState().getString("state"));
        // Requests are counted before the check, so the wait below sees a new entitlement request
        // and not earlier ones.
        int checks = service.received("device/sentry-entitlement").size();
        runtime.command("license.check");
        await(() -> service.received("device/sentry-entitlement").size() > checks);
        assertFalse(link.licenseAllowsCapture());
        // In local mode the next sync is hours away: only the wake brings the commands now.
        String ping = service.queue("HORIZON_PING", null), sync = service.queue("SYNC_REQUEST", null),
                lock = service.queue("SENTRY_APP_LOCK", new JSONObject().put("version", 1).put("action", "clear")),
                arm = service.queue("SENTRY_ARM", null);
        // The commands are delivered only after the wake. The command queued last is awaited, so
        // all four have results before the comparison.
        await(() -> service.wake() > 0);
        await(() -> service.result(arm) != null);
        // SENTRY_ARM comes back UNAVAILABLE here, while licenseAllowsCapture is false.
        assertEquals(List.of("SUCCEEDED", "SUCCEEDED", "SUCCEEDED", "UNAVAILABLE"), List.of(service.result(ping),
                service.result(sync), service.result(lock), service.result(arm)));
        // Counted before unpair, so the wait needs a fresh unlink request.
        int unlinks = service.received("device/unlink").size();
        link.unpair();
        await(() -> service.received("device/unlink").size() > unlinks);
        assertEquals("NOT_PAIRED", link.state().getString("status"));
    }

    @Test
    public void behindTheLicenceTheViewerGetsCamerasMediaAudioAndTheWorkspaceUploads() throws Exception {
        HorizonStandIn service = HorizonStandIn.start();
        AgentRuntime runtime = app.runtime();
        // pair returns the device token, which the direct posts below send as a Bearer token.
        String token = pair(service, runtime.remote);
        // Microphone permission is granted before the audio requests further down.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The host plays the camera's encoder, and the decoders behind the thumbnail and playback.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(2_000_000, 4096,
                (in, out) -> { in.limit(Math.min(in.limit(), in.position() + 4096)); out.put(in); }));
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // The dashcam runs from here on, so the later live and stream requests have frames to
        // serve.
        runtime.cameras.dashcam.start(new File(app.getFilesDir(), "rec"), "Dashcam", false, 60);
        // The fixed seed makes the 40,000 bytes the same on every run, and the read check below
        // compares a slice of them.
        byte[] clip = new byte[40_000];
        new Random(7).nextBytes(clip);
        File file = new File(app.getFilesDir(), "clip.mp4");
        Files.write(file.toPath(), clip);
        String mediaId = UUID.randomUUID().toString();
        // The clip is registered and closed with a start of 1,000 ms and an end of 61,000 ms,
        // which is 60 s.
        runtime.store.mediaStart(mediaId, file, 1_000, "oem-grid");
        runtime.store.mediaClose(mediaId, 61_000, clip.length, true);
        // The thumbnail is read through the app's content URI for this media id. The retriever
        // shadow returns a 480×270 bitmap for time 1,000,000 µs.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app, Uri.parse(
                "content://app.jne.sentry.semantic/media/" + mediaId)), 1_000_000L, 480, 270,
                Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888));
        // Every file descriptor maps to the key "clip", so an extractor opened on the clip's
        // descriptor finds the track added below.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "clip");
        MediaFormat track = MediaFormat.createVideoFormat("video/avc", 480, 270);
        // A duration of 60,000,000 µs is 60 s, which playback start reports as 60,000 ms.
        track.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), track, clip);

        RemoteWorkspace workspace = new RemoteWorkspace(app, runtime.store);
        // The report is posted straight to the sync path. accepted() is called only after the
        // reply has ok set to true.
        assertTrue(post("sentry/sync", workspace.report(), token).getBoolean("ok"));
        workspace.accepted();
        List<JSONObject> uploads = service.received("sentry/sync");
        // The last upload's history has to name the clip registered above.
        assertTrue(uploads.get(uploads.size() - 1).getJSONObject("history").toString().contains(mediaId));

        // The viewer's peer connection is created with an empty ICE server list.
        PeerConnection viewer = PeerConnectionFactory.builder().createPeerConnectionFactory()
                .createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), new Viewer());
        // The viewer is the offerer and opens the data channel itself. The app's side answers
        // through the service.
        channel = viewer.createDataChannel("jne-sentry-v1", new DataChannel.Init());
        channel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long bytes) { }
            @Override public void onStateChange() { }
            @Override public void onMessage(DataChannel.Buffer buffer) { replies.add(buffer); }
        });
        MediaConstraints video = new MediaConstraints();
        // The offer asks to receive video, so the answer can carry the stream enabled later.
        video.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        Sdp offer = new Sdp();
        viewer.createOffer(offer, video);
        // offer.made is read right after createOffer, so the offer must already exist when that
        // call returns.
        viewer.setLocalDescription(offer, offer.made);
        String session = service.offer(offer.made.description, false, new JSONArray());
        SentryPeer peer = new SentryPeer(app);
        // The app's peer exchanges signalling by posting to sentry/peer/sync with the device
        // token. The answer it leaves in the session is then applied to the viewer.
        SentryPeer.Signal signal = request -> post("sentry/peer/sync", request, token);
        peer.sync(signal, () -> true);
        viewer.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER,
                service.session(session).getString("answer")));
        // The channel has to be open as soon as the remote description is set, because ask sends
        // on it at once.
        assertEquals(DataChannel.State.OPEN, channel.state());

        String media = ",\"mediaId\":\"" + mediaId + "\"";
        ask("{\"id\":1,\"op\":\"thumb\"" + media + "}");
        // 0xFFD8 is the JPEG start-of-image marker. Masking with 0xFFFF turns the signed short
        // into 0 to 65535.
        assertEquals(0xFFD8, ByteBuffer.wrap(body.toByteArray()).getShort() & 0xFFFF);
        assertEquals(clip.length, ask("{\"id\":2,\"op\":\"stat\"" + media + "}").getLong("size"));
        // Offset 100 and length 20000 cover bytes 100 to 20099, which is copyOfRange(clip, 100,
        // 20100).
        ask("{\"id\":3,\"op\":\"read\",\"offset\":100,\"length\":20000" + media + "}");
        assertArrayEquals(Arrays.copyOfRange(clip, 100, 20_100), body.toByteArray());
        // A fresh playbackId names this playback session, and every later playback request carries
        // it.
        String playing = ",\"playbackId\":\"" + UUID.randomUUID() + "\"";
        assertEquals(60_000, ask("{\"id\":4,\"op\":\"playback\",\"action\":\"start\"" + media + playing + "}").getLong("duration"));
        // A repeated resume while playing keeps the clock going.
        long at = 0;
        // Each round sleeps 200 ms and moves the looper 100 ms, for up to 100 rounds, until the
        // reported position reaches 100.
        for (int i = 0; i < 100 && at < 100; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            at = ask("{\"id\":40,\"op\":\"playback\",\"action\":\"resume\"" + playing + "}").getLong("position");
        }
        assertTrue(at >= 100);
        assertTrue(ask("{\"id\":5,\"op\":\"playback\",\"action\":\"pause\"" + playing + "}").getBoolean("paused"));
        ask("{\"id\":6,\"op\":\"playback\",\"action\":\"stop\"" + playing + "}");
        assertTrue(ask("{\"id\":7,\"op\":\"audio\",\"listen\":true,\"talk\":false}").getBoolean("listen"));
        // With listening on, the app sends audio unasked as binary frames whose first int is -1.
        // ask would drop them, so they are waited for here.
        await(() -> replies.stream().anyMatch(frame -> frame.binary && frame.data.getInt(0) == -1));
        ask("{\"id\":8,\"op\":\"audio\",\"listen\":false,\"talk\":true}");
        // The talk-back chunk is 644 bytes: a leading int of -2 and then 640 bytes of audio. The
        // sleep gives the app time to play it.
        channel.send(new DataChannel.Buffer(ByteBuffer.allocate(644).putInt(-2).rewind(), true));
        Thread.sleep(200);
        // The host's track takes 256 bytes a write; the rest of the chunk follows on later ticks.
        assertEquals(640, ask("{\"id\":9,\"op\":\"audio\",\"listen\":false,\"talk\":true}").getLong("playedBytes"));
        // The live request needs at least one frame from the camera started above.
        await(() -> runtime.cameras.dashcam.frames() > 0);
        ask("{\"id\":10,\"op\":\"live\",\"camera\":1}");
        assertEquals(0xFFD8, ByteBuffer.wrap(body.toByteArray()).getShort() & 0xFFFF);
        ask("{\"id\":11,\"op\":\"stream\",\"camera\":0,\"enabled\":true}");
        // Enabling the stream must deliver frames to the viewer's video track before usage is
        // read.
        await(() -> frames.get() > 0);
        peer.sync(signal, () -> true);
        // A second sync reports usage. More than 20,000 bytes sent covers at least the 20,000-byte
        // read.
        assertTrue(service.session(session).getJSONObject("usage").getLong("sent") > 20_000);
        peer.close();
        runtime.cameras.dashcam.stop();
        runtime.remote.unpair();
    }

    private String pair(HorizonStandIn service, RemoteLink link) throws Exception {
        // startPairing shows a code and a QR. The service approves that code, and once paired the
        // token is read from the "sentry-remote" preferences.
        link.startPairing();
        await(() -> "PAIRING".equals(link.state().optString("status")));
        JSONObject shown = link.state();
        assertTrue(shown.getString("qr").startsWith("https://horizon-link.example/"));
        assertTrue(service.approve(shown.getString("code")));
        await(link::paired);
        return app.getSharedPreferences("sentry-remote", Context.MODE_PRIVATE).getString("device_token", null);
    }

    /** Sends one request on the viewer's channel; returns its JSON reply, its binary body in body. */
    private JSONObject ask(String request) throws Exception {
        // body is cleared so it holds only binary frames for this request.
        body.reset();
        int id = new JSONObject(request).getInt("id");
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(request.getBytes(StandardCharsets.UTF_8)), false));
        // Messages are read until the JSON reply with the same id arrives. Binary frames whose
        // big-endian 4-byte prefix equals the id add their payload to body. Other frames, such as
        // audio tagged -1 or late replies to earlier requests, are dropped.
        while (true) {
            // Each reply gets up to 20 s. A missing reply fails with the request text as the
            // message.
            DataChannel.Buffer reply = replies.poll(20, TimeUnit.SECONDS);
            assertNotNull(request, reply);
            byte[] raw = new byte[reply.data.remaining()];
            reply.data.get(raw);
            if (reply.binary) {
                if (ByteBuffer.wrap(raw).getInt() == id) body.write(raw, 4, raw.length - 4);
                continue;
            }
            JSONObject json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (json.getInt("id") != id) continue;
            // Any reply without ok set to true fails, showing the whole reply.
            assertTrue(json.toString(), json.getBoolean("ok"));
            return json;
        }
    }

    private static JSONObject post(String path, JSONObject request, String token) throws Exception {
        // Requests go over plain HTTP to RemoteLink.SITE under /api/horizon/, with the device
        // token as a Bearer token.
        HttpURLConnection c = (HttpURLConnection) new URL(RemoteLink.SITE + "/api/horizon/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) { out.write(request.toString().getBytes(StandardCharsets.UTF_8)); }
        // For status 300 and above the error stream is read, so the caller still gets the
        // service's JSON body.
        try (InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives a 30 s wall-clock deadline, checking every 100 ms. In between it drains the main
        // looper without moving its clock, unlike MainScreenTest.await.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The host's talk-back speaker: a track that takes at most 256 bytes a write. */
    @Implements(AudioTrack.class)
    public static class SmallTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            // Reporting at most 256 bytes per write makes the app's talk-back writer loop over
            // each chunk.
            return Math.min(size, 256);
        }
    }

    private static final class Sdp implements SdpObserver {
        SessionDescription made;
        @Override public void onCreateSuccess(SessionDescription value) { made = value; }
        @Override public void onSetSuccess() { }
        /**
         * A failure to create or set a description fails the test with the error text.
         */
        @Override public void onCreateFailure(String error) { throw new AssertionError(error); }
        @Override public void onSetFailure(String error) { throw new AssertionError(error); }
    }

    private final class Viewer implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
        @Override public void onIceCandidate(IceCandidate candidate) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(MediaStream stream) {
            // Frames from the first video track of each added stream are counted for the stream
            // check.
            stream.videoTracks.get(0).addSink(frame -> frames.incrementAndGet());
        }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel channel) { }
        @Override public void onRenegotiationNeeded() { }
    }
}
