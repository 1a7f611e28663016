/*
 * Forwards every ExoMediaDrm call unchanged to a framework MediaDrm and adds diagnostic logging
 * alongside. When it is built, it logs the device's security level and HDCP properties. Key status
 * changes are logged as their integer codes before they reach the caller's listener. For PlayReady
 * key requests it inspects the scheme data, records into the shared PlayReadyRequestMetadata
 * whether the init data carries a license URL, and logs a one-line summary. Listeners registered
 * through it are rewrapped so callbacks name this wrapper, not the delegate, as their source.
 */
package org.peldalin.player;

import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class DiagnosticExoMediaDrm implements ExoMediaDrm {
    private static final String TAG = "m3uStreamPlayer";
    /**
     * Framework instance that does all DRM work; each override passes its arguments straight to
     * it.
     */
    private final ExoMediaDrm delegate;
    /**
     * Shared sink that each PlayReady key request tells whether any scheme data's init data holds
     * a license URL.
     */
    private final PlayReadyRequestMetadata requestMetadata;
    /**
     * Scheme this instance was created for; only the PlayReady UUID enables the key-request
     * diagnostics.
     */
    private final UUID uuid;

    /**
     * Returns the diagnostic wrapper when the framework supports the scheme; if newInstance throws
     * UnsupportedDrmException, it returns the default provider's instance directly, which logs
     * nothing extra.
     */
    static ExoMediaDrm acquire(UUID scheme, PlayReadyRequestMetadata requestMetadata) {
        try {
            return new DiagnosticExoMediaDrm(scheme, FrameworkMediaDrm.newInstance(scheme), requestMetadata);
        } catch (UnsupportedDrmException e) {
            return FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(scheme);
        }
    }

    private DiagnosticExoMediaDrm(
            UUID uuid,
            ExoMediaDrm delegate,
            PlayReadyRequestMetadata requestMetadata
    ) {
        this.uuid = uuid;
        this.delegate = delegate;
        this.requestMetadata = requestMetadata;
        // Runs once per instance; each value comes through property(), so a property the device
        // lacks is logged as null instead of aborting construction.
        Log.i(TAG, DrmOutputDiagnostics.formatProperties(
                property("securityLevel"),
                property("hdcpLevel"),
                property("maxHdcpLevel")
        ));
    }

    /**
     * Turns any Throwable from the delegate into null, so reading a diagnostic property can never
     * make the caller fail.
     */
    private String property(String name) {
        try {
            return delegate.getPropertyString(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void setOnEventListener(@Nullable OnEventListener listener) {
        // The delegate reports itself as the event source; the lambda substitutes this wrapper so
        // listeners see the object the player holds. A null listener passes through as null to
        // clear the registration.
        delegate.setOnEventListener(listener == null ? null : (mediaDrm, sessionId, event, extra, data) ->
                listener.onEvent(this, sessionId, event, extra, data));
    }

    @Override
    public void setOnKeyStatusChangeListener(@Nullable OnKeyStatusChangeListener listener) {
        delegate.setOnKeyStatusChangeListener(listener == null ? null : (
                mediaDrm,
                sessionId,
                keyStatusList,
                hasNewUsableKey
        ) -> {
            // Only the integer status codes are copied for the log line; the original list goes to
            // the listener unchanged.
            List<Integer> states = new ArrayList<>();
            for (KeyStatus keyStatus : keyStatusList) {
                states.add(keyStatus.getStatusCode());
            }
            Log.i(TAG,
                    DrmOutputDiagnostics.formatKeyStatus(states, hasNewUsableKey));
            // Logging happens before forwarding, so the diagnostic line is written even if the
            // listener throws.
            listener.onKeyStatusChange(this, sessionId, keyStatusList, hasNewUsableKey);
        });
    }

    @Override
    public void setOnExpirationUpdateListener(@Nullable OnExpirationUpdateListener listener) {
        // Same source substitution as the event listener, and null again clears the registration.
        delegate.setOnExpirationUpdateListener(listener == null ? null : (mediaDrm, sessionId, expirationTimeMs) ->
                listener.onExpirationUpdate(this, sessionId, expirationTimeMs));
    }

    /**
     * Session, license, provisioning and crypto calls below forward unchanged with no logging.
     */
    @Override
    public byte[] openSession() throws MediaDrmException {
        return delegate.openSession();
    }

    @Override
    public void closeSession(byte[] sessionId) {
        delegate.closeSession(sessionId);
    }

    @Override
    public void setPlayerIdForSession(byte[] sessionId, PlayerId playerId) {
        delegate.setPlayerIdForSession(sessionId, playerId);
    }

    @Override
    public KeyRequest getKeyRequest(
            byte[] sessionId,
            @Nullable List<DrmInitData.SchemeData> schemeDatas,
            int initDataType,
            @Nullable HashMap<String, String> optionalParameters
    ) throws NotProvisionedException {
        // The delegate builds the request first; the diagnostics below only read it, and the same
        // object is returned.
        KeyRequest request = delegate.getKeyRequest(
                sessionId,
                schemeDatas,
                initDataType,
                optionalParameters
        );
        // Any other scheme skips the diagnostics entirely.
        if (C.PLAYREADY_UUID.equals(uuid)) {
            boolean schemeDataUrlPresent = false;
            boolean initDataLaPresent = false;
            boolean urlMatchesSchemeData = false;
            if (schemeDatas != null) {
                for (DrmInitData.SchemeData schemeData : schemeDatas) {
                    // A null or empty licenseServerUrl counts as absent.
                    boolean hasUrl = schemeData.licenseServerUrl != null
                            && !schemeData.licenseServerUrl.isEmpty();
                    // Each flag is OR-accumulated, so it is true if any entry qualifies; with null
                    // schemeDatas all three stay false.
                    schemeDataUrlPresent |= hasUrl;
                    initDataLaPresent |= PlayReadyInitDataDiagnostics.containsLaUrl(schemeData.data);
                    // Requires exact string equality between a non-empty scheme-data URL and the
                    // URL the delegate put in the request.
                    urlMatchesSchemeData |= hasUrl
                            && schemeData.licenseServerUrl.equals(request.getLicenseServerUrl());
                }
            }
            int requestType = request.getRequestType();
            // Types outside 0 to 3 are logged as -1; a delegate reporting 7 logs request_type=-1.
            if (requestType < 0 || requestType > 3) {
                requestType = -1;
            }
            // Recorded before the log line, once per PlayReady key request.
            requestMetadata.record(initDataLaPresent);
            // Only presence flags and the type are logged; the URLs themselves never appear in the
            // output.
            Log.i(TAG, "drm_native_metadata"
                    + " scheme_data_url_present=" + schemeDataUrlPresent
                    + " init_data_la_url_present=" + initDataLaPresent
                    + " request_url_present=" + (request.getLicenseServerUrl() != null
                    && !request.getLicenseServerUrl().isEmpty())
                    + " request_url_matches_scheme_data=" + urlMatchesSchemeData
                    + " request_type=" + requestType);
        }
        return request;
    }

    @Override
    public byte[] provideKeyResponse(byte[] sessionId, byte[] response)
            throws NotProvisionedException, DeniedByServerException {
        return delegate.provideKeyResponse(sessionId, response);
    }

    @Override
    public ProvisionRequest getProvisionRequest() {
        return delegate.getProvisionRequest();
    }

    @Override
    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        delegate.provideProvisionResponse(response);
    }

    @Override
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        return delegate.queryKeyStatus(sessionId);
    }

    @Override
    public boolean requiresSecureDecoder(byte[] sessionId, String mimeType) {
        return delegate.requiresSecureDecoder(sessionId, mimeType);
    }

    /**
     * Reference counting for acquire and release is left entirely to the delegate.
     */
    @Override
    public void acquire() {
        delegate.acquire();
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        delegate.restoreKeys(sessionId, keySetId);
    }

    @Override
    public void removeOfflineLicense(byte[] keySetId) {
        delegate.removeOfflineLicense(keySetId);
    }

    @Override
    public List<byte[]> getOfflineLicenseKeySetIds() {
        return delegate.getOfflineLicenseKeySetIds();
    }

    @Override
    public PersistableBundle getMetrics() {
        return delegate.getMetrics();
    }

    /**
     * Unlike property(), public property access has no Throwable guard, so delegate failures reach
     * the caller.
     */
    @Override
    public String getPropertyString(String propertyName) {
        return delegate.getPropertyString(propertyName);
    }

    @Override
    public byte[] getPropertyByteArray(String propertyName) {
        return delegate.getPropertyByteArray(propertyName);
    }

    @Override
    public void setPropertyString(String propertyName, String value) {
        delegate.setPropertyString(propertyName, value);
    }

    @Override
    public void setPropertyByteArray(String propertyName, byte[] value) {
        delegate.setPropertyByteArray(propertyName, value);
    }

    @Override
    public CryptoConfig createCryptoConfig(byte[] sessionId) throws MediaCryptoException {
        return delegate.createCryptoConfig(sessionId);
    }

    @Override
    public int getCryptoType() {
        return delegate.getCryptoType();
    }
}
