/*
 * Runs one deferred action chosen by the integer type, casting target, arg1 and arg2 to whatever
 * that branch expects, so a caller must pass exactly those types or run() throws
 * ClassCastException. The branches remove a finished request record, call a page function in the
 * activity's WebView, make beta server calls whose outcome reaches a ServerResponseHandler through
 * BetaHelper.postResult, download and verify an APK into the cache directory, keep camera surface
 * and listener bookkeeping, start emoji font loading, and swap a LiveData observer. Any type value
 * not listed falls through to the last branch.
 */
package app.tasks

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import android.util.Log
import android.view.Surface
import androidx.emoji2.text.j_2
import androidx.emoji2.text.n_2
import dualcamera.DualSurfaceProcessor
import camera.CameraCaptureHolder
import camera.CameraSession
import app.camera.SurfaceCallbackHolder
import app.emoji.EmojiInitializer
import app.events.ListenerDispatcher
import app.monitor.RequestMonitor
import core.ExecutorListener
import core.LiveDataObserver
import app.overlay.BetaHelper
import app.overlay.LiveDataObservable
import app.overlay.ServerResponseHandler
import app.preview.SurfaceViewHolder
import app.request.RequestRecord
import capture.SurfaceRequest
import util.AppLog
import app.text.EmojiInitCallback
import app.text.FontProviderHelper
import br.com.zalnevel.driver.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.HashSet
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

// Runs one of several deferred actions, selected by [type].
class TaskRunnable(
    val target: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            11 -> {
                val monitor = target as RequestMonitor
                val captureHolder = arg1 as CameraCaptureHolder
                val record = arg2 as RequestRecord
                Log.d("RequestMonitor", "RequestListener $captureHolder done $monitor")
                // Dropping the record from monitor.requests is the whole effect; the capture
                // holder is only logged.
                monitor.requests.remove(record)
            }
            10 -> {
                val activity = target as MainActivity
                val webView = activity.webView
                // With no WebView the call is silently dropped.
                if (webView != null) {
                    val fn = arg1 as String
                    val json = arg2 as JSONObject
                    // The script checks window.fn before calling it, so a page without that
                    // function does nothing; for fn "onData" and {"a":1} it becomes
                    // window.onData&&onData({"a":1}), the JSON text acting as an object literal.
                    val script = "window.${fn}&&${fn}($json)"
                    webView.evaluateJavascript(script, null)
                }
            }
            9 -> {
                val ctx = target as Context
                val callback = arg1 as String
                val handler = arg2 as ServerResponseHandler
                // A throw while building or sending the request posts the offline message and
                // returns before any body is read.
                val body = try {
                    val prefs = BetaHelper.betaPrefs(ctx)
                    // places_schema defaults to 1, so only a stored value of 2 or more selects the
                    // v2 places endpoint; otherwise the v1 zones endpoint is used.
                    val path = if (prefs.getInt("places_schema", 1) >= 2) "/api/v2/places/official" else "/api/v1/zones/official"
                    BetaHelper.postJson(ctx, path, BetaHelper.deviceInfo(ctx), callback)
                } catch (error: Exception) {
                    BetaHelper.postResult(handler, BetaHelper.authResponse(false, true, "Servidor indisponível. Tente novamente quando estiver online."))
                    return
                }
                val json = body.body as JSONObject
                try {
                    // Success needs both HTTP 200 and ok true in the body; a 200 with ok false
                    // falls to the generic error branch and reports the server's message.
                    if (body.code == 200 && json.optBoolean("ok", false)) {
                        BetaHelper.postResult(handler, json)
                    } else if (body.code == 401 || body.code == 403) {
                        val message = json.optString("message", "Acesso beta revogado.")
                        BetaHelper.revokeAccess(ctx, message)
                        BetaHelper.postResult(handler, BetaHelper.authResponse(false, false, message))
                    } else {
                        BetaHelper.postResult(handler, BetaHelper.authResponse(false, true, json.optString("message", "Não foi possível baixar os locais.")))
                    }
                } catch (error: Exception) {
                    // A failure while handling the response is reported with the same offline
                    // message as a failed request.
                    BetaHelper.postResult(handler, BetaHelper.authResponse(false, true, "Servidor indisponível. Tente novamente quando estiver online."))
                }
            }
            8 -> {
                val ctx = target as Context
                val token = arg1 as String
                val handler = arg2 as ServerResponseHandler
                try {
                    // The result is ignored; the local sign-out response below is posted whether
                    // or not the server call succeeds.
                    BetaHelper.postJson(ctx, "/api/v1/beta/logout", BetaHelper.deviceInfo(ctx), token)
                } catch (error: Exception) {
                    // Logout on the server is best effort.
                }
                BetaHelper.postResult(handler, BetaHelper.authResponse(true, false, "Sessão encerrada."))
            }
            7 -> {
                val ctx = target as Activity
                val callback = arg1 as String
                val handler = arg2 as ServerResponseHandler
                // The data is written to the .part file and renamed to update.apk only after every
                // check passes, so a partial download never sits under the final name.
                val directory = File(ctx.cacheDir, "updates")
                val output = File(directory, "update.apk")
                val temporary = File(directory, "update.apk.part")
                try {
                    if (!directory.exists() && !directory.mkdirs()) {
                        throw IOException("Não foi possível preparar a pasta de atualização.")
                    }
                    // A leftover part file from an earlier attempt is removed so the stream starts
                    // on an empty file.
                    if (temporary.exists()) temporary.delete()
                    // The path stored in update prefs, or a default when none is stored, is
                    // appended to a fixed host; the protocol check rejects any non-https URL
                    // before connecting.
                    val url = URL("https://updates-server.example" + BetaHelper.updatePrefs(ctx).getString("download_path", "/api/v1/app/update/download"))
                    if (!"https".equals(url.protocol, true)) throw IOException("HTTPS obrigatório")
                    val connection = (url.openConnection() as HttpsURLConnection).apply {
                        connectTimeout = 6000
                        readTimeout = 20000
                        requestMethod = "GET"
                        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check
                        // below.
                        instanceFollowRedirects = false
                        // The callback string is sent as the bearer token.
                        setRequestProperty("Authorization", "Bearer $callback")
                        setRequestProperty("Accept", "application/vnd.android.package-archive")
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    // Stream the APK into the temporary file, hashing it and enforcing the size limit.
                    try {
                        val code = connection.responseCode
                        if (code != HttpURLConnection.HTTP_OK) throw IOException("Servidor retornou HTTP $code")
                        // An advertised length above the limit fails before reading; an unknown
                        // length (-1) passes, and the running total below enforces the same limit
                        // while streaming.
                        if (connection.contentLengthLong > 157286400L) throw IOException("APK excede o limite permitido.")
                        connection.inputStream.use { input ->
                            FileOutputStream(temporary).use { fileOutput ->
                                val buffer = ByteArray(32768)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    total += read
                                    // The check comes before hashing and writing, so the buffer
                                    // that crosses the limit is neither hashed nor written.
                                    if (total > 157286400L) throw IOException("APK excede o limite permitido.")
                                    digest.update(buffer, 0, read)
                                    fileOutput.write(buffer, 0, read)
                                }
                                fileOutput.flush()
                            }
                        }
                    } finally {
                        // disconnect runs whether the stream finishes or throws.
                        connection.disconnect()
                    }
                    // Fewer than 1024 bytes is rejected as an invalid file.
                    if (total < 1024) throw IOException("Arquivo de atualização inválido.")
                    val actualHash = BetaHelper.bytesToHex(digest.digest())
                    val expectedHash = BetaHelper.updatePrefs(ctx).getString("sha256", "")!!
                    // The stored hash is compared ignoring case, since the hex text may be upper
                    // or lower case.
                    if (expectedHash.isNotEmpty() && !expectedHash.equals(actualHash, true)) throw IOException("A integridade do APK não confere.")
                    // Any exception from the signature check falls into the catch below, which
                    // deletes the part file.
                    BetaHelper.verifyApkSignature(ctx, temporary, BetaHelper.updatePrefs(ctx).getString("version", ""))
                    if (output.exists() && !output.delete()) throw IOException("Não foi possível substituir o APK anterior.")
                    if (!temporary.renameTo(output)) throw IOException("Não foi possível finalizar o download.")
                    // The flags change only after the rename, so pending_install true means
                    // update.apk is in place.
                    BetaHelper.updatePrefs(ctx).edit().putBoolean("downloading", false).putBoolean("pending_install", true).apply()
                    // Success is reported through PostedTask type 15 on the main looper, not
                    // through postResult.
                    Handler(Looper.getMainLooper()).post(PostedTask(15, ctx, handler))
                } catch (error: Exception) {
                    // Every failure deletes the part file and clears the downloading flag before
                    // reporting.
                    temporary.delete()
                    BetaHelper.updatePrefs(ctx).edit().putBoolean("downloading", false).apply()
                    val rawMessage = error.message
                    // Blank messages fall back to a generic text; line breaks are flattened.
                    val message = if (rawMessage != null && rawMessage.trim { it <= ' ' }.isNotEmpty()) {
                        // Line breaks become spaces, so "falha\nrede" becomes "falha rede"; a null
                        // or whitespace-only message uses the fallback text.
                        rawMessage.replace('\n', ' ').replace('\r', ' ')
                    } else {
                        "erro de conexão"
                    }
                    BetaHelper.postResult(handler, BetaHelper.messageResponse("Não foi possível baixar a atualização: $message", false))
                }
            }
            // Forwards the session and surface unchanged to the holder's callback.
            6 -> {
                (target as SurfaceCallbackHolder).callback.onSurfacePrepared(arg1 as CameraCaptureSession, arg2 as Surface)
            }
            0 -> {
                val client = target as EnabledSwitch
                // Exactly one runnable runs, chosen by the enabled flag as it is when the task
                // runs, not when it was created.
                if (client.enabled) (arg1 as Runnable).run() else (arg2 as Runnable).run()
            }
            1 -> {
                val dispatcher = target as ListenerDispatcher
                val event = arg1 as ListenerEvent
                val item = arg2 as MutableMap.MutableEntry<*, *>
                // Forwards the event and map entry as they are.
                dispatcher.dispatch(event, item)
            }
            2 -> {
                val client = target as DualSurfaceProcessor
                // Same choice as type 0, keyed on the processor's isReady flag at run time.
                if (client.isReady) (arg1 as Runnable).run() else (arg2 as Runnable).run()
            }
            3 -> {
                val viewHolder = target as SurfaceViewHolder
                val impl = viewHolder.state
                // reset runs in both cases, before the closing flag is read.
                impl.reset()
                // A pending close consumes this request: the flag is cleared, the request is
                // released and its callback gets null, and no surface is attached.
                if (impl.isClosing) {
                    impl.isClosing = false
                    (arg1 as SurfaceRequest).also {
                        it.release()
                        it.callback.onReleased(null)
                    }
                } else {
                    val listener = arg1 as SurfaceRequest
                    // The request, releasable and size are stored and the state is marked not
                    // ready until a surface is attached.
                    impl.listener = listener
                    impl.releasable = arg2 as Releasable
                    val renderSize = listener.size
                    impl.renderSize = renderSize
                    impl.isReady = false
                    // When no surface can be attached yet, setFixedSize asks the view for a
                    // surface of the requested size and the log notes that attachment is waiting.
                    if (!impl.tryAttachSurface()) {
                        AppLog.log("SurfaceViewImpl", "Wait for new Surface creation.")
                        impl.holder.surfaceView.holder.setFixedSize(renderSize.width, renderSize.height)
                    }
                }
            }
            4 -> {
                val initializer = target as EmojiInitializer
                val emojiCallback = arg1 as EmojiInitCallback
                val emojiExecutor = arg2 as ThreadPoolExecutor
                val ctx = initializer.context
                try {
                    // A missing provider is thrown so that it is reported through the catch below
                    // like any other failure.
                    val providerInfo = FontProviderHelper.findProvider(ctx) ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val providerHandle = providerInfo.a as n_2
                    val providerLock = providerHandle.d
                    // The executor is assigned inside a block synchronized on the handle's lock
                    // object.
                    synchronized(providerLock) { providerHandle.f = emojiExecutor }
                    val loadCallback = j_2(emojiCallback, emojiExecutor)
                    providerInfo.a.a(loadCallback)
                } catch (t: Throwable) {
                    // Throwable is caught, so errors as well as exceptions reach onFailure, and
                    // the executor is then shut down.
                    emojiCallback.onFailure(t)
                    emojiExecutor.shutdown()
                }
            }
            5 -> {
                val session = target as CameraSession
                val executorEntry = arg1 as Executor
                val entryListener = arg2 as ExecutorListener
                val registry = session.registry
                val listeners = registry.listeners as HashSet<ExecutorListener>
                // Adding a listener already present leaves the set unchanged, while the put below
                // replaces its previous executor, so the latest executor wins.
                listeners.add(entryListener)
                (registry.executors as ArrayMap<ExecutorListener, Executor>).put(entryListener, executorEntry)
            }
            else -> {
                // Any unlisted type lands here. A null arg1 skips removal, and the new observer
                // stays registered through observeForever until something removes it, such as a
                // later run passing it as arg1.
                val observable = target as LiveDataObservable
                val owner = observable.liveData
                val oldObserver = arg1 as LiveDataObserver?
                if (oldObserver != null) owner.removeObserver(oldObserver)
                owner.observeForever(arg2 as LiveDataObserver)
            }
        }
    }
}
