/*
 * Runs one activity-level UI action, chosen by a code fixed at construction: codes 0 to 11 each
 * have a case, and any other code takes a default. Cases read and write MainActivity fields
 * directly, such as destroyed, ready, pendingTripId, pendingExportText, the overlay and the
 * WebView. They reach the trip pop-up through the static TripService.instance. Document pickers
 * hand off to activity results under request codes 7101 and 7102, and dialogs pass their button
 * work to ActionClickListener codes.
 */
package app.overlay;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import app.tasks.TaskRunnable;

import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

import org.json.JSONArray;
import org.json.JSONException;

public final class UiAction implements Runnable {
    /**
     * Selects the branch of run. Codes 0 to 11 have their own cases, and any other value shows the
     * erase-history dialog.
     */
    public final int action;
    public final MainActivity activity;

    public UiAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity activity = this.activity;
                // Acts only while the activity is alive, the panel is still requested and the
                // overlay exists. Otherwise it does nothing.
                if (!(activity.destroyed || !activity.panelRequested || activity.overlay == null)) {
                    // The backdrop is hidden and the retry
                    // message is shown, with a matching content description.
                    activity.overlay.backdrop.setVisibility(View.GONE);
                    activity.overlay.messageBox.setVisibility(View.VISIBLE);
                    activity.overlay.setContentDescription("Não foi possível abrir o painel. Tentar novamente.");
                    return;
                }
                return;
            case 1:
                Context applicationContext = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                // Uses the application context, not the activity, for the storage cleanup.
                DashcamStorage.deleteExpired(applicationContext);
                return;
            case 2:
                MainActivity activity2 = this.activity;
                // Every outcome of this case reaches the user through this handler, via
                // BetaHelper.postResponse.
                ServerResponseHandler responseHandler = new ServerResponseHandler(activity2, 1);
                Intrinsics.checkNotNullParameter(activity2, "activity");
                // Leftover update files are cleared before checking whether an update is still
                // required.
                BetaHelper.clearUpdateFilesIfCurrentOrNewer(activity2);
                if (!BetaHelper.isUpdateRequired(activity2)) {
                    BetaHelper.postResponse(responseHandler, BetaHelper.messageResponse("O aplicativo já está atualizado.", true));
                    return;
                }
                // The persisted downloading flag blocks a second download while one is marked as
                // running.
                if (BetaHelper.updatePrefs(activity2).getBoolean("downloading", false)) {
                    BetaHelper.postResponse(responseHandler, BetaHelper.messageResponse("A atualização já está sendo baixada.", false));
                    return;
                }
                String loadToken = BetaHelper.loadToken(activity2);
                // An empty token stops here with a login prompt, without setting the flag or
                // starting a thread.
                if (loadToken.length() == 0) {
                    BetaHelper.postResponse(responseHandler, BetaHelper.messageResponse("Faça login novamente para baixar a atualização.", false));
                    return;
                }
                // The flag is written before the thread starts, so a repeat tap in between already
                // sees it.
                BetaHelper.updatePrefs(activity2).edit().putBoolean("downloading", true).apply();
                new Thread(new TaskRunnable(activity2, loadToken, responseHandler, 7), "evo-app-update").start();
                return;
            case 3:
                MainActivity activity3 = this.activity;
                // Needs a live activity with a WebView. ready is set before the snapshot refresh.
                if (!activity3.destroyed && activity3.webView != null) {
                    activity3.ready = true;
                    MainActivity.refreshSnapshot(activity3);
                    long pendingTripId = activity3.pendingTripId;
                    WebView webView = activity3.webView;
                    if (webView != null) {
                        // pendingTripId is used as the request id of the visual-state callback,
                        // and that id comes back to VisualStateListener once the WebView's current
                        // content is ready to draw.
                        webView.postVisualStateCallback(pendingTripId, new VisualStateListener(activity3));
                    }
                    return;
                }
                return;
            case 4:
                Context context = this.activity;
                Intrinsics.checkNotNullParameter(context, "context");
                if (!BetaHelper.isIgnoringBatteryOptimizations(context)) {
                    String packageName = context.getPackageName();
                    try {
                        // Three screens are tried in order: the direct exemption request for this
                        // package, then the general exemption list, then the app's details page.
                        // Each failure falls through to the next, and a failure of the last one is
                        // ignored.
                        context.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + packageName)));
                        return;
                    } catch (Exception e) {
                        try {
                            context.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                            return;
                        } catch (Exception e2) {
                            try {
                                context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName)));
                                return;
                            } catch (Exception e3) {
                                return;
                            }
                        }
                    }
                } else {
                    return;
                }
            case 5:
                MainActivity activity4 = this.activity;
                try {
                    Intrinsics.checkNotNullParameter(activity4, "c");
                    // Zones come first and places are appended after them, forming one array.
                    JSONArray loadZones = RiskZoneStore.loadZones(activity4);
                    JSONArray loadPlaces = NightlifePlaces.loadPlaces(activity4);
                    int length = loadPlaces.length();
                    int i = 0;
                    while (i < length) {
                        loadZones.put(loadPlaces.optJSONObject(i));
                        i++;
                    }
                    // The pretty-printed text (indent 2) is kept on the activity, and the picker's
                    // result comes back under request code 7101.
                    activity4.pendingExportText = loadZones.toString(2);
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.setType("application/json");
                    intent.putExtra("android.intent.extra.TITLE", "evo-driver-locais.json");
                    activity4.startActivityForResult(intent, 7101);
                    return;
                } catch (JSONException e) {
                    // Any JSON failure while loading or printing reports a failure message instead
                    // of opening the picker.
                    activity4.sendRiskTransferResult("Não foi possível preparar os locais.", false);
                    return;
                }
            case 6:
                // Opens a single-file JSON picker for import, whose result returns under request
                // code 7102.
                Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent2.setType("application/json");
                intent2.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                intent2.addCategory("android.intent.category.OPENABLE");
                this.activity.startActivityForResult(intent2, 7102);
                return;
            case 7:
                MainActivity.refreshSnapshot(this.activity);
                return;
            case 8:
                TripService service = TripService.instance;
                MainActivity activity5 = this.activity;
                // When the service is running, the sample offer goes to its overlay, and if that
                // overlay is null nothing is shown. Without the service, a fixed preview dialog is
                // shown instead.
                if (service != null) {
                    TripService service2 = TripService.instance;
                    if (service2 != null) {
                        TripOverlay tripOverlay = service2.overlay;
                        if (tripOverlay != null) {
                            tripOverlay.setOffers(CollectionsKt.listOf(new RideOffer(22.89d, 20.20d, 29.00d, true, false, "", "", CollectionsKt.emptyList(), "", 0.0d, -1, "", "Uber Driver")), true);
                            return;
                        }
                        return;
                    }
                    return;
                }
                // The dialog figures agree with each other: R$ 24,80 over 10 km is R$ 2,48/km, and
                // over 25 min it is 24,80 × 60 / 25 = R$ 59,52/h.
                new AlertDialog.Builder(activity5).setTitle("Prévia · R$ 24,80").setMessage("R$ 2,48/km  •  R$ 59,52/h\n10 km • 25 min\n\nAtive a acessibilidade para testar o pop-up real. Esta prévia não entra no histórico.").setPositiveButton("Entendi", null).show();
                return;
            case 9:
                MainActivity activity6 = this.activity;
                // Consent dialog. Only the positive button acts, through listener code 2. Reading
                // stays blocked while it is open (listener code 3 clears the flag on dismiss).
                MainActivity.showBlockingLegalNotice = true;
                // The negative button has no listener, so it only closes the dialog, which still
                // triggers the dismiss listener with code 3.
                new AlertDialog.Builder(activity6).setTitle("Permitir leitura de ofertas?").setMessage("O Evo Driver usa a acessibilidade para ler dados visíveis das solicitações em apps de transporte compatíveis e exibir a análise. Se você ativar a captura automática, o app também salva um print da solicitação em Imagens/Evo Driver. Origem, destino e paradas disponibilizados pelo app de transporte podem ser guardados localmente no histórico. O cadastro de zonas de risco e de ruas ruins usa o geocodificador do Android para resolver o endereço digitado e, durante o beta, essas zonas são sincronizadas com o painel administrativo quando o servidor está disponível. Corridas, histórico, custos, prints e gravações da dashcam não são enviados ao servidor. Se a Dashcam de Segurança for ativada, a câmera frontal e o microfone gravam localmente no aparelho por meio de um serviço em primeiro plano; o Android mantém os indicadores de privacidade e a notificação exigidos pelo sistema. A leitura visual da 99 usa imagens temporárias da janela, processadas no aparelho, sem envio à internet e sem salvar na galeria. O app não aceita nem recusa viagens.").setNegativeButton("Agora não", null).setPositiveButton("Concordo e quero ativar", new ActionClickListener(activity6, 2)).setOnDismissListener(new ActionClickListener(activity6, 3)).show();
                return;
            case 10:
                MainActivity activity7 = this.activity;
                TripService service3 = TripService.instance;
                if (service3 != null) {
                    TripService service4 = TripService.instance;
                    if (service4 != null) {
                        TripOverlay tripOverlay2 = service4.overlay;
                        if (tripOverlay2 != null) {
                            // Cancels the pending hide and closes the current pop-up before the
                            // preview state is set, so a queued hideTask cannot close the new
                            // preview.
                            tripOverlay2.handler.removeCallbacks(tripOverlay2.hideTask);
                            tripOverlay2.dismiss(false);
                            // The offer list is replaced by one sample offer at index 0, and
                            // preview and dragMode are set before show(false) runs.
                            tripOverlay2.offers = CollectionsKt.listOf(new RideOffer(24.80d, 10.00d, 25.00d, false, false, "", "", CollectionsKt.emptyList(), "", 4.92d, -1, "Comfort", "Prévia"));
                            tripOverlay2.offerIndex = 0;
                            tripOverlay2.preview = true;
                            tripOverlay2.dragMode = true;
                            tripOverlay2.show(false);
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Shown only when the service is absent. With the service running but no overlay,
                // nothing happens.
                new AlertDialog.Builder(activity7).setTitle("Leitor desconectado").setMessage("Ative a acessibilidade do Evo Driver para ajustar a posição do pop-up.").setPositiveButton("OK", null).show();
                return;
            case 11:
                Context context2 = this.activity;
                try {
                    // Opening the map attribution page may fail, for example when no app can
                    // handle the link, and the exception is swallowed.
                    context2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.openstreetmap.org/copyright")));
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                MainActivity activity8 = this.activity;
                // Only the positive button acts, through listener code 1. Cancel just closes the
                // dialog.
                new AlertDialog.Builder(activity8).setTitle("Apagar histórico?").setMessage("Remove as ofertas e os locais armazenados no histórico deste aparelho. Os prints já salvos na galeria não são apagados.").setNegativeButton("Cancelar", null).setPositiveButton("Apagar", new ActionClickListener(activity8, 1)).show();
                return;
        }
    }
}
