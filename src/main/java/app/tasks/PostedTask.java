package app.tasks;

import util.AppLog;
import concurrent.ExecutorFactory;
import concurrent.FutureHelper;

import gl.GlHelper;
import ui.Holder;

import dualcamera.DualSurfaceProcessor;
import dualcamera.CameraCallback;
import dualcamera.DualOpenGlRenderer;

import app.overlay.AssistantBubble;
import app.overlay.BetaHelper;
import app.overlay.LiveDataObservable;
import app.overlay.ResultCallback;
import app.overlay.ServerResponseHandler;
import app.overlay.TripOverlay;

import app.preview.CameraPreview;
import app.preview.CameraTextureView;
import app.preview.ExecutorRegistry;

import kotlin.jvm.internal.Intrinsics;

import async.ResultCompleter;

import br.com.zalnevel.driver.UpdateFileProvider;

import font.FontHolder;

import camera.Camera2CameraImpl;
import camera.CameraCaptureHolder;
import camera.CameraSession;
import camera.UseCase;
import camera.SessionUpdateWaiter;
import camera.UseCaseFilter;

import capture.CaptureObserver;
import capture.Dispatcher;
import capture.ResultWrapper;
import capture.SurfaceRequest;

import core.DeferrableSurface;
import core.ExecutorListener;
import core.LiveDataObserver;
import core.Payload;
import core.Presenter;
import core.Request;
import core.Route;
import core.Update;
import core.UseCaseState;

import session.HandlerExecutor;

import futures.FutureUtils;

import consumer.ResultConsumer;
import observer.RouteObserver;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.util.ArrayMap;
import android.util.Size;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.ScrollView;

import org.json.JSONObject;

/**
 * Runs one of 27 tasks chosen by kind. target and argument are cast to the types that task
 * expects, so a mismatched pair throws ClassCastException when run() is called, not when the task
 * is built.
 */
public final class PostedTask implements Runnable {
    // Selects which task run() performs
    public final int kind;
    public final Object target;

    public PostedTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    public final Object argument;

    @Override
    public final void run() {
        Object createSurface;
        switch (this.kind) {
            case 0:
                DefaultSurfaceProcessor previewView = (DefaultSurfaceProcessor) this.target;
                HandlerExecutor glExecutor = previewView.glExecutor;
                SurfaceOutput surface = (SurfaceOutput) this.argument;
                createSurface = surface.getSurface(glExecutor, new SurfaceCallback(0, previewView, surface));
                OpenGlRenderer renderer = previewView.renderer;
                renderer.addOutputSurface((Surface) createSurface);
                // The created surface is stored under its provider in surfaces.
                previewView.surfaces.put(surface, createSurface);
                return;
            case 1:
                DefaultSurfaceProcessor previewView2 = (DefaultSurfaceProcessor) this.target;
                previewView2.inputSurfaceCount++;
                OpenGlRenderer renderer2 = previewView2.renderer;
                GlHelper.bind(renderer2.initialized, true);
                GlHelper.checkError(renderer2.glThread);
                SurfaceTexture surfaceTexture = new SurfaceTexture(renderer2.textureName);
                SurfaceRequest entry = (SurfaceRequest) this.argument;
                // The texture's buffer size is set from entry.size before the Surface is built on
                // it.
                surfaceTexture.setDefaultBufferSize(entry.size.getWidth(), entry.size.getHeight());
                Surface surfaceOpaque = new Surface(surfaceTexture);
                ConfigCallback callback = new ConfigCallback(0, previewView2, entry);
                HandlerExecutor glExecutor2 = previewView2.glExecutor;
                entry.configure(glExecutor2, callback);
                FrameCallback frameCallback = new FrameCallback(previewView2, entry, surfaceTexture, surfaceOpaque);
                entry.attach(surfaceOpaque, glExecutor2, frameCallback);
                // Frame-available callbacks arrive on frameHandler's thread, with previewView2 as
                // the listener.
                surfaceTexture.setOnFrameAvailableListener(previewView2, previewView2.frameHandler);
                return;
            case 2:
                SurfaceOutput surfaceProvider = (SurfaceOutput) this.argument;
                // getClass() throws NullPointerException on a null provider before the consumer is
                // touched.
                surfaceProvider.getClass();
                ((ResultConsumer) ((AtomicReference) this.target).get()).accept(new ResultWrapper(surfaceProvider));
                return;
            case 3:
                DualSurfaceProcessor client = (DualSurfaceProcessor) this.target;
                client.inputSurfaceCount++;
                SurfaceRequest entry2 = (SurfaceRequest) this.argument;
                DualOpenGlRenderer cam = client.renderer;
                GlHelper.bind(cam.initialized, true);
                GlHelper.checkError(cam.glThread);
                boolean secondary = entry2.secondary;
                // A secondary entry uses the front texture id; any other entry uses the back one.
                int texId = secondary ? cam.frontTextureId : cam.backTextureId;
                SurfaceTexture st = new SurfaceTexture(texId);
                st.setDefaultBufferSize(entry2.size.getWidth(), entry2.size.getHeight());
                Surface surface3 = new Surface(st);
                CameraCallback callback2 = new CameraCallback(client, st, surface3);
                entry2.attach(surface3, client.glExecutor, callback2);
                // Only the back texture gets a frame listener. Frames on the front texture are not
                // delivered to client by this task.
                if (secondary) {
                    client.frontTexture = st;
                } else {
                    client.backTexture = st;
                    st.setOnFrameAvailableListener(client, client.frameHandler);
                }
                return;
            case 4:
                DualSurfaceProcessor processor = (DualSurfaceProcessor) this.target;
                HandlerExecutor glExecutor3 = processor.glExecutor;
                SurfaceOutput exporter = (SurfaceOutput) this.argument;
                createSurface = exporter.getSurface(glExecutor3, new SurfaceCallback(1, processor, exporter));
                // Same flow as kind 0, but the new surface is handed to the renderer.
                processor.renderer.setSurface((Surface) createSurface);
                processor.surfaces.put(exporter, createSurface);
                return;
            case 5:
                ((CameraPreview) ((Holder) this.target).preview).dispatcher.dispatch((SurfaceRequest) this.argument);
                return;
            case 6:
                CameraTextureView view = (CameraTextureView) this.target;
                SurfaceRequest listener = view.listener;
                // Listener and surface are cleared only when the held listener is this exact
                // instance, so a different listener stays in place. The releasable is released
                // whenever one is present.
                if (listener != null && listener == ((SurfaceRequest) this.argument)) {
                    view.listener = null;
                    view.surface = null;
                }
                Releasable releasable = view.releasable;
                if (releasable != null) {
                    releasable.release();
                    view.releasable = null;
                }
                return;
            case 7:
                ((FontHolder) this.target).setTypeface((Typeface) this.argument);
                return;
            case 8:
                CameraSession cameraSession = (CameraSession) this.target;
                long start = cameraSession.startedAt();
                SessionUpdateWaiter waiter = new SessionUpdateWaiter(cameraSession, start);
                FutureUtils.addCallback(true, FutureHelper.create(waiter), (ResultCompleter) this.argument, ExecutorFactory.create());
                return;
            case 9:
                ExecutorRegistry registry = ((CameraSession) this.target).registry;
                ExecutorListener holder = (ExecutorListener) this.argument;
                HashSet set = (HashSet) registry.listeners;
                // The holder is dropped from both the executor set and the map. If it is absent
                // from either, that removal does nothing.
                set.remove(holder);
                ArrayMap entryPair = (ArrayMap) registry.executors;
                entryPair.remove(holder);
                return;
            case 10:
                CameraCaptureHolder holder2 = (CameraCaptureHolder) this.target;
                holder2.getClass();
                HashSet hashSet = new HashSet();
                HashSet filters = (HashSet) holder2.filters;
                Iterator iterator = filters.iterator();
                while (iterator.hasNext()) {
                    UseCaseFilter useCaseFilter = (UseCaseFilter) iterator.next();
                    if (useCaseFilter.matches((TotalCaptureResult) this.argument)) {
                        hashSet.add(useCaseFilter);
                    }
                }
                if (!hashSet.isEmpty()) {
                    // Matches are collected first and removed afterwards. Removing them from the
                    // HashSet while its iterator is walking it would throw
                    // ConcurrentModificationException.
                    filters.removeAll(hashSet);
                }
                return;
            // The Surface is released before the SurfaceTexture it was built on.
            case 11:
                ((Surface) this.target).release();
                ((SurfaceTexture) this.argument).release();
                return;
            case 12:
                Camera2CameraImpl camera = (Camera2CameraImpl) this.target;
                UseCase asked = camera.useCase;
                ResultCompleter callback4 = (ResultCompleter) this.argument;
                // With no use case the result is FALSE. Otherwise it is whatever state.find returns
                // for the use case's id.
                if (asked == null) {
                    callback4.onResult(Boolean.FALSE);
                    return;
                } else {
                    String useCaseId = Camera2CameraImpl.getUseCaseId(asked);
                    callback4.onResult(camera.state.find(useCaseId));
                    return;
                }
            case 13:
                Camera2CameraImpl camera2 = (Camera2CameraImpl) this.target;
                camera2.getClass();
                String useCase = (String) this.argument;
                camera2.debugLog("Use case " + useCase + " INACTIVE", null);
                LinkedHashMap boundUseCasesMap = (LinkedHashMap) camera2.state.useCases;
                if (boundUseCasesMap.containsKey(useCase)) {
                    UseCaseState useCaseState = (UseCaseState) boundUseCasesMap.get(useCase);
                    useCaseState.active = false;
                    boolean pinned = useCaseState.pinned;
                    // Pinned use cases stay in the map marked inactive, while unpinned ones are
                    // removed. updateCaptureSessionConfig() runs even when the name was never in the map.
                    if (!pinned) {
                        boundUseCasesMap.remove(useCase);
                    }
                }
                camera2.updateCaptureSessionConfig();
                return;
            case 14:
                Request presenterContext = (Request) this.argument;
                ((Presenter) this.target).present(presenterContext);
                return;
            case 15:
                Activity app = (Activity) this.target;
                boolean canRequestPackageInstalls = app.getPackageManager().canRequestPackageInstalls();
                ServerResponseHandler handler = (ServerResponseHandler) this.argument;
                // Without install permission, the per-app unknown-sources settings screen is
                // opened instead. The handler gets a sync response if that screen opens and a
                // non-sync one if it cannot.
                if (!canRequestPackageInstalls) {
                    try {
                        Uri uri = Uri.parse("package:" + app.getPackageName());
                        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri);
                        app.startActivity(intent);
                        BetaHelper.postResponse(handler, BetaHelper.messageResponse("Download concluído. Autorize a instalação do Evo Driver; ao voltar, o instalador será aberto.", true));
                    } catch (Exception e) {
                        BetaHelper.postResponse(handler, BetaHelper.messageResponse("Permita a instalação de apps por esta fonte nas configurações do Android.", false));
                    }
                    return;
                }
                // If the installer fails to start, the handler gets the failure instead of the
                // success message.
                try {
                    Intent installIntent = new Intent("android.intent.action.VIEW", UpdateFileProvider.UPDATE_URI);
                    installIntent.setDataAndType(UpdateFileProvider.UPDATE_URI, "application/vnd.android.package-archive");
                    // The read grant lets the installer read the update file.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(installIntent);
                } catch (Exception e2) {
                    BetaHelper.postResponse(handler, BetaHelper.messageResponse("Não foi possível abrir o instalador da atualização.", false));
                    return;
                }
                BetaHelper.postResponse(handler, BetaHelper.messageResponse("Download concluído. Confirme a instalação da atualização no Android.", true));
                return;
            case 16:
                ServerResponseHandler holderServer = (ServerResponseHandler) this.target;
                holderServer.getClass();
                JSONObject payload = (JSONObject) this.argument;
                Intrinsics.checkNotNullParameter(payload, "r");
                holderServer.activity.sendEvent("appUpdateResult", payload);
                return;
            case 17:
                AssistantBubble assistantBubble = (AssistantBubble) this.target;
                ImageView imageView = (ImageView) this.argument;
                try {
                    // Exceptions from removeView, such as for a view that is no longer attached,
                    // are ignored, so nothing escapes run().
                    assistantBubble.windowManager.removeView(imageView);
                } catch (Exception e3) {
                }
                return;
            case 18:
                AssistantBubble bubbleHandler = (AssistantBubble) this.target;
                ScrollView scrollView = (ScrollView) this.argument;
                try {
                    // Exceptions from removeView are ignored here as well.
                    bubbleHandler.windowManager.removeView(scrollView);
                } catch (Exception e4) {
                }
                return;
            case 19:
                ResultCallback callbackTask = (ResultCallback) this.target;
                JSONObject data = (JSONObject) this.argument;
                callbackTask.onResult(data);
                return;
            case 20:
                TripOverlay overlay = (TripOverlay) this.target;
                ScrollView scrollView2 = (ScrollView) this.argument;
                try {
                    // Exceptions from removeView are ignored here as well.
                    overlay.windowManager.removeView(scrollView2);
                } catch (Exception e5) {
                }
                return;
            case 21:
                RouteObserver resultHandler = (RouteObserver) this.target;
                resultHandler.getClass();
                Route request = (Route) this.argument;
                request.attach(resultHandler);
                return;
            case 22:
                CaptureObserver observer = (CaptureObserver) this.target;
                observer.getClass();
                Route drawRequest = (Route) this.argument;
                drawRequest.attach(observer);
                return;
            case 23:
                Dispatcher drawRequest2 = (Dispatcher) this.target;
                SurfaceRequest frame = (SurfaceRequest) this.argument;
                drawRequest2.dispatch(frame);
                return;
            case 24:
                DeferrableSurface deferrableSurface = (DeferrableSurface) this.target;
                String stackTrace = (String) this.argument;
                deferrableSurface.getClass();
                try {
                    // Blocks this thread until the termination future finishes. The shared use
                    // counter is decremented only after a successful wait.
                    deferrableSurface.terminationFuture.get();
                    int currentUseCount = DeferrableSurface.useCounter.decrementAndGet();
                    int closedCount = DeferrableSurface.closedCounter.get();
                    deferrableSurface.complete(currentUseCount, closedCount, "Surface terminated");
                } catch (Exception error) {
                    String surfaceInfo = "Unexpected surface termination for " + deferrableSurface;
                    AppLog.warn("DeferrableSurface", surfaceInfo + "\nStack Trace:\n" + stackTrace);
                    synchronized (deferrableSurface.lock) {
                        Boolean closedFlag = deferrableSurface.closed;
                        int useCount = deferrableSurface.useCount;
                        Object[] args = new Object[]{deferrableSurface, closedFlag, useCount};
                        String errorMsg = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", args);
                        throw new IllegalArgumentException(errorMsg, error);
                    }
                }
                return;
            case 25:
                LiveDataObservable observable = (LiveDataObservable) this.target;
                LiveDataObserver data2 = (LiveDataObserver) this.argument;
                androidx.lifecycle.LiveData liveData = observable.liveData;
                liveData.removeObserver(data2);
                return;
            // Every kind not listed above, including negative values, lands here.
            default:
                LiveDataObserver liveDataObserver = (LiveDataObserver) this.target;
                AtomicBoolean isActive = liveDataObserver.active;
                boolean active = isActive.get();
                // The flag is read when the task runs, not when it was posted. An update queued
                // before deactivation is therefore dropped.
                if (active) {
                    Update update = (Update) this.argument;
                    update.getClass();
                    Payload data4 = update.payload;
                    liveDataObserver.target.dispatch(data4);
                }
                return;
        }
    }

    /**
     * Builds a kind 2 task: when run, the provider is wrapped and passed to the consumer held by
     * the reference at that moment.
     */
    public PostedTask(SurfaceOutput provider, AtomicReference consumer) {
        this.kind = 2;
        this.argument = provider;
        this.target = consumer;
    }
}
