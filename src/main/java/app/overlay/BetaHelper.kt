package app.overlay

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.accessibility.AccessibilityNodeInfo

import br.com.zalnevel.driver.DashcamService
import br.com.zalnevel.driver.TripService

import app.tasks.PostedTask
import app.ui.PopupAction
import net.ApiResponse
import scan.NodeTextReader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BetaHelper {

    /**
     * Indexed by the stored "dashcamSegmentIndex", which dashcamStatus clamps to 0..4 so that it
     * always falls within these five entries.
     */
    @JvmField
    val SEGMENT_MINUTES = intArrayOf(1, 2, 5, 10, 30)

    /**
     * Indexed by "dashcamRetentionIndex", clamped to 0..4 in dashcamStatus; the default index of 1
     * selects 7.
     */
    @JvmField
    val RETENTION_DAYS = intArrayOf(1, 7, 15, 30, 0)

    /**
     * Indexed by dashcamResolutionIndex, which clamps to 0..2 to match these three labels.
     */
    @JvmField
    val RESOLUTION_LABELS = arrayOf("480p", "720p", "1080p")

    /**
     * Serves both as the whitelist of popup field names and as their canonical order.
     * normalizePopupFields and popupFields reorder every selection to this order, and presetName
     * treats the whole array as the "complete" preset.
     */
    @JvmField
    val POPUP_FIELDS = arrayOf("fare", "trip", "perKm", "perHour", "rating", "net", "alerts")

    @JvmStatic
    fun clearZoneCache(c: Context) {
        // Removing the hash and zeroing the time makes the next syncZones call fail its
        // unchanged-within-ten-minutes check, so the upload goes out even when force is false.
        betaPrefs(c).edit().remove("last_zone_hash").putLong("last_zone_sync", 0L).apply()
    }

    /**
     * Classifies a screen by keywords matched against OfferParser.normalize output, checked in
     * order: list keywords win over detail keywords, and any text that matches neither group, even
     * unrelated text, is reported as "offer". For example, text that contains both "escolher" and
     * "pagamento" yields "list".
     */
    @JvmStatic
    fun screenKind(text: String): String {
        val normalized = OfferParser.normalize(text)
        if (normalized.contains("solicitacoes") || normalized.contains("escolha uma") || normalized.contains("escolher")) {
            return "list"
        }
        if (normalized.contains("trajeto") || normalized.contains("detalhes da corrida") || normalized.contains("pgto")
            || normalized.contains("pagamento") || normalized.contains("dinheiro")) {
            return "detail"
        }
        return "offer"
    }

    /**
     * Keeps only digits and dots, splits on dots and reads at most three parts; any missing or
     * unparsable part stays 0. For example "v2.10.3-beta" becomes "2.10.3" and then [2, 10, 3];
     * "1.2" gives [1, 2, 0]; "1..3" gives [1, 0, 3] because the empty middle piece fails toInt; a
     * fourth part is ignored.
     */
    @JvmStatic
    fun parseVersion(version: String?): IntArray {
        val parts = intArrayOf(0, 0, 0)
        if (version == null) return parts
        val digits = version.replace(Regex("[^0-9.]"), "")
        // dropLastWhile removes the empty trailing pieces that a final dot produces, so "1.2."
        // still yields two pieces.
        val pieces = digits.split(Regex("\\.")).dropLastWhile { it.isEmpty() }.toTypedArray()
        val count = Math.min(3, pieces.size)
        for (i in 0 until count) {
            try {
                parts[i] = pieces[i].toInt()
            } catch (_: Exception) {
            }
        }
        return parts
    }

    /**
     * Maps a pixel offset to 0..100 within the span left after the view's size and a margin, and
     * is the inverse of percentToPosition. The inset is the margin, capped at half the free space.
     * For example total 1080, size 200, margin 40 gives free 880, inset 40 and range 800, so
     * position 440 maps to round(400 * 100 / 800) = 50. When the view fills the total, range is 0
     * and the result is 50.
     */
    @JvmStatic
    fun positionToPercent(total: Int, size: Int, margin: Int, position: Int): Int {
        val free = total - size
        val inset = Math.min(margin, Math.max(0, free / 2))
        val range = Math.max(0, free - inset * 2)
        return if (range == 0) 50 else clamp(Math.round((position - inset) * 100.0f / range), 0, 100)
    }

    /**
     * Uses the same inset and range as positionToPercent. With total 1080, size 200 and margin 40,
     * 50 percent gives round(50 * 800 / 100) + 40 = 440, which converts back to 50. The percent is
     * clamped first, so 150 is placed like 100.
     */
    @JvmStatic
    fun percentToPosition(total: Int, size: Int, margin: Int, percent: Int): Int {
        val free = total - size
        val inset = Math.min(margin, Math.max(0, free / 2))
        val range = Math.max(0, free - inset * 2)
        return Math.round(clamp(percent, 0, 100) * range / 100.0f) + inset
    }

    /**
     * NaN, both infinities, zero and negatives all become 0.0. Every cost input goes through this,
     * so one bad field zeroes its own term instead of making the whole sum NaN.
     */
    @JvmStatic
    fun positiveOrZero(value: Double): Double {
        return if (!value.isFinite() || value <= 0.0) 0.0 else value
    }

    /**
     * Performs a blocking HTTPS POST of a JSON body to a fixed base address plus path, so Android
     * requires it to run off the main thread. It returns the HTTP status together with the parsed
     * body, or with a substitute body that holds a "message" key when the response is not JSON.
     * Network failures and oversized responses come back as IOException.
     */
    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun postJson(context: Context, path: String, body: JSONObject, token: String?): ApiResponse {
        val url = URL("https://api.example" + path)
        // The path is appended to a fixed https base, so this check only fails if the path changes
        // how the URL parses.
        if (!"https".equals(url.protocol, ignoreCase = true)) {
            throw IOException("HTTPS obrigatório")
        }
        val connection = url.openConnection() as HttpsURLConnection
        connection.connectTimeout = 4500
        connection.readTimeout = 7000
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Redirects are not followed, so a 3xx status and its body are returned to the caller as
        // they are.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        // When the package lookup fails, the User-Agent carries "unknown" in place of the version.
        val version = try { context.packageManager.getPackageInfo(context.packageName, 0).versionName } catch (_: Exception) { "unknown" }
        connection.setRequestProperty("User-Agent", "EvoDriver/" + version)
        if (!token.isNullOrEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token)
        }
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        // Fixed-length streaming sends the exact byte count of the UTF-8 payload instead of
        // buffering the whole body or using chunked encoding.
        connection.setFixedLengthStreamingMode(payload.size)
        connection.outputStream.use { it.write(payload) }
        val code = connection.responseCode
        // For statuses of 400 and above the body comes from errorStream, which can be null; the
        // null case becomes an empty text and then an empty JSONObject.
        val stream: InputStream? = if (code >= 400) connection.errorStream else connection.inputStream
        val text = if (stream == null) {
            ""
        } else {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            var total = 0
            stream.use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // The byte count is checked before each chunk is appended, so the limit is
                    // enforced while reading rather than after the whole body is held.
                    total += read
                    // Responses above 2 MiB are rejected
                    if (total > 2097152) throw IOException("resposta grande")
                    output.write(buffer, 0, read)
                }
            }
            output.toString("UTF-8")
        }
        connection.disconnect()
        // An empty body gives an empty object. A body that is not valid JSON is replaced by an
        // object whose "message" holds a generic invalid-response text, so callers always receive
        // a JSONObject.
        val json = try {
            if (text.isEmpty()) JSONObject() else JSONObject(text)
        } catch (_: JSONException) {
            JSONObject().put("message", "Resposta inválida do servidor.")
        }
        return ApiResponse(code, json)
    }

    @JvmStatic
    fun updatePrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun betaPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("beta_auth", Context.MODE_PRIVATE)
    }

    /**
     * Returns a cost per km for the vehicle's energy source. Electric cost is kWh price × kWh per
     * 100 km / 100, raised by a charging loss clamped to 0..40 %: price 0.8 and 15 kWh per 100 km
     * give 0.12, and a 10 % loss makes that 0.132. Any powertrain other than "electric" or
     * "hybrid", "combustion" included, is priced as fuel only.
     */
    @JvmStatic
    fun propulsionCostPerKm(powertrain: String, config: JSONObject): Double {
        if ("electric" == powertrain) {
            val kwhPrice = config.optDouble("kwhPrice", 0.0)
            val kwhPer100 = config.optDouble("kwhPer100", 0.0)
            val lossPct = config.optDouble("chargingLossPct", 0.0)
            val price = positiveOrZero(kwhPrice)
            val energyPerKm = positiveOrZero(kwhPer100) * price / 100.0
            return (Math.max(0.0, Math.min(40.0, lossPct)) / 100.0 + 1.0) * energyPerKm
        }
        if ("hybrid" == powertrain) {
            val hybridType = config.optString("hybridType", "HEV")
            // Any hybridType other than PHEV or REEV, including the default HEV, is treated as
            // running on fuel alone.
            if ("PHEV" != hybridType && "REEV" != hybridType) {
                return fuelCostPerKm(config.optDouble("fuelPrice", 0.0), config.optDouble("kmPerLiter", 0.0))
            }
            val electricShare = Math.max(0.0, Math.min(100.0, config.optDouble("hybridElectricShare", 50.0))) / 100.0
            val kwhPrice = config.optDouble("kwhPrice", 0.0)
            val kwhPer100 = config.optDouble("kwhPer100", 0.0)
            val lossPct = config.optDouble("chargingLossPct", 0.0)
            val price = positiveOrZero(kwhPrice)
            val energyPerKm = positiveOrZero(kwhPer100) * price / 100.0
            val electricPerKm = (Math.max(0.0, Math.min(40.0, lossPct)) / 100.0 + 1.0) * energyPerKm
            // Blends the fuel and electric costs by the electric share, clamped to 0..100 % with a
            // default of 50. Fuel at 6.0 per litre and 12 km per litre gives 0.5; with an electric
            // cost of 0.132 and a 30 % share, 0.7 × 0.5 + 0.3 × 0.132 = 0.3896.
            return (1.0 - electricShare) * fuelCostPerKm(config.optDouble("fuelPrice", 0.0), config.optDouble("kmPerLiter", 0.0)) + electricPerKm * electricShare
        }
        return fuelCostPerKm(config.optDouble("fuelPrice", 0.0), config.optDouble("kmPerLiter", 0.0))
    }

    /**
     * Clears the stored update once the installed version is at least the required one. With no
     * stored version nothing happens. If the package lookup fails, "0.0.0" is compared, so nothing
     * is cleared.
     */
    @JvmStatic
    fun clearUpdateFilesIfCurrentOrNewer(c: Context) {
        val required = updatePrefs(c).getString("version", "")!!
        if (required.isEmpty()) return
        val current = try { c.packageManager.getPackageInfo(c.packageName, 0).versionName } catch (_: Exception) { "0.0.0" }
        if (compareVersions(current, required) >= 0) clearUpdateFiles(c)
    }

    @JvmStatic
    fun dashcamResolutionIndex(c: Context): Int {
        // Clamped so the index can be used directly on RESOLUTION_LABELS.
        return Math.max(0, Math.min(2, OfferUtils.prefs(c).getInt("dashcamResolutionIndex", 0)))
    }

    /**
     * Builds a {ok, message} object. A null message leaves the "message" key out, because
     * org.json's put removes a key when given null.
     */
    @JvmStatic
    fun messageResponse(message: String?, ok: Boolean): JSONObject {
        val response = JSONObject()
        try {
            response.put("ok", ok)
            response.put("message", message)
        } catch (_: Exception) {
        }
        return response
    }

    /**
     * Unlike messageResponse, a null message becomes "", so all three keys are always present.
     * checkBeta delivers results in this shape.
     */
    @JvmStatic
    fun authResponse(ok: Boolean, authorized: Boolean, message: String?): JSONObject {
        val response = JSONObject()
        try {
            response.put("ok", ok)
            response.put("authorized", authorized)
            response.put("message", message ?: "")
        } catch (_: JSONException) {
        }
        return response
    }

    @JvmStatic
    fun revokeAccess(c: Context, message: String?) {
        // Without a message from the caller, a default revocation text is stored as the
        // server_message.
        denyAccess(c, message ?: "Acesso beta revogado.")
    }

    @JvmStatic
    fun round2(value: Double): Double {
        // Rounds half up to two decimals, for example 12.345678 becomes 12.35. vehicleCosts uses
        // it for monthly amounts.
        return Math.round(value * 100.0) / 100.0
    }

    @JvmStatic
    fun round4(value: Double): Double {
        // Rounds to four decimals, for example 0.38962 becomes 0.3896. vehicleCosts uses it for
        // per-km rates, where two decimals would hide small costs.
        return Math.round(value * 10000.0) / 10000.0
    }

    /**
     * Trims each name, drops nulls, unknown names and duplicates, falls back to the five default
     * fields when nothing valid remains, and returns the result in POPUP_FIELDS order whatever
     * order the input had. For example [" net", "fare", "bogus", "fare"] gives [fare, net].
     */
    @JvmStatic
    fun normalizePopupFields(fields: List<String?>): ArrayList<String> {
        val selected = LinkedHashSet<String>()
        for (field in fields) {
            val name = field?.trim { it <= ' ' } ?: ""
            if (POPUP_FIELDS.contains(name)) selected.add(name)
        }
        if (selected.isEmpty()) {
            selected.add("fare")
            selected.add("trip")
            selected.add("perKm")
            selected.add("perHour")
            selected.add("alerts")
        }
        val ordered = ArrayList<String>()
        for (name in POPUP_FIELDS) {
            if (selected.contains(name)) ordered.add(name)
        }
        return ordered
    }

    /**
     * Encrypts the token with the Keystore key and stores it as a Base64 blob. It returns false on
     * any failure, and in that case the previous blob is left untouched.
     */
    @JvmStatic
    fun storeToken(context: Context, token: String): Boolean {
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher generates a fresh one on each call; it is read back
            // from cipher.iv and written in front of the ciphertext so that loadToken can rebuild
            // the GCM parameters.
            cipher.init(Cipher.ENCRYPT_MODE, tokenKey())
            val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
            val output = ByteArrayOutputStream()
            // write(Int) writes only the low byte, so the IV length is stored as a single byte,
            // which is the first thing loadToken reads.
            output.write(cipher.iv.size)
            output.write(cipher.iv)
            output.write(encrypted)
            val blob = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
            // Removes the plain "token" key in the same edit, so only the encrypted form remains.
            betaPrefs(context).edit().putString("token_blob", blob).remove("token").apply()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Spreads a cost over its service interval. For example 300 every 10000 km gives 0.03 per km;
     * a zero, negative or non-finite interval gives 0.
     */
    @JvmStatic
    fun costPerKm(cost: Double, intervalKm: Double): Double {
        val amount = positiveOrZero(cost)
        val interval = positiveOrZero(intervalKm)
        return if (interval > 0.0) amount / interval else 0.0
    }

    /**
     * Returns "" for a missing or malformed blob and for any decryption failure, such as a missing
     * key or a failed GCM tag check, so isAuthorized then reports false.
     */
    @JvmStatic
    fun loadToken(c: Context): String {
        return try {
            val prefs = betaPrefs(c)
            val blob = prefs.getString("token_blob", "")!!
            if (blob.isEmpty()) return ""
            val bytes = Base64.decode(blob, Base64.NO_WRAP)
            // The minimum of 14 bytes is the length byte, a 12-byte IV and at least one byte of
            // ciphertext.
            if (bytes.size < 2 + 12) return ""
            // Layout: IV length byte, IV, ciphertext
            val ivLen = bytes[0].toInt() and 0xff
            // Rejects IVs shorter than 12 bytes and blobs with nothing after the IV, before any
            // array is copied.
            if (ivLen < 12 || 1 + ivLen >= bytes.size) return ""
            val iv = bytes.copyOfRange(1, 1 + ivLen)
            val encrypted = bytes.copyOfRange(1 + ivLen, bytes.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Decryption uses a 128-bit GCM tag length; a tampered or truncated ciphertext throws
            // here and falls through to "".
            cipher.init(Cipher.DECRYPT_MODE, tokenKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }

    @JvmStatic
    fun setDashcamEnabled(c: Context, enabled: Boolean) {
        // Only the preference is written here; DashcamService is not started or stopped by this
        // call.
        OfferUtils.prefs(c).edit().putBoolean("dashcamEnabled", enabled).apply()
    }

    /**
     * Combines the stored dashcam settings, with indices clamped and their minutes, days and
     * labels looked up, with the live values held in DashcamService's static fields. Null names
     * and statuses become "".
     */
    @JvmStatic
    fun dashcamStatus(c: Context): JSONObject {
        val status = JSONObject()
        try {
            status.put("enabled", isDashcamEnabled(c))
            status.put("running", DashcamService.running)
            val segmentIndex = OfferUtils.prefs(c).getInt("dashcamSegmentIndex", 0)
            status.put("segmentIndex", Math.max(0, Math.min(4, segmentIndex)))
            status.put("segmentMinutes", SEGMENT_MINUTES[Math.max(0, Math.min(4, OfferUtils.prefs(c).getInt("dashcamSegmentIndex", 0)))])
            // The default retention index here is 1, while the segment and resolution indices
            // default to 0.
            status.put("retentionIndex", Math.max(0, Math.min(4, OfferUtils.prefs(c).getInt("dashcamRetentionIndex", 1))))
            status.put("retentionDays", RETENTION_DAYS[Math.max(0, Math.min(4, OfferUtils.prefs(c).getInt("dashcamRetentionIndex", 1)))])
            status.put("resolutionIndex", dashcamResolutionIndex(c))
            status.put("resolutionLabel", RESOLUTION_LABELS[dashcamResolutionIndex(c)])
            status.put("actualWidth", DashcamService.actualWidth)
            status.put("actualHeight", DashcamService.actualHeight)
            status.put("actualFps", DashcamService.actualFps)
            status.put("recordingName", DashcamService.recordingName ?: "")
            status.put("startedAt", DashcamService.startedAt)
            status.put("status", DashcamService.status ?: "")
        } catch (_: JSONException) {
        }
        return status
    }

    @JvmStatic
    fun updateStatus(c: Context): JSONObject {
        // Runs first so that an update already installed no longer shows as required in the
        // returned object.
        clearUpdateFilesIfCurrentOrNewer(c)
        val status = JSONObject()
        try {
            val prefs = updatePrefs(c)
            // These keys mirror what applyUpdateInfo stores; after clearUpdateFiles they all read
            // as their defaults.
            status.put("required", prefs.getBoolean("required", false))
            status.put("version", prefs.getString("version", ""))
            status.put("size", prefs.getLong("size", 0L))
            status.put("sha256", prefs.getString("sha256", ""))
            status.put("message", prefs.getString("message", ""))
            status.put("downloading", prefs.getBoolean("downloading", false))
        } catch (_: JSONException) {
        }
        return status
    }

    /**
     * Reports login and server state from "beta_auth". When no server state or message has been
     * stored, both fall back to values chosen by the current isAuthorized result.
     */
    @JvmStatic
    fun betaStatus(c: Context): JSONObject {
        val status = JSONObject()
        try {
            status.put("authorized", isAuthorized(c))
            status.put("username", betaPrefs(c).getString("username", ""))
            status.put("displayName", betaPrefs(c).getString("display_name", ""))
            status.put("lastValidated", betaPrefs(c).getLong("last_validated", 0L))
            // isAuthorized decrypts the token each time, and this object calls it up to three
            // times.
            status.put("serverState", betaPrefs(c).getString("server_state", if (isAuthorized(c)) "cached" else "login_required"))
            status.put("message", betaPrefs(c).getString("server_message", if (isAuthorized(c)) "Acesso beta autorizado." else "Faça login para acessar o beta."))
            status.put("server", "https://api.example")
        } catch (_: JSONException) {
        }
        return status
    }

    /**
     * Pushes TripService.ignoreUntil to at least 260 ms from now on the elapsedRealtime clock. It
     * never shortens a longer window that is already set, and does nothing when no service
     * instance exists.
     */
    @JvmStatic
    fun extendQuietPeriod() {
        val service = TripService.instance ?: return
        val until = SystemClock.elapsedRealtime() + 260L
        if (until > service.ignoreUntil) {
            service.ignoreUntil = until
        }
    }

    /**
     * Inserts an offer keyed by offer.key(). For the UBER platform it first searches for an
     * existing offer that describes the same trip and keeps only one of the pair. Offers from
     * other apps are deduplicated by key alone.
     */
    @JvmStatic
    fun addOffer(offers: LinkedHashMap<String, RideOffer>, offer: RideOffer?) {
        if (offer == null) return
        val platformName = offer.appName
        if ("Uber Driver" == platformName) {
            val iterator = offers.entries.iterator()
            while (iterator.hasNext()) {
                val existing = iterator.next().value
                // An existing offer is a candidate only if it has the same location and the same
                // app name; each check below skips it if the two offers conflict.
                if (!TripTextParser.isSameLocation(existing, offer) || existing.appName != platformName) continue
                val pickup = existing.pickupAddress
                val newPickup = offer.pickupAddress
                // Addresses only conflict when both sides are non-empty and differ after
                // normalization; an empty side never blocks a match.
                if (pickup.isNotEmpty() && newPickup.isNotEmpty()
                    && OfferUtils.normalizeText(pickup) != OfferUtils.normalizeText(newPickup)) continue
                val destination = existing.dropoffAddress
                val newDestination = offer.dropoffAddress
                if (destination.isNotEmpty() && newDestination.isNotEmpty()
                    && OfferUtils.normalizeText(destination) != OfferUtils.normalizeText(newDestination)) continue
                // Ratings are compared only when both are positive, with a 0.011 tolerance, so
                // 4.95 and 4.96 still match but 4.95 and 4.97 do not.
                if (existing.rating > 0.0 && offer.rating > 0.0 && Math.abs(existing.rating - offer.rating) > 0.011) continue
                // A negative count means the count is unknown, so it is compared only when both
                // values are zero or more.
                if (existing.count >= 0 && offer.count >= 0 && existing.count != offer.count) continue
                val newText = offer.note
                val existingText = existing.note
                val sameAddresses = pickup.isNotEmpty()
                    && OfferUtils.normalizeText(pickup) == OfferUtils.normalizeText(newPickup)
                    && destination.isNotEmpty()
                    && OfferUtils.normalizeText(destination) == OfferUtils.normalizeText(newDestination)
                // Without matching addresses the source texts must match instead
                if (!sameAddresses && TripTextParser.removeRadarNoise(existingText) != TripTextParser.removeRadarNoise(newText)) continue
                // If the existing offer counts as a consecutive point of the new one, the new
                // offer is dropped and the map is left unchanged.
                if (TripTextParser.isConsecutivePoint(existing, existingText, offer, newText)) return
                // In the opposite case the existing entry is removed and the scan continues, since
                // more than one older entry can be superseded.
                if (TripTextParser.isConsecutivePoint(offer, newText, existing, existingText)) iterator.remove()
            }
        }
        // A later offer with the same key replaces the earlier one, and the LinkedHashMap keeps
        // its original position.
        offers[offer.key()] = offer
    }

    /**
     * Uploads the user's own zones, and under schema 2 also their places, on a background thread.
     * It does nothing when not logged in or when an update is required.
     */
    @JvmStatic
    fun syncZones(context: Context, force: Boolean) {
        val app = context.applicationContext
        if (!isAuthorized(app) || isUpdateRequired(app)) return
        // places_schema is written by storePlacesSchema; any value of 2 or more selects the v2
        // endpoint and adds NightlifePlaces data.
        val schema = betaPrefs(app).getInt("places_schema", 1)
        val useV2 = schema >= 2
        val endpoint = if (useV2) "/api/v2/places/upload" else "/api/v1/zones/upload"
        val payload = RiskZoneStore.loadZones(app)
        val current = JSONArray()
        for (i in 0 until payload.length()) {
            val item = payload.optJSONObject(i) ?: continue
            // Items marked "official" are left out; an item with no source counts as "user" and is
            // uploaded.
            if ("official" == item.optString("source", "user")) continue
            current.put(item)
        }
        if (useV2) {
            val places = NightlifePlaces.loadPlaces(app)
            for (i in 0 until places.length()) {
                val item = places.optJSONObject(i) ?: continue
                if ("official" == item.optString("source", "user")) continue
                current.put(item)
            }
        }
        val body = current.toString()
        val digest = try {
            val md = MessageDigest.getInstance("SHA-256")
            // The endpoint is hashed together with the body, so switching schema changes the
            // digest even when the items are the same.
            val hash = md.digest((endpoint + body).toByteArray(Charsets.UTF_8))
            val sb = StringBuilder()
            // %02x applied to a Byte prints two lowercase hex digits, and negative bytes come out
            // unsigned, so the SHA-256 digest becomes 64 characters.
            for (b in hash) sb.append(String.format(Locale.ROOT, "%02x", b))
            sb.toString()
        } catch (_: Exception) {
            // If SHA-256 is unavailable, the 32-bit String hashCode in hex is used instead; it is
            // only used for the skip comparison against last_zone_hash.
            Integer.toHexString((endpoint + body).hashCode())
        }
        val now = System.currentTimeMillis()
        val last = betaPrefs(app).getLong("last_zone_sync", 0L)
        val lastHash = betaPrefs(app).getString("last_zone_hash", "")
        // Skip unchanged uploads within ten minutes
        if (!force && digest == lastHash && now - last < 10 * 60_000L) return
        val token = loadToken(app)
        // The task receives the digest along with the body; the ten-minute skip above compares
        // against the "last_zone_hash" and "last_zone_sync" values.
        Thread(ZoneSyncTask(app, useV2, body, endpoint, token, digest), "evo-zone-sync").start()
    }

    @JvmStatic
    fun storePlacesSchema(c: Context, response: JSONObject) {
        // Any server value of 2 or more collapses to 2, and everything else, including a missing
        // key, is stored as 1.
        val v = if (response.optInt("places_schema", 1) >= 2) 2 else 1
        betaPrefs(c).edit().putInt("places_schema", v).apply()
    }

    @JvmStatic
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class,
        CertificateException::class
    )
    /**
     * Loads the AES key under a fixed Keystore alias, or creates it on first use for GCM
     * encryption and decryption without padding. The key never leaves the Keystore, so if it is
     * deleted, existing token blobs can no longer be decrypted and loadToken returns "".
     */
    fun tokenKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // load(null) is the required initialization step for AndroidKeyStore before any lookup.
        keyStore.load(null)
        val key = keyStore.getKey("evo_driver_beta_token_v1", null)
        if (key is SecretKey) return key
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder("evo_driver_beta_token_v1", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Applies the "update" section of a server response. With no such section nothing changes. A
     * section that is not required clears any stored update. A required version newer than the
     * installed one is stored, the overlay is hidden and the notification refreshed. A required
     * update with an empty or not newer version also clears.
     */
    @JvmStatic
    fun applyUpdateInfo(c: Context, response: JSONObject) {
        val update = response.optJSONObject("update") ?: return
        if (!update.optBoolean("required", false)) {
            clearUpdateFiles(c)
            return
        }
        val version = update.optString("version", "").trim { it <= ' ' }
        if (version.isNotEmpty()) {
            val current = try { c.packageManager.getPackageInfo(c.packageName, 0).versionName } catch (_: Exception) { "0.0.0" }
            if (compareVersions(current, version) < 0) {
                updatePrefs(c).edit()
                    .putBoolean("required", true)
                    .putString("version", version)
                    .putLong("size", update.optLong("size", 0L))
                    .putString("sha256", update.optString("sha256", "").uppercase(Locale.ROOT))
                    .putString("download_path", update.optString("download_path", "/api/v1/app/update/download"))
                    .putString("message", update.optString("message", "Uma atualização obrigatória do Evo Driver está disponível."))
                    .apply()
                if (TripService.instance != null) {
                    TripService.instance?.hideOverlay()
                    TripService.instance?.refreshNotification()
                }
                return
            }
        }
        clearUpdateFiles(c)
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
    fun verifyApkSignature(context: Context, file: File, expectedVersion: String?) {
        val packageManager = context.packageManager
        val sdk = Build.VERSION.SDK_INT
        // From Android P onward the signing-certificate API is used; older versions read the
        // legacy signatures field.
        val archiveInfo: PackageInfo? = if (sdk >= Build.VERSION_CODES.P) {
            packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
        }
        if (archiveInfo == null || context.packageName != archiveInfo.packageName) {
            throw IOException("O APK não pertence ao Evo Driver.")
        }
        if (!expectedVersion.isNullOrEmpty() && expectedVersion != archiveInfo.versionName) {
            throw IOException("A versão do APK não corresponde à atualização publicada.")
        }
        val apkSigners: Array<Signature>? = if (sdk >= Build.VERSION_CODES.P) {
            archiveInfo.signingInfo?.apkContentsSigners
        } else {
            archiveInfo.signatures
        }
        val installedSigners: Array<Signature>? = if (sdk >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
        } else {
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        if (apkSigners == null || apkSigners.isEmpty() || installedSigners == null || installedSigners.isEmpty()) {
            throw IOException("Assinatura do APK ausente.")
        }
        // Only index 0 of each signer array is compared, hashed with SHA-256 and hex-encoded.
        val apkHash = bytesToHex(MessageDigest.getInstance("SHA-256").digest(apkSigners[0].toByteArray()))
        val installedHash = bytesToHex(MessageDigest.getInstance("SHA-256").digest(installedSigners[0].toByteArray()))
        if (apkHash != installedHash) {
            throw IOException("O APK não possui a assinatura oficial do beta.")
        }
    }

    /**
     * Recursively copies a TextGroup tree into ScreenText nodes, keeping the order of the
     * children. Items are cast to TextGroup, which is the only type captureTree adds, and the
     * recursion depth is bounded by captureTree's depth limit.
     */
    @JvmStatic
    fun toTextNode(node: TextGroup): ScreenText {
        val result = ScreenText(node.label)
        for (child in node.items) {
            result.children.add(toTextNode(child as TextGroup))
        }
        return result
    }

    /**
     * Builds the monthly and per-km cost breakdown of a vehicle from a settings object. Missing or
     * invalid numbers count as 0, and rounding is applied only when values are written out, so the
     * rounded parts may not add up exactly to the rounded totals. If a JSONException occurs, a
     * partly filled object is returned.
     */
    @JvmStatic
    fun vehicleCosts(config: JSONObject): JSONObject {
        val costs = JSONObject()
        try {
            val monthlyKm = positiveOrZero(config.optDouble("monthlyKm", 0.0))
            val ownership = config.optString("ownership", "paid")
            val powertrain = config.optString("powertrain", "combustion")
            val rented = "rented" == ownership
            val choiceVersion = config.optInt("maintenanceChoiceVersion", 0) >= 1
            // For a rented car only the paysMaintenance flag decides. Owned and financed cars pay
            // maintenance only when the flag is set and maintenanceChoiceVersion is at least 1;
            // older configs never pay maintenance.
            val paysMaintenance = if (rented) {
                config.optBoolean("paysMaintenance", false)
            } else {
                choiceVersion && config.optBoolean("paysMaintenance", false)
            }
            val propulsion = propulsionCostPerKm(powertrain, config)
            var tires = 0.0
            var revisions = 0.0
            var brakes = 0.0
            var shocks = 0.0
            if (paysMaintenance) {
                if (config.optBoolean("payTires", true)) {
                    val tireCost = positiveOrZero(config.optDouble("tireCost", 0.0))
                    val tireLife = positiveOrZero(config.optDouble("tireLifeKm", 0.0))
                    // The cost is per tire, multiplied by four: 400 per tire with a 40000 km life
                    // gives 400 × 4 / 40000 = 0.04 per km.
                    tires = if (tireLife > 0.0) tireCost * 4.0 / tireLife else 0.0
                }
                if (config.optBoolean("payRevisions", true)) {
                    val interval = positiveOrZero(config.optDouble("revisionIntervalKm", 0.0))
                    val total = positiveOrZero(config.optDouble("revision1Cost", 0.0)) + positiveOrZero(config.optDouble("revision2Cost", 0.0)) +
                        positiveOrZero(config.optDouble("revision3Cost", 0.0))
                    // Three revision costs are spread over three intervals: (500 + 700 + 900) /
                    // (10000 × 3) = 0.07 per km.
                    revisions = if (interval > 0.0) total / (interval * 3.0) else 0.0
                }
                if (config.optBoolean("payBrakes", true)) {
                    val brakeLife = positiveOrZero(config.optDouble("brakeLifeKm", 0.0))
                    if (brakeLife > 0.0) brakes = positiveOrZero(config.optDouble("brakeCost", 0.0)) / brakeLife
                }
                if (config.optBoolean("payShocks", true)) {
                    val shockLife = positiveOrZero(config.optDouble("shockLifeKm", 0.0))
                    shocks = if (shockLife > 0.0) positiveOrZero(config.optDouble("shockCost", 0.0)) / shockLife else 0.0
                }
            }
            var gearboxOil = 0.0
            var differentialOil = 0.0
            var transferCase = 0.0
            var otherVariable = 0.0
            if (paysMaintenance) {
                // Gearbox, differential and transfer-case oil are never charged for "electric",
                // but the otherVariable cost below still is.
                if ("electric" != powertrain) {
                    // An explicit flag always wins. Without one, the item is on only when both its
                    // cost and its interval are positive, so a config that never had the flag
                    // still counts items that are filled in.
                    val gearboxEnabled = if (config.has("gearboxOilEnabled")) {
                        config.optBoolean("gearboxOilEnabled", false)
                    } else {
                        config.optDouble("gearboxOilCost", 0.0) > 0.0 && config.optDouble("gearboxOilIntervalKm", 0.0) > 0.0
                    }
                    val differentialEnabled = if (config.has("differentialOilEnabled")) {
                        config.optBoolean("differentialOilEnabled", false)
                    } else {
                        config.optDouble("differentialOilCost", 0.0) > 0.0 && config.optDouble("differentialOilIntervalKm", 0.0) > 0.0
                    }
                    val transferEnabled = if (config.has("transferCaseOilEnabled")) {
                        config.optBoolean("transferCaseOilEnabled", false)
                    } else {
                        config.optDouble("transferCaseCost", 0.0) > 0.0 && config.optDouble("transferCaseIntervalKm", 0.0) > 0.0
                    }
                    if (gearboxEnabled) {
                        gearboxOil = costPerKm(config.optDouble("gearboxOilCost", 0.0), config.optDouble("gearboxOilIntervalKm", 0.0))
                    }
                    if (differentialEnabled) {
                        differentialOil = costPerKm(config.optDouble("differentialOilCost", 0.0), config.optDouble("differentialOilIntervalKm", 0.0))
                    }
                    if (transferEnabled) {
                        transferCase = costPerKm(config.optDouble("transferCaseCost", 0.0), config.optDouble("transferCaseIntervalKm", 0.0))
                    }
                }
                otherVariable = costPerKm(config.optDouble("otherVariableCost", 0.0), config.optDouble("otherVariableIntervalKm", 0.0))
            }
            var rentalExcessMonthly = 0.0
            var rentalExcessPerKm = 0.0
            // Excess mileage is charged only for rented cars with a limited plan and a positive
            // limit. Limit 5000, 6000 km a month and a rate of 0.5 give 1000 × 0.5 = 500 a month,
            // which is 500 / 6000 ≈ 0.0833 per km.
            if ("rented" == ownership && !config.optBoolean("rentalUnlimited", false)) {
                val limit = positiveOrZero(config.optDouble("rentalKmLimit", 0.0))
                val rate = positiveOrZero(config.optDouble("rentalExcessKmRate", 0.0))
                if (monthlyKm > limit && limit > 0.0) {
                    rentalExcessMonthly = (monthlyKm - limit) * rate
                    rentalExcessPerKm = if (monthlyKm > 0.0) rentalExcessMonthly / monthlyKm else 0.0
                }
            }
            val variablePerKm = propulsion + tires + revisions + brakes + shocks + gearboxOil + differentialOil + transferCase + otherVariable + rentalExcessPerKm
            // Only financed cars carry an instalment; paid-off cars start with no vehicle fixed
            // cost.
            var vehicleFixed = if ("financed" == ownership) positiveOrZero(config.optDouble("financePayment", 0.0)) + 0.0 else 0.0
            if ("rented" == ownership) {
                var rent = positiveOrZero(config.optDouble("rentalAmount", 0.0))
                val period = config.optString("rentalPeriod", "monthly")
                // Rent is converted to a monthly figure: 100 a day gives 100 × 365.25 / 12 =
                // 3043.75, and 500 a week gives 500 × 52 / 12 ≈ 2166.67; any other period is taken
                // as monthly.
                if ("daily" == period) {
                    rent = rent * 365.25 / 12.0
                } else if ("weekly" == period) {
                    rent = rent * 52.0 / 12.0
                }
                vehicleFixed = vehicleFixed + rent + positiveOrZero(config.optDouble("rentalOtherFeesMonthly", 0.0))
            }
            val washCost = positiveOrZero(config.optDouble("washCost", 0.0))
            val washPerMonth = positiveOrZero(config.optDouble("washPerMonth", 0.0))
            // Washing follows the same explicit-flag-or-inferred rule as the oil items; the
            // monthly cost is cost per wash × washes per month.
            val paysWash = if (config.has("paysWash")) config.optBoolean("paysWash", false) else washCost > 0.0 && washPerMonth > 0.0
            val washMonthly = if (paysWash) washCost * washPerMonth else 0.0
            val finesMonthly = positiveOrZero(config.optDouble("finesMonthly", 0.0))
            val maintenanceReserve = if (paysMaintenance) positiveOrZero(config.optDouble("maintenanceReserveMonthly", 0.0)) else 0.0
            var insurance = positiveOrZero(config.optDouble("insuranceMonthly", 0.0))
            var annualTaxes = positiveOrZero(config.optDouble("annualTaxes", 0.0))
            // Insurance and taxes are counted when the flag says so or, if no flag is present,
            // whenever their amount is positive.
            val paysInsurance = if (config.has("paysInsurance")) config.optBoolean("paysInsurance", false) else insurance > 0.0
            val paysTaxes = if (config.has("paysTaxes")) config.optBoolean("paysTaxes", false) else annualTaxes > 0.0
            if (!paysInsurance) insurance = 0.0
            if (!paysTaxes) annualTaxes = 0.0
            val taxesMonthly = annualTaxes / 12.0
            val garage = positiveOrZero(config.optDouble("garageMonthly", 0.0))
            val otherFixed = positiveOrZero(config.optDouble("otherFixedMonthly", 0.0))
            // Depreciation never applies to rented cars. The rate is clamped to 0..100 %; a value
            // of 60000 at 10 % gives 60000 × 0.1 / 12 = 500 a month.
            val depreciation = if ("rented" != ownership && config.optBoolean("includeDepreciation", false)) {
                val vehicleValue = positiveOrZero(config.optDouble("vehicleValue", 0.0))
                Math.max(0.0, Math.min(100.0, config.optDouble("annualDepreciationRate", 0.0))) / 100.0 * vehicleValue / 12.0
            } else {
                0.0
            }
            val fixedMonthly = vehicleFixed + washMonthly + finesMonthly + maintenanceReserve + insurance + taxesMonthly + garage + otherFixed + depreciation
            val variableMonthly = variablePerKm * monthlyKm
            val totalMonthly = fixedMonthly + variableMonthly
            // With zero monthly km, both per-km figures are 0 while the monthly totals are still
            // reported.
            val effectivePerKm = if (monthlyKm > 0.0) totalMonthly / monthlyKm else 0.0
            val fixedPerKm = if (monthlyKm > 0.0) fixedMonthly / monthlyKm else 0.0
            costs.put("propulsionPerKm", round4(propulsion))
            costs.put("tiresPerKm", round4(tires))
            costs.put("revisionsPerKm", round4(revisions))
            costs.put("brakesPerKm", round4(brakes))
            costs.put("shocksPerKm", round4(shocks))
            costs.put("gearboxOilPerKm", round4(gearboxOil))
            costs.put("differentialOilPerKm", round4(differentialOil))
            costs.put("transferCasePerKm", round4(transferCase))
            costs.put("otherVariablePerKm", round4(otherVariable))
            costs.put("rentalExcessPerKm", round4(rentalExcessPerKm))
            costs.put("variablePerKm", round4(variablePerKm))
            costs.put("fixedMonthly", round2(fixedMonthly))
            costs.put("variableMonthly", round2(variableMonthly))
            costs.put("totalMonthly", round2(totalMonthly))
            costs.put("effectivePerKm", round4(effectivePerKm))
            costs.put("fixedPerKm", round4(fixedPerKm))
            costs.put("vehicleFixedMonthly", round2(vehicleFixed))
            costs.put("washMonthly", round2(washMonthly))
            costs.put("finesMonthly", round2(finesMonthly))
            costs.put("maintenanceReserveMonthly", round2(maintenanceReserve))
            costs.put("insuranceMonthly", round2(insurance))
            costs.put("annualTaxes", round2(annualTaxes))
            costs.put("taxesMonthly", round2(taxesMonthly))
            costs.put("garageMonthly", round2(garage))
            costs.put("otherFixedMonthly", round2(otherFixed))
            costs.put("depreciationMonthly", round2(depreciation))
            costs.put("rentalExcessMonthly", round2(rentalExcessMonthly))
            costs.put("monthlyKm", round2(monthlyKm))
            costs.put("ownership", ownership)
            costs.put("powertrain", powertrain)
        } catch (_: JSONException) {
        }
        return costs
    }

    /**
     * Copies the accessibility tree under info into TextGroup nodes and returns it as ScreenText,
     * together with a structural hash, the number of nodes read and a completeness flag. The walk
     * stops early when guard turns false, after 1800 nodes, below depth 48 or after 60000
     * characters of text. Every node taken from or left in the queue is recycled, info included,
     * so the caller must not use info afterwards.
     */
    @JvmStatic
    fun captureTree(info: AccessibilityNodeInfo, reader: NodeTextReader, guard: ActiveCheck): CapturedTree {
        val root = TextGroup()
        val queue = ArrayDeque<NodeHolder>()
        queue.add(NodeHolder(info, root, 0))
        var complete = true
        var visited = 0
        var hash = -3750763034362895579L
        var nodeCount = 1
        var totalChars = 0
        try {
            while (queue.isNotEmpty()) {
                // The guard is checked before each node and again before each child, so cancelling
                // takes effect within one child fetch; any early stop clears complete.
                if (!guard.asBoolean) {
                    complete = false
                    break
                }
                val entry = queue.remove()
                val node = entry.node
                try {
                    var text = ""
                    try {
                        // A RuntimeException while reading text keeps the node with empty text and
                        // marks the capture incomplete instead of aborting.
                        text = (reader.service as TripService).readNodeText(node)
                    } catch (_: RuntimeException) {
                        complete = false
                    }
                    // Text is cut to whatever remains of the 60000-character budget, so the total
                    // never goes past the limit.
                    val remaining = Math.max(0, 60000 - totalChars)
                    if (text.length > remaining) {
                        text = text.substring(0, remaining)
                    }
                    totalChars += text.length
                    visited++
                    val target = entry.texts
                    val depth = entry.index
                    target.label = text
                    // A childCount failure counts the node as having no children and marks the
                    // capture incomplete.
                    val childCount = try {
                        Math.max(0, node.childCount)
                    } catch (_: RuntimeException) {
                        complete = false
                        0
                    }
                    // FNV-1a style hash over depth, child count and text of every visited node
                    var mixed = (childCount.toLong() xor ((hash xor depth.toLong()) * 1099511628211L)) * 1099511628211L
                    for (ch in text) {
                        mixed = (mixed xor ch.code.toLong()) * 1099511628211L
                    }
                    // The hash mixes depth, child count and text for each node in visiting order,
                    // so identical text in a different structure or order gives a different hash.
                    hash = (mixed xor 0xffffL) * 1099511628211L
                    if (nodeCount < 1800 && depth < 48 && totalChars < 60000) {
                        // Small nodes are walked forward; large ones only their last 128 children, backwards
                        val skipped = Math.max(0, childCount - 128)
                        val forward = childCount <= 32
                        var index = if (forward) skipped else childCount - 1
                        val end = if (forward) childCount else skipped - 1
                        val step = if (forward) 1 else -1
                        // nodeCount includes the root and counts every child queued, so at most
                        // 1800 nodes are ever fetched even when some of them are never read.
                        while (index != end && nodeCount < 1800) {
                            if (!guard.asBoolean) {
                                complete = false
                                break
                            }
                            val child = try {
                                node.getChild(index)
                            } catch (_: RuntimeException) {
                                index += step
                                complete = false
                                continue
                            }
                            // A null child is skipped without marking the capture incomplete.
                            if (child == null) {
                                index += step
                                continue
                            }
                            val childTarget = TextGroup()
                            val childEntry = NodeHolder(child, childTarget, depth + 1)
                            // Forward children go to the queue front with addFirst, so the last of
                            // them is read next (depth first). Backward children are appended for
                            // later. In both cases the items list ends up in on-screen order:
                            // forward uses add, and backward inserts each earlier child at index
                            // 0.
                            if (forward) {
                                target.items.add(childTarget)
                                queue.addFirst(childEntry)
                            } else {
                                target.items.add(0, childTarget)
                                queue.addLast(childEntry)
                            }
                            nodeCount++
                            index += step
                        }
                    }
                } finally {
                    // Each dequeued node is recycled after its children have been fetched; the
                    // outer finally recycles the nodes still queued after a break or an exception.
                    node.recycle()
                }
            }
        } finally {
            while (queue.isNotEmpty()) {
                queue.remove().node.recycle()
            }
        }
        return CapturedTree(toTextNode(root), hash, visited, complete)
    }

    /**
     * Checks beta access and delivers the result on the main looper. Without a login it reports
     * failure at once. Within 30 s of the last attempt, unless force is set, it reports a cached
     * success with the stored message and update status. Otherwise it records the attempt time and
     * starts a background check.
     */
    @JvmStatic
    fun checkBeta(context: Context, force: Boolean, callback: ResultCallback?) {
        val app = context.applicationContext
        if (!isAuthorized(app)) {
            postResult(callback, authResponse(false, false, "Login beta necessário."))
            return
        }
        val now = System.currentTimeMillis()
        val last = betaPrefs(app).getLong("last_attempt", 0L)
        // The time is saved before the thread starts, so any call within 30 s gets the cached
        // answer even while the first check is still running or has failed.
        if (!force && now - last < 30_000L) {
            // isAuthorized already returned true above, so the fallback message used here is
            // always the authorized one.
            val cached = authResponse(true, true,
                betaPrefs(app).getString("server_message", if (isAuthorized(app)) "Acesso beta autorizado." else "Faça login para acessar o beta."))
            try { cached.put("update", updateStatus(app)) } catch (_: Exception) {}
            postResult(callback, cached)
            return
        }
        betaPrefs(app).edit().putLong("last_attempt", now).apply()
        val token = loadToken(app)
        Thread(BetaCheckTask(app, token, force, callback), "evo-beta-check").start()
    }

    /**
     * When high is below low, high is raised to low, so the result is low: clamp(5, 10, 3) = 10.
     */
    @JvmStatic
    fun clamp(value: Int, low: Int, high: Int): Int {
        return Math.max(low, Math.min(Math.max(low, high), value))
    }

    /**
     * Trims control characters and spaces at both ends and replaces each inner run of whitespace
     * with one space; null gives "".
     */
    @JvmStatic
    fun collapseWhitespace(text: String?): String {
        if (text != null) {
            return text.trim { it <= ' ' }.replace(Regex("\\s+"), " ")
        }
        return ""
    }

    @JvmStatic
    fun clearUpdateFiles(context: Context) {
        updatePrefs(context).edit().clear().apply()
        // The same cached APK path is deleted in denyAccess; the result of delete() is ignored.
        val apk = File(File(context.cacheDir, "updates"), "update.apk")
        if (apk.exists()) {
            apk.delete()
        }
    }

    /**
     * Revokes beta access: the token and schema are dropped, the state is set to "denied" with the
     * message that betaStatus then shows, update data and the cached APK are removed, the feature
     * switch in OfferUtils prefs is turned off, and PopupAction(1) is posted on the main thread.
     * installation_id and the Keystore key are kept.
     */
    @JvmStatic
    fun denyAccess(context: Context, message: String) {
        betaPrefs(context).edit()
            .putBoolean("authorized", false)
            .remove("token")
            .remove("token_blob")
            .remove("places_schema")
            .putString("server_state", "denied")
            .putString("server_message", message)
            .apply()
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().clear().apply()
        val apk = File(File(context.cacheDir, "updates"), "update.apk")
        if (apk.exists()) {
            apk.delete()
        }
        OfferUtils.prefs(context).edit().putBoolean("enabled", false).apply()
        Handler(Looper.getMainLooper()).post(PopupAction(1))
    }

    /**
     * Builds a node's subtree text after its children (post-order) and records at most one offer
     * match for that subtree in matches. size marks where this subtree's matches begin, so
     * matches.size - size is the number the children found. The returned text is the node's own
     * text, "\n", then each child's text followed by "\n", cut to 60000 characters. Depth beyond
     * 50 contributes "".
     */
    @JvmStatic
    fun collectText(node: ScreenText?, matches: ArrayList<OfferMatch>, depth: Int, platform: Platform): String {
        if (depth > 50) return ""
        val size = matches.size
        val builder = StringBuilder()
        for (child in node!!.children) {
            builder.append(collectText(child, matches, 1 + depth, platform))
            builder.append('\n')
        }
        var childText = builder.toString()
        val text = node.text
        var combined = text + "\n" + childText
        // For the UBER platform, a subtree without the currency marker R$ cannot hold a fare, so
        // its text is passed up without any parsing.
        if (platform == Platform.UBER && combined.indexOf("R\$") < 0) {
            if (combined.length > 60000) {
                combined = combined.substring(0, 60000)
            }
            return combined
        }
        // When a child produced exactly one match and this node's own text has a fare, the node's
        // own parse can replace the match: for the same location, when its fare is more than 0.01
        // higher or it is a consecutive point of the child's offer.
        if (platform == Platform.UBER && matches.size == size + 1 && TripTextParser.extractFare(text) > 0.0) {
            val own = OfferParser.parseTrip(text, false, platform)
            val last = matches[size]
            if (own != null && TripTextParser.isSameLocation(own, last.offer)) {
                val previous = last.offer
                if (previous.fare + 0.01 < TripTextParser.extractFare(text) || TripTextParser.isConsecutivePoint(own, text, previous, last.text)) {
                    matches[size] = OfferMatch(own, text)
                }
            } else if (own == null && TripTextParser.hasFare(text) && last.offer.fare + 0.01 < TripTextParser.extractFare(text)) {
                matches.removeAt(size)
            }
        }
        if (matches.size == size) {
            val own = OfferParser.parseTrip(text, false, platform)
            if (own == null) {
                // Whitespace is removed before the containment test, so own text "R$ 12,00" inside
                // children text "R$12,00" counts as already present and the children text is
                // parsed alone, without the duplicate.
                val compactText = text.replace(Regex("\\s+"), "").trim { it <= ' ' }
                val compactChildren = childText.replace(Regex("\\s+"), "").trim { it <= ' ' }
                if (compactText.isEmpty() || !compactChildren.contains(compactText)) {
                    childText = combined
                }
                val parsed = OfferParser.parseTrip(childText, false, platform)
                if (parsed != null) {
                    matches.add(OfferMatch(parsed, childText))
                }
            } else {
                matches.add(OfferMatch(own, text))
            }
        }
        // A match whose own text does not look like an offer screen takes the wider combined text,
        // keeping the parsed offer, when that text does look like one.
        if (matches.size == size + 1 && !OfferParser.isOfferScreen(matches[size].text, platform) && OfferParser.isOfferScreen(combined, platform)) {
            val last = matches[size]
            matches[size] = OfferMatch(last.offer, combined)
        }
        if (combined.length > 60000) {
            combined = combined.substring(0, 60000)
        }
        return combined
    }

    /**
     * For example price 6.0 and 12 km per litre give 0.5 per km; zero or invalid efficiency gives
     * 0.
     */
    @JvmStatic
    fun fuelCostPerKm(fuelPrice: Double, kmPerLiter: Double): Double {
        val price = positiveOrZero(fuelPrice)
        val efficiency = positiveOrZero(kmPerLiter)
        return if (efficiency > 0.0) price / efficiency else 0.0
    }

    /**
     * Compares numerically over the first three parts, so "1.10.0" is greater than "1.9.5";
     * missing parts count as 0, so "1.2" equals "1.2.0" and null equals "0.0.0".
     */
    @JvmStatic
    fun compareVersions(left: String?, right: String?): Int {
        val leftParts = parseVersion(left)
        val rightParts = parseVersion(right)
        for (i in 0 until 3) {
            val a = leftParts[i]
            val b = rightParts[i]
            if (a != b) {
                return if (a < b) -1 else 1
            }
        }
        return 0
    }

    /**
     * A null callback is ignored; otherwise the result is posted to the main looper wrapped in
     * PostedTask code 19, so callers on background threads can pass UI callbacks.
     */
    @JvmStatic
    fun postResult(callback: ResultCallback?, result: JSONObject) {
        if (callback == null) return
        Handler(Looper.getMainLooper()).post(PostedTask(19, callback, result))
    }

    @JvmStatic
    fun postResponse(callback: ServerResponseHandler, result: JSONObject) {
        // Same delivery as postResult, with PostedTask code 16; here the callback cannot be null.
        Handler(Looper.getMainLooper()).post(PostedTask(16, callback, result))
    }

    /**
     * Equality is on ordered lists, so a selection only matches a preset in POPUP_FIELDS order,
     * which normalizePopupFields guarantees. For example [perKm, perHour, alerts] is "compact" and
     * [fare, net] is "custom".
     */
    @JvmStatic
    fun presetName(fields: ArrayList<String>): String {
        val compact = arrayListOf("perKm", "perHour", "alerts")
        val balanced = arrayListOf("fare", "trip", "perKm", "perHour", "alerts")
        val complete = listOf(*POPUP_FIELDS)
        if (fields == compact) return "compact"
        if (fields == balanced) return "balanced"
        if (fields == complete) return "complete"
        return "custom"
    }

    /**
     * Builds device fields for server requests. The only exception that can escape is a
     * JSONException from a put outside the try blocks.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun deviceInfo(c: Context): JSONObject {
        var signingHash = ""
        val info = JSONObject()
        var deviceId: String? = null
        try {
            val androidId = Settings.Secure.getString(c.contentResolver, "android_id")
            if (androidId != null && androidId.trim { it <= ' ' }.isNotEmpty()) {
                val md = MessageDigest.getInstance("SHA-256")
                // Hashing the package name with ANDROID_ID gives an app-specific id; it is written
                // as 64 lowercase hex characters.
                val hash = md.digest((c.packageName + ":" + androidId).toByteArray(Charsets.UTF_8))
                val builder = StringBuilder()
                for (b in hash) builder.append(String.format(Locale.ROOT, "%02x", b))
                deviceId = builder.toString()
            }
        } catch (_: Exception) {
        }
        // When ANDROID_ID is missing, blank or cannot be read, a random UUID is created once and
        // kept in "installation_id", which denyAccess does not remove.
        if (deviceId == null) {
            val prefs = betaPrefs(c)
            deviceId = prefs.getString("installation_id", "")!!
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString()
                prefs.edit().putString("installation_id", deviceId).apply()
            }
        }
        info.put("device_id", deviceId)
        info.put("device_name", (Build.MANUFACTURER + " " + Build.MODEL).trim { it <= ' ' })
        info.put("android_version", Build.VERSION.RELEASE)
        val version = try { c.packageManager.getPackageInfo(c.packageName, 0).versionName } catch (_: Exception) { "unknown" }
        info.put("app_version", version)
        info.put("package_name", c.packageName)
        try {
            val packageManager = c.packageManager
            val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
                packageManager.getPackageInfo(c.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            } else {
                packageManager.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // The signing hash is uppercase hex of the first signer's certificate, or "" when it
            // cannot be read.
            if (signers != null && signers.isNotEmpty()) {
                val hash = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())
                val builder = StringBuilder()
                for (b in hash) builder.append(String.format(Locale.ROOT, "%02X", b))
                signingHash = builder.toString()
            }
        } catch (_: Exception) {
        }
        info.put("signing_sha256", signingHash)
        return info
    }

    @JvmStatic
    fun isDashcamEnabled(c: Context): Boolean {
        return OfferUtils.prefs(c).getBoolean("dashcamEnabled", false)
    }

    /**
     * Turns a captured screen into ride offers. changed says whether the whole text looks like an
     * offer screen, and an empty list with changed false means there are no offers. The NINETYNINE
     * and UBER platforms get their own strategies first and return early when they find offers;
     * otherwise the matches from collectText are used.
     */
    @JvmStatic
    fun parseOffers(tree: ScreenText?, platform: Platform): ScanResult {
        val matches = ArrayList<OfferMatch>()
        val text = collectText(tree, matches, 0, platform)
        val result = ScanResult()
        result.changed = OfferParser.isOfferScreen(text, platform)
        val offers = result.items
        val appName = platform.displayName
        if (platform == Platform.NINETYNINE) {
            val listed = OfferParser.parseAllTrips(text)
            // For NINETYNINE, a list parse over the whole text wins when it finds trips and the
            // text is offer-like by either check.
            if (listed.isNotEmpty() && (result.changed || OfferParser.looksLikeRideOffer(text))) {
                result.changed = true
                offers.addAll(listed)
                return result
            }
            val unique = LinkedHashMap<String, RideOffer>()
            for (match in matches) {
                if (!OfferParser.isOfferScreen(match.text, platform) && !OfferParser.looksLikeRideOffer(match.text)) continue
                val offer = match.offer
                // Each match is rebuilt with the platform's display name; duplicates by key keep
                // the last offer at the first offer's position.
                unique[offer.key()] = RideOffer(offer.fare, offer.km, offer.minutes, offer.radar, offer.approximate,
                    offer.pickupAddress, offer.dropoffAddress, offer.tags, offer.note, offer.rating, offer.count, offer.category, appName)
            }
            if (unique.isNotEmpty()) {
                result.changed = true
                offers.addAll(unique.values)
                return result
            }
        }
        if (platform == Platform.UBER) {
            // Commas not preceded by a digit become line breaks, so a decimal such as "1,5 km"
            // stays intact while comma-separated text is split into lines.
            val cleaned = TripTextParser.normalizeText(text).replace(Regex("(?<![0-9]),"), "\n")
            val normalized = OfferParser.normalize(cleaned)
            var radarOffers: List<RideOffer> = emptyList()
            // Radar parsing runs only when a radar or matching keyword is present and no history,
            // summary or completed-trip keyword is.
            if ((normalized.contains("radar de viagens") || normalized.contains("trip radar") || normalized.contains("corresponder") || normalized.contains("selecionar"))
                && !normalized.contains("historico") && !normalized.contains("resumo da viagem") && !normalized.contains("viagem concluida")) {
                val starts = ArrayList<Int>()
                val matcher = TripTextParser.MONEY_PATTERN.matcher(cleaned)
                // More than 12 fares means this is not a trip radar list
                var tooMany = false
                while (matcher.find()) {
                    val after = cleaned.substring(matcher.end())
                    val before = cleaned.substring(Math.max(0, matcher.start() - 60), matcher.start())
                    // A fare counts as the start of a radar card only if it is not a per-unit
                    // rate, an included amount, an extra, a toll or a tip.
                    if (!OfferParser.PER_UNIT_SUFFIX.matcher(after).find() && !OfferParser.INCLUDED_SUFFIX.matcher(after).find()
                        && !OfferParser.EXTRA_PREFIX.matcher(before).find() && !OfferParser.TOLL_TIP_PREFIX.matcher(before).find()
                        && !OfferParser.TOLL_TIP_SUFFIX.matcher(after).find()) {
                        var start = matcher.start()
                        val from = Math.max(0, start - 80)
                        val categoryPattern = Pattern.compile("(?i)(?:uberx|uber x|comfort|uber black|black|uber green|green|prioridade)\\s*[,|\u2022:]?\\s*\$")
                        val categoryMatcher = categoryPattern.matcher(cleaned.substring(from, start))
                        // A category label within the 80 characters before the fare moves the
                        // start back to the label, so the label stays in the same card as its
                        // fare.
                        if (categoryMatcher.find()) {
                            start = categoryMatcher.start() + from
                        }
                        starts.add(start)
                        if (starts.size > 12) {
                            tooMany = true
                            break
                        }
                    }
                }
                if (!tooMany) {
                    val unique = LinkedHashMap<String, RideOffer>()
                    for (index in 0 until starts.size) {
                        val end = if (index + 1 < starts.size) starts[index + 1] else cleaned.length
                        if (end > starts[index]) {
                            // Each card runs from its start to the next start, or to the end of
                            // the text for the last card.
                            val segment = cleaned.substring(starts[index], end)
                            if (!OfferParser.normalize(segment).contains("exclusivo")) {
                                // The "Radar de viagens" prefix and the true argument make each
                                // card parse in radar context, and every radar offer is flagged
                                // true.
                                val offer = OfferParser.parseTrip("Radar de viagens\n" + segment, true, Platform.UBER)
                                if (offer != null) {
                                    val radarOffer = RideOffer(offer.fare, offer.km, offer.minutes, true, offer.approximate,
                                        offer.pickupAddress, offer.dropoffAddress, offer.tags, offer.note, offer.rating, offer.count, offer.category, "Uber Driver")
                                    unique[radarOffer.key()] = radarOffer
                                }
                            }
                        }
                    }
                    radarOffers = ArrayList(unique.values)
                }
            }
            if (radarOffers.isNotEmpty()) {
                result.changed = true
                val unique = LinkedHashMap<String, RideOffer>()
                for (offer in radarOffers) {
                    // Radar offers go in first, then every collectText match, all through
                    // addOffer, so duplicates are merged by its same-trip rules; a match is
                    // flagged false only when its text contains "exclusivo".
                    addOffer(unique, offer)
                }
                for (match in matches) {
                    val offer = match.offer
                    val isOffer = !OfferParser.normalize(match.text).contains("exclusivo")
                    addOffer(unique, RideOffer(offer.fare, offer.km, offer.minutes, isOffer, offer.approximate,
                        offer.pickupAddress, offer.dropoffAddress, offer.tags, offer.note, offer.rating, offer.count, offer.category, appName))
                }
                offers.addAll(unique.values)
                return result
            }
        }
        if (!result.changed) return result
        for (match in matches) {
            val offer = match.offer
            // A match's flag comes from its own text, and the whole screen's radar check is used
            // as the default.
            val actionable = OfferParser.isRadarOffer(match.text, OfferParser.isRadarOffer(text, false))
            offers.add(RideOffer(offer.fare, offer.km, offer.minutes, actionable, offer.approximate,
                offer.pickupAddress, offer.dropoffAddress, offer.tags, offer.note, offer.rating, offer.count, offer.category, appName))
        }
        return result
    }

    @JvmStatic
    fun isAuthorized(c: Context): Boolean {
        // Both the stored flag and a non-empty decrypted token are required, so a token that can
        // no longer be decrypted also counts as logged out.
        return betaPrefs(c).getBoolean("authorized", false) && loadToken(c).isNotEmpty()
    }

    /**
     * Writes two uppercase hex digits per byte, for example [0x0A, 0xFF] gives "0AFF"; empty input
     * gives "".
     */
    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String {
        val builder = StringBuilder()
        for (b in bytes) {
            builder.append(String.format(Locale.ROOT, "%02X", b))
        }
        return builder.toString()
    }

    @JvmStatic
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Any failure, including a missing PowerManager service, is reported as false.
        return try {
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            false
        }
    }

    @JvmStatic
    fun isUpdateRequired(c: Context): Boolean {
        // Prunes first, so once the installed version reaches the required one this returns false
        // and the stored update is gone.
        clearUpdateFilesIfCurrentOrNewer(c)
        return updatePrefs(c).getBoolean("required", false)
    }

    /**
     * Joins with bare commas; an empty list gives "". popupFields splits on commas again, and none
     * of the POPUP_FIELDS names contains one.
     */
    @JvmStatic
    fun joinFields(fields: List<String>): String {
        val builder = StringBuilder()
        for (field in fields) {
            if (builder.length > 0) {
                builder.append(',')
            }
            builder.append(field)
        }
        return builder.toString()
    }

    @JvmStatic
    fun popupFields(c: Context): ArrayList<String> {
        val prefs = OfferUtils.prefs(c)
        // An absent preference falls back to the default five-field selection, and
        // normalizePopupFields drops anything unknown.
        val stored = prefs.getString("popupFields", "fare,trip,perKm,perHour,alerts")!!
        var fields = normalizePopupFields(listOf(*stored.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()))
        // Migrate stored selections from older schemas to the current field order
        if (prefs.getInt("popupFieldsSchema", 0) < 4) {
            val selected: Set<String> = LinkedHashSet(fields)
            fields = ArrayList()
            for (name in POPUP_FIELDS) {
                if (selected.contains(name)) fields.add(name)
            }
            // normalizePopupFields never returns an empty list, so this fallback to the defaults
            // only applies if that changes.
            if (fields.isEmpty()) {
                fields = normalizePopupFields(listOf(*"fare,trip,perKm,perHour,alerts".split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()))
            }
            val preset = presetName(fields)
            prefs.edit()
                .putString("popupFields", joinFields(fields))
                .putString("popupPreset", preset)
                .putInt("popupFieldsSchema", 4)
                .apply()
        }
        return fields
    }
}
