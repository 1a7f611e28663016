/*
 * Runs licence requests against a local HTTP server that records each request as one string and
 * answers with fixed licence bytes. PlaybackConfig.parse turns JSON into a config whose drm fields
 * build a DrmHttpCallback, and executeKeyRequest is then called directly with a challenge. Other
 * tests call NativePlayReadyPolicy.decide, ManifestOriginTracker and the two diagnostics classes
 * on their own, covering the choice of licence URL, header forwarding, rejection of unusable
 * configs and diagnostics that show structure without content. The server is started before and
 * stopped after each test, so requests holds only that test's traffic.
 */
package org.peldalin.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Licence requests as QuadPipMediaFactory wires them from a PlaybackConfig. */
@RunWith(RobolectricTestRunner.class)
public class DrmLicenceTest {
    /**
     * 15 bytes, which is the count the opaque diagnostics line reports.
     */
    private static final byte[] CHALLENGE = "challenge-bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] LICENCE = {1, 2, 3, 4, 5};

    private HttpServer server;
    private String base;
    /** One entry per request: "path|content-type|soapaction|x-auth|body". */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs on the server's thread, hence the lock around requests. getFirst returns null for a
     * missing header, which shows as "null" in the record.
     */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String text = body.toString(StandardCharsets.UTF_8.name());
        synchronized (requests) {
            requests.add(exchange.getRequestURI().getPath() + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + exchange.getRequestHeaders().getFirst("SOAPAction") + "|"
                    + exchange.getRequestHeaders().getFirst("X-Auth") + "|" + text);
        }
        // The templated request gets its licence wrapped in JSON, the raw ones get the bytes.
        byte[] answer = text.startsWith("{")
                ? ("{\"result\":{\"license\":\"" + Base64.getEncoder().encodeToString(LICENCE)
                        + "\"}}").getBytes(StandardCharsets.UTF_8)
                : LICENCE;
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * A fresh origin tracker and fresh request metadata per call, so no manifest origin carries
     * over from one request to the next.
     */
    private static DrmHttpCallback remote(PlaybackConfig config, boolean nativePlayReady) {
        return DrmHttpCallback.remote(config.drm.licenseUrl, config.drm.licenseHeaders,
                config.drm.licenseRequestTemplate, config.drm.licenseResponseTemplate, null,
                nativePlayReady, new ManifestOriginTracker(), new PlayReadyRequestMetadata());
    }

    /**
     * templates is spliced in raw and must either start with a comma or be empty. The configured
     * headers include a Content-Type that overrides the default.
     */
    private String drmConfig(String scheme, String licenseUrl, String templates) {
        return "{\"manifest_type\":\"mpd\",\"drm\":{\"scheme\":\"" + scheme + "\","
                + "\"license_url\":\"" + licenseUrl + "\","
                + "\"license_headers\":[[\"X-Auth\",\"secret-1\"],[\"Content-Type\",\"application/x-raw\"]]"
                + templates + "}}";
    }

    @Test
    public void widevineAndPlayReadyChallengesReachTheLicenceServerWithConfiguredHeadersAndTemplates()
            throws Exception {
        // The request template puts the challenge into JSON (the expected record shows it
        // Base64-encoded). Because that body starts with "{", the server wraps the licence, and
        // the raw bytes come back only if the callback extracts and decodes it.
        PlaybackConfig widevine = PlaybackConfig.parse(drmConfig("com.widevine.alpha", base + "/wv",
                ",\"license_request_template\":\"{\\\"challenge\\\":\\\"b{SSM}\\\"}\","
                        + "\"license_response_template\":\"$.license\""));
        assertArrayEquals(LICENCE, remote(widevine, false).executeKeyRequest(C.WIDEVINE_UUID,
                new ExoMediaDrm.KeyRequest(CHALLENGE, "")));

        // Without native PlayReady the configured /pr is used even though the request names
        // another URL.
        PlaybackConfig playReady = PlaybackConfig.parse(drmConfig(
                "com.microsoft.playready", base + "/pr", ""));
        assertArrayEquals(LICENCE, remote(playReady, false).executeKeyRequest(C.PLAYREADY_UUID,
                new ExoMediaDrm.KeyRequest(CHALLENGE, base + "/from-header")));
        // Native PlayReady (debuggable builds) goes to the request's LA_URL; the configured headers
        // follow it there only because it shares the configured URL's origin.
        assertArrayEquals(LICENCE, remote(playReady, true).executeKeyRequest(C.PLAYREADY_UUID,
                new ExoMediaDrm.KeyRequest(CHALLENGE, base + "/from-header")));

        String soap = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";
        // The non-native request keeps the configured Content-Type and a quoted SOAPAction. The
        // native one goes to /from-header with text/xml and an unquoted SOAPAction, and X-Auth
        // still follows it.
        assertEquals(Arrays.asList(
                "/wv|application/x-raw|null|secret-1|{\"challenge\":\""
                        + Base64.getEncoder().encodeToString(CHALLENGE) + "\"}",
                "/pr|application/x-raw|\"" + soap + "\"|secret-1|challenge-bytes",
                "/from-header|text/xml|" + soap + "|secret-1|challenge-bytes"), requests);
    }

    @Test
    public void nativePlayReadyWithNowhereToSendFailsBeforeAnyRequest() throws Exception {
        // Empty license_url, and a request URL that the policy test also treats as a placeholder,
        // leave no target, so E_LICENSE is thrown and the server sees nothing.
        PlaybackConfig config = PlaybackConfig.parse(drmConfig("com.microsoft.playready", "", ""));
        try {
            remote(config, true).executeKeyRequest(C.PLAYREADY_UUID,
                    new ExoMediaDrm.KeyRequest(CHALLENGE, "https://x"));
            fail();
        } catch (MediaDrmCallbackException expected) {
            assertEquals("E_LICENSE", expected.getCause().getMessage());
        }
        assertTrue(requests.isEmpty());
    }

    @Test
    public void clearKeyIsAnsweredFromTheConfiguredKeysUntilTheConfigIsDestroyed()
            throws Exception {
        PlaybackConfig config = PlaybackConfig.parse("{\"manifest_type\":\"hls\",\"drm\":{"
                + "\"scheme\":\"org.w3.clearkey\",\"clear_keys\":{"
                + "\"00112233445566778899AABBCCDDEEFF\":\"0f0e0d0c0b0a09080706050403020100\"}}}");
        // No server is involved: the answer is built from the configured keys alone.
        DrmHttpCallback callback = DrmHttpCallback.clearKey(config.drm.clearKeys);
        ExoMediaDrm.KeyRequest request = new ExoMediaDrm.KeyRequest(
                "{\"kids\":[\"ABEiM0RVZneImaq7zN3u_w\"]}".getBytes(StandardCharsets.UTF_8), "");
        // The answer echoes the kid from the request and carries the configured key as k.
        JSONObject key = new JSONObject(new String(
                callback.executeKeyRequest(C.CLEARKEY_UUID, request), StandardCharsets.UTF_8))
                .getJSONArray("keys").getJSONObject(0);
        assertEquals("ABEiM0RVZneImaq7zN3u_w", key.getString("kid"));
        assertEquals("Dw4NDAsKCQgHBgUEAwIBAA", key.getString("k"));

        // Destroying the config makes the callback built from its keys fail, so the keys do not
        // outlive the config.
        config.destroy();
        try {
            callback.executeKeyRequest(C.CLEARKEY_UUID, request);
            fail();
        } catch (MediaDrmCallbackException expected) {
            assertEquals("E_LICENSE", expected.getCause().getMessage());
        }
    }

    @Test
    public void playbackConfigRejectsWhatThePlayerCannotUse() {
        // In order: no manifest type, not JSON, empty type, a header pair without a value, a
        // header value with CR LF, zero max_width, drm without a scheme, and a clear key value of
        // two bytes. Each must fail with E_CONFIG_PLAYBACK.
        String[] unusable = {
                "{}", "not json", "{\"manifest_type\":\"\"}",
                "{\"manifest_type\":\"hls\",\"manifest_headers\":[[\"X-A\"]]}",
                "{\"manifest_type\":\"hls\",\"manifest_headers\":[[\"X-A\",\"a\\r\\nX-B: b\"]]}",
                "{\"manifest_type\":\"hls\",\"video_constraints\":{\"max_width\":0,\"max_height\":540}}",
                "{\"manifest_type\":\"hls\",\"drm\":{\"license_url\":\"https://l.test\"}}",
                "{\"manifest_type\":\"hls\",\"drm\":{\"scheme\":\"org.w3.clearkey\","
                        + "\"clear_keys\":{\"00112233445566778899aabbccddeeff\":\"0f0e\"}}}"};
        for (String json : unusable) {
            try {
                PlaybackConfig.parse(json);
                fail(json);
            } catch (IllegalArgumentException expected) {
                assertEquals(json, "E_CONFIG_PLAYBACK", expected.getMessage());
            }
        }
        // An explicit null drm is accepted and left null, and missing manifest headers give an
        // empty collection, not null.
        PlaybackConfig clear = PlaybackConfig.parse("{\"manifest_type\":\"progressive\","
                + "\"video_constraints\":{\"max_width\":1280,\"max_height\":720},\"drm\":null}");
        assertEquals(720, clear.videoConstraints.maxHeight);
        assertTrue(clear.manifestHeaders.isEmpty() && clear.drm == null);
    }

    @Test
    public void nativePlayReadyPolicyChoosesTheLicenceUrlAndWhereHeadersGo() {
        String manifest = "https://cdn.test/live/manifest.mpd";
        String configured = "https://lic.test/pr";
        // With the first flag false the mode is CONFIGURED and the configured URL wins over any
        // LA_URL.
        NativePlayReadyPolicy.Decision decision = NativePlayReadyPolicy.decide(
                false, true, configured, "https://other.test/la", NativePlayReadyPolicy.Source.DEFAULT_URL, manifest);
        assertEquals(NativePlayReadyPolicy.Mode.CONFIGURED, decision.mode);
        assertEquals(configured, decision.licenseUrl);

        // An init-data LA_URL on another origin than the configured URL is used, but the
        // configured headers stay behind.
        decision = NativePlayReadyPolicy.decide(true, true, configured, "https://other.test/la",
                NativePlayReadyPolicy.Source.INIT_DATA_LA_URL, manifest);
        assertEquals("https://other.test/la", decision.licenseUrl);
        assertFalse(decision.forwardConfiguredHeaders);

        // A relative LA_URL from the manifest is resolved against the manifest's final URL.
        decision = NativePlayReadyPolicy.decide(true, true, "", "/drm/pr",
                NativePlayReadyPolicy.Source.MANIFEST_LA_URL, manifest);
        assertEquals(NativePlayReadyPolicy.Mode.NATIVE, decision.mode);
        assertEquals("https://cdn.test/drm/pr", decision.licenseUrl);
        assertTrue(decision.resolvedRelative && decision.sameOriginMpd);
        assertEquals("absolute_path", decision.candidate.relativeKind);

        // The library's stand-in LA_URL is no target: the configured URL takes over.
        decision = NativePlayReadyPolicy.decide(true, true, configured, "https://x",
                NativePlayReadyPolicy.Source.INIT_DATA_LA_URL, "");
        // The source switches to CONFIGURED_URL, and the headers are forwarded because the target
        // is the configured URL itself.
        assertEquals(NativePlayReadyPolicy.Source.CONFIGURED_URL, decision.source);
        assertTrue(decision.candidate.placeholder && decision.forwardConfiguredHeaders);

        // With no URL from anywhere the mode is MISSING and the candidate is marked absent.
        decision = NativePlayReadyPolicy.decide(true, true, null, null,
                NativePlayReadyPolicy.Source.DEFAULT_URL, null);
        assertEquals(NativePlayReadyPolicy.Mode.MISSING, decision.mode);
        assertFalse(decision.candidate.present);

        // The origin tracker keeps only absolute https URLs with a host, no user info, a valid port.
        ManifestOriginTracker origins = new ManifestOriginTracker();
        // After the valid first URL come http, user info, port 0, a relative path, a space and an
        // empty string. None of these replaces it, so get still returns the first.
        for (String url : new String[] {manifest, "http://cdn.test/a.mpd", "https://u:p@cdn.test/a.mpd",
                "https://cdn.test:0/a.mpd", "/a.mpd", "https://cdn.test/a b.mpd", ""}) {
            origins.record(url);
        }
        assertEquals(manifest, origins.get());
    }

    @Test
    public void playReadyDiagnosticsReportStructureButNoContent() {
        byte[] header = ("<WRMHEADER><DATA><LA_URL>https://lic.test/pr</LA_URL></DATA></WRMHEADER>")
                .getBytes(StandardCharsets.UTF_16LE);
        // Seven bytes of padding put the UTF-16LE text at an odd offset, so the search must not
        // assume two-byte alignment. An empty LA_URL and null both give false.
        byte[] oddOffset = new byte[header.length + 7];
        System.arraycopy(header, 0, oddOffset, 7, header.length);
        assertTrue(PlayReadyInitDataDiagnostics.containsLaUrl(oddOffset));
        assertFalse(PlayReadyInitDataDiagnostics.containsLaUrl(
                "<WRMHEADER><LA_URL></LA_URL></WRMHEADER>".getBytes(StandardCharsets.UTF_16LE)));
        assertFalse(PlayReadyInitDataDiagnostics.containsLaUrl(null));

        byte[] challenge = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><AcquireLicense><challenge>"
                + "<CustomData>secret-token</CustomData><CustomData>x</CustomData></challenge>"
                + "</AcquireLicense></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>();
        for (String line : DrmRequestDiagnostics.classify(challenge)) lines.add(line);
        // One class line with the byte count, then one line per distinct element path with
        // namespace prefixes dropped. The two CustomData elements give a single line, and no
        // element text such as the token appears.
        assertEquals(Arrays.asList(
                "drm_request class=xml bytes=" + challenge.length,
                "drm_request_xml path=$/Envelope",
                "drm_request_xml path=$/Envelope/Body",
                "drm_request_xml path=$/Envelope/Body/AcquireLicense",
                "drm_request_xml path=$/Envelope/Body/AcquireLicense/challenge",
                "drm_request_xml path=$/Envelope/Body/AcquireLicense/challenge/CustomData"), lines);
        // Bytes that do not parse as XML are classed as opaque, with only their length reported.
        assertEquals("drm_request class=opaque bytes=15",
                DrmRequestDiagnostics.classify(CHALLENGE).iterator().next());
    }
}
