/*
 * Serves Media3's DRM callback. Clear key requests are answered locally from a supplied key map.
 * Widevine and PlayReady key requests, and provisioning requests, are sent as HTTP POSTs through
 * post. For key requests, executeKeyRequest asks NativePlayReadyPolicy whether to send the raw
 * challenge to a URL the policy resolves or to the configured URL, optionally wraps the challenge
 * in a JSON request template, and optionally pulls a base64 license out of a JSON reply by key.
 * Every failure surfaces as a MediaDrmCallbackException whose cause carries only a short code such
 * as E_LICENSE, while diagnostic lines fan out to an optional sink, Logcat and an optional log
 * file whose session state is shared under this object's lock.
 */
package org.peldalin.player;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;

final class DrmHttpCallback implements MediaDrmCallback {
    private static final String TAG = "m3uStreamPlayer";
    /**
     * Once the log file reaches this size, later lines in the same session are dropped.
     */
    private static final int MAX_DIAGNOSTIC_BYTES = 64 * 1024;
    /**
     * Cap of 8 MiB on license replies, checked against the declared length before reading and
     * against the actual byte count after reading.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    /**
     * Limits for the logged structure of a reply: nesting depth and total number of lines. For
     * XML, exceeding the depth discards the whole dump.
     */
    private static final int MAX_STRUCTURE_DEPTH = 6;
    private static final int MAX_STRUCTURE_ENTRIES = 96;
    /**
     * Bodies larger than 1 MiB are not scanned or decoded as base64 for diagnostics.
     */
    private static final int MAX_BASE64_DIAGNOSTIC_BYTES = 1024 * 1024;
    /**
     * Sentinel returned by findJsonValue when no key matches, so a present key whose value is
     * JSONObject.NULL stays distinguishable from a missing key.
     */
    private static final Object JSON_NOT_FOUND = new Object();

    /**
     * Redirects are not followed, so a 3xx reply from a license or provisioning server counts as
     * unsuccessful and post fails with E_LICENSE.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build();
    private final String licenseUrl;
    private final List<PlaybackConfig.Header> headers;
    /**
     * Key id to key bytes; only read for clear key requests and always empty for remote instances.
     */
    private final Map<String, byte[]> clearKeys;
    /**
     * When non-empty, the literal b{SSM} in this text is replaced by the base64 challenge and the
     * result is sent as JSON.
     */
    private final String requestTemplate;
    /**
     * When non-empty, its first two characters are dropped and the remainder is the JSON key whose
     * string value is decoded as the license.
     */
    private final String responseTemplate;
    /**
     * Null disables the private log file and the reply structure dump.
     */
    private final File diagnosticLog;
    private final boolean nativePlayReady;
    private final ManifestOriginTracker manifestOrigin;
    private final PlayReadyRequestMetadata requestMetadata;
    private final DiagnosticSink diagnosticSink;
    /**
     * False until this instance first writes to the log file; read and set only under the object
     * lock by writePrivateLog and diagnose.
     */
    private boolean diagnosticSessionStarted;

    /**
     * Receives diagnostic lines after PlaybackDiagnosticFormatter.redact; unlike the log file it
     * also receives checkpoint lines.
     */
    interface DiagnosticSink {
        void append(String value);
    }

    private DrmHttpCallback(
        String licenseUrl,
        List<PlaybackConfig.Header> headers,
        Map<String, byte[]> clearKeys,
        String requestTemplate,
        String responseTemplate,
        File diagnosticLog,
        boolean nativePlayReady,
        ManifestOriginTracker manifestOrigin,
        PlayReadyRequestMetadata requestMetadata,
        DiagnosticSink diagnosticSink
    ) {
        this.licenseUrl = licenseUrl;
        this.headers = headers;
        this.clearKeys = clearKeys;
        this.requestTemplate = requestTemplate;
        this.responseTemplate = responseTemplate;
        this.diagnosticLog = diagnosticLog;
        this.nativePlayReady = nativePlayReady;
        this.manifestOrigin = manifestOrigin;
        this.requestMetadata = requestMetadata;
        this.diagnosticSink = diagnosticSink;
    }

    static DrmHttpCallback remote(
        String licenseUrl,
        List<PlaybackConfig.Header> headers,
        String requestTemplate,
        String responseTemplate,
        File diagnosticLog,
        boolean nativePlayReady,
        ManifestOriginTracker manifestOrigin,
        PlayReadyRequestMetadata requestMetadata
    ) {
        // Same as the other remote factory, with no diagnostic sink.
        return remote(
            licenseUrl, headers, requestTemplate, responseTemplate, diagnosticLog,
            nativePlayReady, manifestOrigin, requestMetadata, null);
    }

    static DrmHttpCallback remote(
        String licenseUrl,
        List<PlaybackConfig.Header> headers,
        String requestTemplate,
        String responseTemplate,
        File diagnosticLog,
        boolean nativePlayReady,
        ManifestOriginTracker manifestOrigin,
        PlayReadyRequestMetadata requestMetadata,
        DiagnosticSink diagnosticSink
    ) {
        return new DrmHttpCallback(licenseUrl, headers, Collections.emptyMap(), requestTemplate,
            responseTemplate, diagnosticLog, nativePlayReady, manifestOrigin, requestMetadata,
            diagnosticSink);
    }

    /**
     * Local clear key callback with empty URL and templates and no log, tracker, metadata or sink;
     * only the clear key branch of executeKeyRequest reads the key map.
     */
    static DrmHttpCallback clearKey(Map<String, byte[]> keys) {
        return new DrmHttpCallback("", Collections.emptyList(), keys, "", "", null, false,
            null, null, null);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws
        MediaDrmCallbackException {
        // Clear key has nothing to provision, so such a request is refused with E_DRM_PROVISION.
        if (C.CLEARKEY_UUID.equals(uuid)) throw callbackError("E_DRM_PROVISION");
        // The provisioning payload is read as UTF-8 text and appended to the default URL as a
        // signedRequest query parameter; the POST itself carries an empty body because null is
        // passed.
        return post(request.getDefaultUrl() + "&signedRequest=" +
            new String(request.getData(), StandardCharsets.UTF_8), null,
            "application/octet-stream", Collections.emptyList());
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws
        MediaDrmCallbackException {
        // The request body is JSON whose kids array lists the requested key ids, and ClearKeyUtil
        // builds the JWK reply from the stored keys. Any parse or build failure, for example a
        // body without kids, becomes E_LICENSE.
        if (C.CLEARKEY_UUID.equals(uuid)) {
            try {
                JSONArray ids = new JSONObject(new String(request.getData(), StandardCharsets.UTF_8)).getJSONArray("kids");
                List<String> requestedIds = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) requestedIds.add(ids.getString(i));
                return ClearKeyUtil.buildJwkResponse(clearKeys, requestedIds);
            } catch (Throwable throwable) {
                throw callbackError("E_LICENSE");
            }
        }
        // Only Widevine and PlayReady go to a license server; any other scheme is refused.
        if (!C.WIDEVINE_UUID.equals(uuid) && !C.PLAYREADY_UUID.equals(uuid))
            throw callbackError("E_DRM_UNSUPPORTED");
        try {
            byte[] body = request.getData();
            // Decided for every remote key request from the native PlayReady flag, the configured
            // URL, the URL carried by the key request, where that URL came from (DEFAULT_URL when
            // no metadata is set) and the current manifest origin (empty without a tracker).
            NativePlayReadyPolicy.Decision nativeDecision =
                NativePlayReadyPolicy.decide(
                    nativePlayReady, C.PLAYREADY_UUID.equals(uuid), licenseUrl,
                    request.getLicenseServerUrl(),
                    requestMetadata == null ? NativePlayReadyPolicy.Source.DEFAULT_URL
                        : requestMetadata.source(),
                    manifestOrigin == null ? "" : manifestOrigin.get());
            // For native PlayReady, the URL classification and decision are logged before any
            // request, and a MISSING decision fails here without contacting a server.
            if (nativePlayReady && C.PLAYREADY_UUID.equals(uuid)) {
                NativePlayReadyPolicy.UrlCategory category = nativeDecision.candidate;
                diagnosePrivate("drm_native_request present=" + category.present +
                    " parse_success=" + category.parseSuccess +
                    " absolute=" + category.absolute +
                    " scheme_category=" + category.schemeCategory +
                    " host_present=" + category.hostPresent +
                    " userinfo_present=" + category.userInfoPresent +
                    " port_valid=" + category.portValid +
                    " relative_kind=" + category.relativeKind +
                    " placeholder=" + category.placeholder +
                    " request_type=" + safeRequestType(request.getRequestType()) +
                    " selection=" + nativeDecision.mode.name().toLowerCase(Locale.ROOT) +
                    " source=" + nativeDecision.source.name().toLowerCase(Locale.ROOT) +
                    " resolved_relative=" + nativeDecision.resolvedRelative +
                    " same_origin_mpd=" + nativeDecision.sameOriginMpd +
                    " same_origin_provider=" + nativeDecision.sameOriginProvider);
                if (nativeDecision.mode == NativePlayReadyPolicy.Mode.MISSING) {
                    diagnoseDebug("E_LICENSE stage=license_url result=missing");
                    throw callbackError("E_LICENSE");
                }
            }
            // Challenge classification lines are produced only when a log file is configured,
            // though diagnosePrivate also forwards them to the sink.
            if (C.PLAYREADY_UUID.equals(uuid) && diagnosticLog != null) {
                for (String entry : DrmRequestDiagnostics.classify(body)) diagnosePrivate(entry);
            }
            // PlayReady challenges default to UTF-8 XML; Widevine challenges are binary.
            String requestContentType = C.PLAYREADY_UUID.equals(uuid)
                ? "text/xml; charset=utf-8" : "application/octet-stream";
            boolean nativeRequest = nativeDecision.mode == NativePlayReadyPolicy.Mode.NATIVE;
            // A NATIVE decision sends the raw challenge to the URL the policy chose, forwarding
            // configured headers only when the policy allows, and then without Content-Type and
            // SOAPAction. Otherwise the configured URL and headers are used unchanged.
            String targetUrl = nativeRequest ? nativeDecision.licenseUrl : licenseUrl;
            List<PlaybackConfig.Header> requestHeaders = nativeRequest
                ? (nativeDecision.forwardConfiguredHeaders
                    ? nativeHeaders(headers) : Collections.emptyList())
                : headers;
            // Native requests use plain text/xml and ignore the request template. Otherwise a
            // non-empty template wraps the challenge: with template {"c":"b{SSM}"} the base64
            // challenge replaces b{SSM} and the type becomes application/json, unless a configured
            // Content-Type header overrides it in post.
            if (nativeRequest) requestContentType = "text/xml";
            else if (!requestTemplate.isEmpty()) {
                String encoded = Base64.encodeToString(body, Base64.NO_WRAP);
                body = requestTemplate.replace("b{SSM}", encoded)
                    .getBytes(StandardCharsets.UTF_8);
                requestContentType = "application/json";
            }
            // A PlayReady body that is still a raw challenge gets the AcquireLicense SOAPAction
            // unless one is already configured. The value is quoted for configured-URL requests
            // and bare for native ones. The list is copied before adding, so the headers field is
            // never changed.
            if (C.PLAYREADY_UUID.equals(uuid) && (nativeRequest || requestTemplate.isEmpty()) &&
                !hasHeader(requestHeaders, "SOAPAction")) {
                requestHeaders = new ArrayList<>(requestHeaders);
                requestHeaders.add(new PlaybackConfig.Header("SOAPAction",
                    (nativeRequest ? "" : "\"") +
                    "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense" +
                    (nativeRequest ? "" : "\"")));
            }
            byte[] response = post(
                targetUrl, body, requestContentType, requestHeaders);
            // Without a response template, the server reply is returned as the license unchanged.
            if (nativeRequest || responseTemplate.isEmpty()) return response;
            Object node;
            try {
                node = new JSONTokener(
                    new String(response, StandardCharsets.UTF_8)).nextValue();
            } catch (JSONException exception) {
                diagnoseDebug("E_LICENSE stage=response_parse format=json");
                throw callbackError("E_LICENSE");
            }
            Object value;
            try {
                // Searches the whole JSON tree for the template key; findJsonValue describes the
                // search order.
                value = findJsonValue(node, responseTemplate.substring(2));
            } catch (JSONException exception) {
                diagnoseDebug("E_LICENSE stage=response_parse format=json");
                throw callbackError("E_LICENSE");
            }
            // A missing key, a non-string value and invalid base64 each log their own stage before
            // failing with E_LICENSE.
            if (value == JSON_NOT_FOUND) {
                diagnoseDebug("E_LICENSE stage=response_selector result=missing");
                throw callbackError("E_LICENSE");
            }
            if (!(value instanceof String)) {
                diagnoseDebug("E_LICENSE stage=response_selector result=wrong_type " +
                    SafeDrmDiagnostics.scalar("", value));
                throw callbackError("E_LICENSE");
            }
            try {
                response = Base64.decode((String) value, Base64.DEFAULT);
            } catch (IllegalArgumentException exception) {
                diagnoseDebug("E_LICENSE stage=response_decode format=base64");
                throw callbackError("E_LICENSE");
            }
            diagnose("DRM license decoded bytes=" + response.length);
            return response;
        } catch (MediaDrmCallbackException exception) {
            throw exception;
        } catch (Throwable throwable) {
            diagnose("E_LICENSE stage=template type=" + throwable.getClass().getSimpleName());
            throw callbackError("E_LICENSE");
        }
    }

    /**
     * Keeps configured headers except Content-Type and SOAPAction, compared case-insensitively,
     * because native requests set these themselves.
     */
    private static List<PlaybackConfig.Header> nativeHeaders(
        List<PlaybackConfig.Header> configured) {
        List<PlaybackConfig.Header> forwarded = new ArrayList<>();
        for (PlaybackConfig.Header header : configured) {
            if (!"Content-Type".equalsIgnoreCase(header.name) &&
                !"SOAPAction".equalsIgnoreCase(header.name)) forwarded.add(header);
        }
        return forwarded;
    }

    /**
     * Depth-first search for the first match: a direct member of an object wins over nested ones,
     * then members are searched in the object's iteration order and arrays in index order. Scalars
     * yield JSON_NOT_FOUND. Example: for {"a":{"k":"x"},"k":"y"} with key k, the result is y.
     */
    private static Object findJsonValue(Object node, String key) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has(key)) return object.get(key);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                Object found = findJsonValue(object.get(keys.next()), key);
                if (found != JSON_NOT_FOUND) return found;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                Object found = findJsonValue(array.get(i), key);
                if (found != JSON_NOT_FOUND) return found;
            }
        }
        return JSON_NOT_FOUND;
    }

    /**
     * Sends a POST and returns the body of a 2xx reply of at most MAX_RESPONSE_BYTES. Checkpoint
     * lines mark the start and the ok or error end, and reach the sink only.
     */
    private byte[] post(String url, byte[] body, String contentType, List<PlaybackConfig.Header> extraHeaders) throws
        MediaDrmCallbackException {
        diagnoseCheckpoint(
            "event=start status=started provenance=fresh");
        try  {
            // A configured Content-Type header overrides the argument, and with several the last
            // one wins. It is set once with header, so it is not duplicated when the remaining
            // headers are added.
            String effectiveContentType = contentType;
            for (PlaybackConfig.Header extraHeader : extraHeaders) {
                if ("Content-Type".equalsIgnoreCase(extraHeader.name)) effectiveContentType = extraHeader.value;
            }
            // A null body is sent as an empty POST body typed with the chosen content type.
            Request.Builder builder = new Request.Builder().url(url)
                .post(RequestBody.create(
                    MediaType.parse(effectiveContentType), body == null ? new byte[0] : body));
            builder.header("Content-Type", effectiveContentType);
            for (PlaybackConfig.Header extraHeader : extraHeaders) {
                if (!"Content-Type".equalsIgnoreCase(extraHeader.name))
                    builder.addHeader(extraHeader.name, extraHeader.value);
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                ResponseBody responseBody = response.body();
                // contentLength is -1 when unknown, which passes this check; the byte count is
                // checked again after reading.
                long length = responseBody == null ? 0 : responseBody.contentLength();
                // Non-2xx statuses (redirects included), a missing body or a declared oversized
                // body fail before anything is read.
                if (!response.isSuccessful() || responseBody == null || length >
                    MAX_RESPONSE_BYTES) {
                    diagnose("E_LICENSE stage=http status=" + response.code());
                    throw callbackError("E_LICENSE");
                }
                byte[] bytes = responseBody.bytes();
                if (bytes.length > MAX_RESPONSE_BYTES) throw callbackError("E_LICENSE");
                diagnose("DRM response status=" + response.code() + " bytes=" + bytes.length);
                MediaType mediaType = responseBody.contentType();
                diagnoseCheckpoint(
                    "event=end status=ok provenance=fresh http_status=" + response.code() +
                        " content_type=" + (mediaType == null
                        ? "not_available" : mediaType.type() + "/" + mediaType.subtype()));
                // Only logs structure; the returned bytes are not altered.
                diagnoseResponseStructure(response, bytes);
                return bytes;
            }
        }
        catch (MediaDrmCallbackException exception) {
            // Errors raised above pass through after an error checkpoint. Transport failures such
            // as IOException are logged by class name and turned into E_LICENSE.
            diagnoseCheckpoint(
                "event=end status=error provenance=fresh exception_type=" +
                    exception.getClass().getSimpleName());
            throw exception;
        } catch (Throwable throwable) {
            diagnose("E_LICENSE stage=transport type=" + throwable.getClass().getSimpleName());
            diagnoseCheckpoint(
                "event=end status=error provenance=fresh exception_type=" +
                    throwable.getClass().getSimpleName());
            throw callbackError("E_LICENSE");
        }
    }

    /**
     * Classifies the reply for the log in the order JSON, XML, then base64 or opaque, logging only
     * sanitized names, types, sizes and counts. Skipped entirely without a log file, even when a
     * sink exists.
     */
    private void diagnoseResponseStructure(Response response, byte[] body) {
        if (diagnosticLog == null) return;
        MediaType mediaType = response.body() == null ? null : response.body().contentType();
        String type = "none";
        String charset = "none";
        if (mediaType != null) {
            type = SafeDrmDiagnostics.name(mediaType.type()) + "/" +
                SafeDrmDiagnostics.name(mediaType.subtype());
            Charset parsed = mediaType.charset();
            if (parsed != null) charset = SafeDrmDiagnostics.name(parsed.name());
        }
        diagnoseDebug("drm_response status=" + response.code() + " content_type=" + type +
            " charset=" + charset + " bytes=" + body.length);
        List<String> jsonEntries = jsonStructure(body);
        if (jsonEntries != null) {
            diagnoseDebug(
                "drm_response_class=json entries=" + jsonEntries.size());
            for (String entry : jsonEntries) diagnoseDebug(entry);
            // Status fields are looked up only for replies that parsed as JSON.
            diagnoseAuthorizedStatuses(body);
            return;
        }
        List<String> xmlEntries = xmlStructure(body);
        if (xmlEntries != null) {
            diagnoseDebug(
                "drm_response_class=xml entries=" + xmlEntries.size());
            for (String entry : xmlEntries) diagnoseDebug(entry);
            return;
        }
        diagnoseBase64OrOpaque(body);
    }

    /**
     * Reads three status strings from a ServiceResponse object when present. Non-object roots,
     * missing objects and non-string values are skipped, and any error is swallowed, so
     * diagnostics cannot change the license result.
     */
    private void diagnoseAuthorizedStatuses(byte[] body) {
        try {
            Object node = new JSONTokener(
                new String(body, StandardCharsets.UTF_8)).nextValue();
            if (!(node instanceof JSONObject)) return;
            JSONObject service = ((JSONObject) node).optJSONObject("ServiceResponse");
            if (service == null) return;
            diagnoseAuthorizedStatus("ServiceResponse.Status", service.opt("Status"));
            JSONObject errors = service.optJSONObject("ErrorData");
            if (errors == null) return;
            diagnoseAuthorizedStatus(
                "ErrorData.FunctionnalStatus", errors.opt("FunctionnalStatus"));
            diagnoseAuthorizedStatus(
                "ErrorData.TechnicalStatus", errors.opt("TechnicalStatus"));
        } catch (Throwable ignored) {}
    }

    private void diagnoseAuthorizedStatus(String path, Object value) {
        if (!(value instanceof String)) return;
        diagnosePrivate(
            "drm_authorized_status path=" + path +
                " value=" + SafeDrmDiagnostics.authorizedStatus((String) value));
    }

    /**
     * Returns structure lines for a JSON object or array root, or null otherwise, so the caller
     * can try XML next.
     */
    private static List<String> jsonStructure(byte[] body) {
        try {
            Object root = new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
            // The tokener is lenient and reads leading XML or base64 text as a string value.
            if (!(root instanceof JSONObject) && !(root instanceof JSONArray)) return null;
            List<String> entries = new ArrayList<>();
            appendJsonStructure(root, "$", "", 0, entries);
            return entries;
        } catch (Throwable exception) {
            return null;
        }
    }

    /**
     * Appends one line per visited value until MAX_STRUCTURE_ENTRIES is reached. Objects and
     * arrays at MAX_STRUCTURE_DEPTH get their own line but no children. Keys are visited in sorted
     * order so output is stable; the raw name is used for lookup while the path shows the
     * sanitized one. Array elements inherit the parent key for scalar formatting. Example:
     * {"b":[1],"a":true} yields $, $.a, $.b, $.b[0].
     */
    private static void appendJsonStructure(Object value, String path, String key, int depth,
        List<String> entries) throws JSONException {
        if (entries.size() >= MAX_STRUCTURE_ENTRIES) return;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            entries.add("drm_response_json path=" + path + " type=object fields=" + object.length());
            if (depth >= MAX_STRUCTURE_DEPTH) return;
            TreeSet<String> names = new TreeSet<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) names.add(keys.next());
            for (String name : names) {
                if (entries.size() >= MAX_STRUCTURE_ENTRIES) return;
                String safeName = SafeDrmDiagnostics.name(name);
                appendJsonStructure(object.get(name), path + "." + safeName, name, depth + 1, entries);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            entries.add("drm_response_json path=" + path + " type=array length=" +
                array.length());
            if (depth >= MAX_STRUCTURE_DEPTH) return;
            for (int i = 0; i < array.length() && entries.size() < MAX_STRUCTURE_ENTRIES; i++) {
                appendJsonStructure(array.get(i), path + "[" + i + "]", key, depth + 1, entries);
            }
        } else {
            // JSON null is passed on as Java null.
            entries.add("drm_response_json path=" + path + " " +
                SafeDrmDiagnostics.scalar(key, value == JSONObject.NULL ? null : value));
        }
    }

    /**
     * Walks the XML with a pull parser, logging each start tag's sanitized path and sorted
     * attribute names, never values. Returns null when parsing fails, when there is no element, or
     * when nesting exceeds MAX_STRUCTURE_DEPTH, so the body then falls through to the base64
     * check.
     */
    private static List<String> xmlStructure(byte[] body) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // DOCTYPE declarations are not processed.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            parser.setInput(new ByteArrayInputStream(body), null);
            int event = parser.getEventType();
            List<String> path = new ArrayList<>();
            List<String> entries = new ArrayList<>();
            boolean hasStart = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    hasStart = true;
                    path.add(SafeDrmDiagnostics.name(parser.getName()));
                    if (entries.size() < MAX_STRUCTURE_ENTRIES) {
                        List<String> attributes = new ArrayList<>();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attributes.add(SafeDrmDiagnostics.name(parser.getAttributeName(i)));
                        }
                        Collections.sort(attributes);
                        String nodePath = "$/" + join(path, "/");
                        entries.add("drm_response_xml path=" + nodePath +
                            " attributes=" + join(attributes, ","));
                    }
                    // Depth is checked after the push, so a seventh nested element aborts the
                    // whole dump.
                    if (path.size() > MAX_STRUCTURE_DEPTH) return null;
                } else if (event == XmlPullParser.END_TAG) {
                    if (!path.isEmpty()) path.remove(path.size() - 1);
                }
                event = parser.next();
            }
            return hasStart ? entries : null;
        } catch (Throwable exception) {
            return null;
        }
    }

    /**
     * Logs whether the body looks like base64 text and how many bytes it decodes to. A body that
     * is empty, over 1 MiB, contains a character outside the base64 alphabet and whitespace, or
     * fails to decode is reported as opaque.
     */
    private void diagnoseBase64OrOpaque(byte[] body) {
        if (body.length == 0 || body.length > MAX_BASE64_DIAGNOSTIC_BYTES) {
            diagnoseDebug(
                "drm_response_class=opaque base64=false");
            return;
        }
        for (byte value : body) {
            int character = value & 0xff;
            boolean base64 = (character >= 'A' && character <= 'Z') ||
                (character >= 'a' && character <= 'z') || (character >= '0' && character <= '9') ||
                character == '+' || character == '/' || character == '=' ||
                character == '\r' || character == '\n' || character == ' ' || character == '\t';
            if (!base64) {
                diagnoseDebug(
                    "drm_response_class=opaque base64=false");
                return;
            }
        }
        byte[] decoded = null;
        try {
            decoded = Base64.decode(body, Base64.DEFAULT);
            diagnoseDebug("drm_response_class=base64 base64=true decoded_bytes=" +
                decoded.length);
        } catch (IllegalArgumentException ignored) {
            diagnoseDebug("drm_response_class=opaque base64=false");
        } finally {
            // The decoded bytes are only counted, and the buffer is zeroed afterwards.
            if (decoded != null) Arrays.fill(decoded, (byte) 0);
        }
    }

    /**
     * The separator is added only after non-empty output, so an empty list yields an empty string
     * and leading empty values add no separator.
     */
    private static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Header names are compared case-insensitively.
     */
    private static boolean hasHeader(List<PlaybackConfig.Header> items, String name) {
        for (PlaybackConfig.Header item : items) {
            if (name.equalsIgnoreCase(item.name)) return true;
        }
        return false;
    }

    /**
     * Debug lines go to the sink and the log file but not to Logcat.
     */
    private void diagnoseDebug(String message) {
        if (diagnosticSink != null) diagnosticSink.append(PlaybackDiagnosticFormatter.redact(message));
        if (diagnosticLog != null) writePrivateLog(message);
    }

    /**
     * Checkpoint lines reach only the sink, never the log file or Logcat.
     */
    private void diagnoseCheckpoint(String message) {
        if (diagnosticSink != null) diagnosticSink.append(PlaybackDiagnosticFormatter.redact(message));
    }

    /**
     * Same destinations as diagnoseDebug; used for request-side details.
     */
    private void diagnosePrivate(String message) {
        if (diagnosticSink != null) diagnosticSink.append(PlaybackDiagnosticFormatter.redact(message));
        if (diagnosticLog == null) return;
        writePrivateLog(message);
    }

    /**
     * Creates the parent directory if needed and gives up silently when it cannot. Each line is
     * prefixed with the current time in milliseconds.
     */
    private void writePrivateLog(String message) {
        synchronized (this) {
            try {
                File parent = diagnosticLog.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
                // The first write of a session truncates the log; later writes append.
                boolean append = diagnosticSessionStarted;
                // Once the file holds 64 KiB, further lines of this session are dropped.
                if (append && diagnosticLog.length() >= MAX_DIAGNOSTIC_BYTES)
                    return;
                diagnosticSessionStarted = true;
                try (FileOutputStream output = new FileOutputStream(
                    diagnosticLog, append)) {
                    output.write((System.currentTimeMillis() + " " + message + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {}
        }
    }

    /**
     * Like writePrivateLog, but also writes every line to Logcat under TAG and reports directory
     * or write failures there.
     */
    private void diagnose(String message) {
        Log.w(TAG, message);
        if (diagnosticSink != null) diagnosticSink.append(PlaybackDiagnosticFormatter.redact(message));
        if (diagnosticLog == null) return;
        synchronized (this) {
            try {
                File parent = diagnosticLog.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    Log.w(TAG, "E_DRM_LOG stage=mkdir");
                    return;
                }
                boolean append = diagnosticSessionStarted;
                if (append && diagnosticLog.length() >= MAX_DIAGNOSTIC_BYTES) return;
                diagnosticSessionStarted = true;
                try (FileOutputStream output = new FileOutputStream(diagnosticLog,
                    append)) {
                    output.write((System.currentTimeMillis() + " " + message + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException exception) {
                Log.w(TAG, "E_DRM_LOG stage=write type=" +
                    exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Builds the exception Media3 expects, with an empty URI, no headers and zero bytes loaded;
     * the cause is an IOException whose message is only the short code.
     */
    private static MediaDrmCallbackException callbackError(String message) {
        DataSpec dataSpec = new DataSpec.Builder().setUri(Uri.EMPTY).build();
        return new MediaDrmCallbackException(dataSpec, Uri.EMPTY, Collections.emptyMap(), 0,
            new IOException(message));
    }

    /**
     * Passes request types 0 through 3 and maps anything else to -1; for example, 7 becomes -1.
     */
    private static int safeRequestType(int requestType) {
        return requestType < 0 || requestType > 3 ? -1 : requestType;
    }
}
