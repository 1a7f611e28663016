/*
 * Stages and launches an update APK that sits directly in the app's cache "updates" directory,
 * after checking its name, location, package, version, build variant and signers against the
 * running app. installApk validates the file and records its path, SHA-256, version and a "ready"
 * phase in private preferences. It then opens either the unknown-sources settings (phase
 * "settings") or the system installer through a FileProvider URI (phase "installer"). When those
 * screens return, resumePendingInstall treats the installer phase as a cancellation; otherwise it
 * re-validates and re-hashes the file before opening the installer again. completeInstalledUpdate
 * clears the logs and the record once the installed versionName equals the recorded version.
 */
package org.peldalin.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Installs only update APK candidates that pass verification. */
public final class UpdateInstaller {
    /**
     * Result codes: SETTINGS_STARTED and SETTINGS_UNAVAILABLE come only from installApk, while
     * NO_PENDING_INSTALL, PERMISSION_REQUIRED and INSTALLER_CANCELLED come only from
     * resumePendingInstall.
     */
    public static final int NO_PENDING_INSTALL = 0;
    public static final int INSTALLER_STARTED = 1;
    public static final int SETTINGS_STARTED = 2;
    public static final int PERMISSION_REQUIRED = 3;
    public static final int SETTINGS_UNAVAILABLE = 4;
    public static final int INSTALLER_UNAVAILABLE = 5;
    public static final int INSTALLER_CANCELLED = 6;

    /**
     * Holds a single staged update: savePendingPath writes all four keys together and
     * clearPendingPath removes them together, while only the phase key moves between ready,
     * settings and installer in between.
     */
    private static final String PREFERENCES = "verified_update_installer";
    private static final String PENDING_APK_PATH = "pending_apk_path";
    private static final String PENDING_APK_SHA256 = "pending_apk_sha256";
    private static final String PENDING_VERSION = "pending_version";
    private static final String PENDING_PHASE = "pending_phase";
    private static final String PHASE_READY = "ready";
    private static final String PHASE_SETTINGS = "settings";
    private static final String PHASE_INSTALLER = "installer";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Group 1 captures a dot-separated numeric version and group 2 the variant, e.g.
     * "player-1.2.3-arm64-v8a_armeabi-v7a_x86_64-release.apk" yields "1.2.3" and "release"; the
     * leading prefix is optional.
     */
    private static final Pattern UPDATE_NAME = Pattern.compile(
        "^(?:E2Kodi-)?player-([0-9]+(?:\\.[0-9]+)*)-arm64-v8a_armeabi-v7a_x86_64-(debug|release)\\.apk$");

    private UpdateInstaller() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Re-matches the name to take the version from it and hashes the file now, so
     * resumePendingInstall can later detect a file replaced after validation; apply() writes
     * asynchronously.
     */
    private static void savePendingPath(Activity activity, File apk) throws IOException {
        Matcher matcher = UPDATE_NAME.matcher(apk.getName());
        if (!matcher.matches()) throw new SecurityException("invalid update APK name");
        preferences(activity).edit()
            .putString(PENDING_APK_PATH, apk.getAbsolutePath())
            .putString(PENDING_APK_SHA256, sha256(apk))
            .putString(PENDING_VERSION, matcher.group(1))
            .putString(PENDING_PHASE, PHASE_READY)
            .apply();
    }

    /**
     * Reads the file in 128 KiB chunks and returns 64 lowercase hex characters; read errors and a
     * missing SHA-256 provider both surface as IOException.
     */
    private static String sha256(File apk) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 unavailable", impossible);
        }
        byte[] buffer = new byte[128 * 1024];
        try (FileInputStream input = new FileInputStream(apk)) {
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder(64);
        // Masking passes an int in 0..255, so each byte prints as exactly two hex digits.
        for (byte value : digest.digest()) builder.append(String.format("%02x", value & 0xff));
        return builder.toString();
    }

    public static boolean isReleaseBuild(Context context) {
        if (context == null) return false;
        // Release means the running app lacks FLAG_DEBUGGABLE; a null context counts as not
        // release.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /** @return debug or release; empty when the build context is unavailable. */
    public static String currentBuildVariant(Context context) {
        if (context == null) return "";
        return isReleaseBuild(context) ? "release" : "debug";
    }

    /**
     * On API 28 and later, multiple signers yield the current content signers, while a single
     * signer yields its certificate history, so a rotated key compares its whole lineage; older
     * APIs use the legacy field, and a missing signingInfo returns null, which sameSignatures
     * rejects.
     */
    private static Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    /**
     * Order-insensitive equality: both arrays are sorted in place by their char-string form and
     * then compared element by element, so the callers' arrays are reordered; null, empty or
     * different-length arrays are unequal.
     */
    private static boolean sameSignatures(Signature[] left, Signature[] right) {
        if (left == null || right == null || left.length == 0 || left.length != right.length) return false;
        Comparator<Signature> ordering = Comparator.comparing(Signature::toCharsString);
        Arrays.sort(left, ordering);
        Arrays.sort(right, ordering);
        return Arrays.equals(left, right);
    }

    /**
     * Compares segment by segment as numbers, with missing trailing segments read as 0: "1.10"
     * against "1.9" compares 10 with 9 and is positive, and "1.2" equals "1.2.0".
     */
    private static int compareVersions(String left, String right) {
        if (left == null || right == null) {
            throw new SecurityException("missing APK version");
        }
        String[] leftParts = left.split("\\.", -1);
        String[] rightParts = right.split("\\.", -1);
        int parts = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < parts; i++) {
            long leftValue = i < leftParts.length ? parseVersionPart(leftParts[i]) : 0L;
            long rightValue = i < rightParts.length ? parseVersionPart(rightParts[i]) : 0L;
            if (leftValue != rightValue) return Long.compare(leftValue, rightValue);
        }
        return 0;
    }

    /**
     * Only three-part versions with a patch of at most 99 pass; e.g. "1.2.3" gives 1*10000 +
     * 102400000 + 2*100 + 3 = 102410203.
     */
    private static long expectedVersionCode(String version) {
        String[] parts = version.split("\\.", -1);
        if (parts.length != 3) throw new SecurityException("invalid APK version");
        long major = parseVersionPart(parts[0]);
        long minor = parseVersionPart(parts[1]);
        long patch = parseVersionPart(parts[2]);
        if (patch > 99L) throw new SecurityException("invalid APK version");
        return major * 10_000L + 102_400_000L + minor * 100L + patch;
    }

    private static long versionCode(PackageInfo info) {
        // Uses the long version code on API 28 and later, otherwise the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
    }

    private static long parseVersionPart(String value) {
        // Only ASCII digit strings pass, with leading zeros allowed ("007" is 7); digit strings
        // beyond the long range fail in parseLong and are rethrown as SecurityException.
        if (value.isEmpty() || !value.matches("[0-9]+")) {
            throw new SecurityException("invalid APK version");
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new SecurityException("invalid APK version", exception);
        }
    }

    /**
     * Throws SecurityException unless every check passes; NameNotFoundException from the
     * installed-package lookup is left to the callers, which wrap it.
     */
    private static void validateArchive(
        Activity activity,
        File apk,
        String expectedVersion,
        String expectedVariant,
        boolean requireStrictlyNewer
    ) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = activity.getPackageManager();
        final int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        // An archive the package manager cannot parse gives null here, which fails the first
        // condition below.
        PackageInfo candidate = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags);
        PackageInfo current = packageManager.getPackageInfo(activity.getPackageName(), signatureFlags);
        // A missing candidate or applicationInfo reads as not debuggable instead of throwing.
        boolean candidateDebuggable = candidate != null
            && candidate.applicationInfo != null
            && (candidate.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Every condition must hold. The package must be the same, and the expected version
        // must equal the archive's versionName and derived code. The candidate must be newer
        // than the installed app when required. Its debuggable flag must match the variant, the
        // running build must be that same variant, and the signers must be identical.
        if (candidate == null
            || !activity.getPackageName().equals(candidate.packageName)
            || !expectedVersion.equals(candidate.versionName)
            || versionCode(candidate) != expectedVersionCode(expectedVersion)
            || (requireStrictlyNewer
                && compareVersions(candidate.versionName, current.versionName) <= 0)
            || candidateDebuggable != "debug".equals(expectedVariant)
            || !currentBuildVariant(activity).equals(expectedVariant)
            || !sameSignatures(signatures(candidate), signatures(current))
        ) {
            throw new SecurityException("untrusted update APK");
        }
    }

    private static File validateUpdate(Activity activity, String path) throws IOException {
        // Canonicalizing both sides resolves ".." and symbolic links, so a path that only appears
        // to sit in cache/updates fails the parent comparison.
        File updatesDirectory = new File(activity.getCacheDir(), "updates").getCanonicalFile();
        File apk = new File(path).getCanonicalFile();
        Matcher matcher = UPDATE_NAME.matcher(apk.getName());
        // The file must be a regular file directly in cache/updates, not in a subdirectory, and
        // carry a valid update name, because the version and variant are taken from that name.
        if (!apk.isFile() || apk.getParentFile() == null
            || !apk.getParentFile().equals(updatesDirectory)
            || !matcher.matches()) {
            throw new SecurityException("invalid update APK path");
        }
        try {
            // Strictly newer is required here, so reinstalling the current or an older version
            // fails.
            validateArchive(activity, apk, matcher.group(1), matcher.group(2), true);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new SecurityException("unable to validate update APK", exception);
        }
        return apk;
    }

    /**
     * Validates an APK that is being staged without granting install authority.
     */
    public static void validateCandidate(
        Activity activity,
        String path,
        String expectedVariant,
        String expectedVersion
    ) throws IOException {
        // Only the literal "debug" or "release" passes, and null is rejected. Unlike
        // validateUpdate, the file name is not checked, the version comes from the caller, and the
        // candidate need not be newer than the installed app.
        if (activity == null || (!"debug".equals(expectedVariant) && !"release".equals(expectedVariant))) {
            throw new SecurityException("invalid update policy");
        }
        File updatesDirectory = new File(activity.getCacheDir(), "updates").getCanonicalFile();
        File apk = new File(path).getCanonicalFile();
        if (!apk.isFile() || apk.getParentFile() == null
            || !apk.getParentFile().equals(updatesDirectory)) {
            throw new SecurityException("invalid update APK path");
        }
        try {
            validateArchive(activity, apk, expectedVersion, expectedVariant, false);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new SecurityException("unable to validate update APK", exception);
        }
    }

    private static boolean startExternalActivity(Activity activity, Intent intent) {
        // Returns false without touching task retention when no activity can handle the intent.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        // Keep the task retained while the external screen is in front; undo on failure.
        UiTaskController.retainTaskForExternalActivity(activity);
        try {
            // If the launch throws, the retention is cancelled so it does not outlive a screen
            // that never opened.
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException exception) {
            UiTaskController.cancelExternalActivityRetention(activity);
            return false;
        }
    }

    private static int openUnknownSourcesSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()));
        // The settings phase is saved before launching so a later resume knows the installer was
        // not yet shown; it reverts to ready only if neither screen opens.
        preferences(activity).edit().putString(PENDING_PHASE, PHASE_SETTINGS).apply();
        if (startExternalActivity(activity, intent)) return SETTINGS_STARTED;
        // Fall back to the generic security screen.
        if (startExternalActivity(activity, new Intent(Settings.ACTION_SECURITY_SETTINGS))) {
            return SETTINGS_STARTED;
        }
        preferences(activity).edit().putString(PENDING_PHASE, PHASE_READY).apply();
        return SETTINGS_UNAVAILABLE;
    }

    private static int openInstaller(Activity activity, File apk) {
        // The content URI, read grant and APK MIME type let the system installer read the file
        // from private cache through the ".updates" provider authority.
        Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".updates", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Saved before launching, so resuming after the installer is read as a cancellation; on
        // launch failure it reverts to ready so a later resume can retry.
        preferences(activity).edit().putString(PENDING_PHASE, PHASE_INSTALLER).apply();
        if (!startExternalActivity(activity, intent)) {
            preferences(activity).edit().putString(PENDING_PHASE, PHASE_READY).apply();
            return INSTALLER_UNAVAILABLE;
        }
        return INSTALLER_STARTED;
    }

    /**
     * Validate before persisting the path; source authorization is requested only after a verified APK exists.
     */
    public static int installApk(Activity activity, String path) throws IOException {
        if (activity == null) throw new SecurityException("missing activity");
        // Nothing is persisted unless validation succeeds, and the unknown-sources request happens
        // only after the record exists, so a resume can pick it up.
        File apk = validateUpdate(activity, path);
        savePendingPath(activity, apk);
        // Before API 26 no per-app install permission is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            return openUnknownSourcesSettings(activity);
        }
        return openInstaller(activity, apk);
    }

    /** Resume a staged update after the system permission screen returns. */
    public static int resumePendingInstall(Activity activity) throws IOException {
        if (activity == null) return NO_PENDING_INSTALL;
        // The empty defaults make a missing record read as no pending install, and a partial
        // record is cleared.
        String path = preferences(activity).getString(PENDING_APK_PATH, "");
        String expectedSha256 = preferences(activity).getString(PENDING_APK_SHA256, "");
        String phase = preferences(activity).getString(PENDING_PHASE, PHASE_READY);
        if (path == null || path.isEmpty() || expectedSha256 == null || expectedSha256.isEmpty()) {
            clearPendingPath(activity);
            return NO_PENDING_INSTALL;
        }
        // The installer was already shown; returning here counts as a cancellation.
        if (PHASE_INSTALLER.equals(phase)) {
            clearPendingPath(activity);
            return INSTALLER_CANCELLED;
        }
        final File apk;
        try {
            // The full validation runs again and the hash must equal the staged one; any failure
            // clears the record before rethrowing, so the same file is not retried.
            apk = validateUpdate(activity, path);
            if (!expectedSha256.equals(sha256(apk))) throw new SecurityException("update APK changed");
        } catch (IOException | RuntimeException exception) {
            clearPendingPath(activity);
            throw exception;
        }
        // A still-missing permission returns PERMISSION_REQUIRED without reopening settings, and
        // the saved phase is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            return PERMISSION_REQUIRED;
        }
        return openInstaller(activity, apk);
    }

    /**
     * Clears update logs and the pending state once the staged version is the installed one.
     */
    public static boolean completeInstalledUpdate(Context context) throws IOException {
        // Returns true only when the recorded version equals the installed versionName, e.g.
        // pending "1.2.3" with "1.2.3" installed. If cleanup throws, the record stays and a later
        // call retries it.
        if (context == null) return false;
        String pendingVersion = preferences(context).getString(PENDING_VERSION, "");
        if (pendingVersion == null || pendingVersion.isEmpty()
            || !pendingVersion.equals(installedVersion(context))) {
            return false;
        }
        // Delete first. Only a successful cleanup may consume the pending version.
        UpdateLogCleanup.clear(context);
        clearPendingPath(context);
        return true;
    }

    /**
     * Runs the same completion step and discards its boolean; IOException from cleanup or the
     * package lookup still propagates.
     */
    public static void requireInstalledUpdateCleanup(Context context) throws IOException {
        completeInstalledUpdate(context);
    }

    private static void clearPendingPath(Context context) {
        // Removes all four keys in one edit.
        preferences(context).edit()
            .remove(PENDING_APK_PATH)
            .remove(PENDING_APK_SHA256)
            .remove(PENDING_VERSION)
            .remove(PENDING_PHASE)
            .apply();
    }

    private static String installedVersion(Context context) throws IOException {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName becomes "", which never equals the non-empty pending version
            // required by completeInstalledUpdate.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IOException("installed package is unavailable", exception);
        }
    }
}
