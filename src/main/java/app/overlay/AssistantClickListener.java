/*
 * Handles taps for several buttons; the action code picks the behaviour, and instance is cast to
 * the type that action needs. Action 0 builds or removes a floating panel for the most recent
 * stored offer. It reads one OfferRecord payload, lays out cards, origin and destination rows,
 * risk and nightlife lines, and rate cards, sizes the panel to the screen and adds it through the
 * bubble's WindowManager. The panel's close button gets a listener with action 1, which only hides
 * the panel. Any other action resets the main activity's loading view, reloads its WebView and
 * restarts a delayed hide task.
 */
package app.overlay;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssistantClickListener implements View.OnClickListener {
    /** 0 toggles the last-trip panel, 1 closes it, any other value reloads the dashboard. */
    public final int action;
    /**
     * An AssistantBubble for actions 0 and 1 and a ServerResponseHandler for any other action; a
     * mismatched pairing fails with ClassCastException when the button is clicked.
     */
    public final Object instance;

    public AssistantClickListener(int i, Object obj) {
        this.action = i;
        this.instance = obj;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        if (i == 0) {
            AssistantBubble overlay = (AssistantBubble) this.instance;
            // A non-null panelView means the panel is showing, so the same tap hides it instead.
            // This toggle depends on panelView being set only after the window is added.
            if (overlay.panelView == null) {
                TripService tripService = overlay.service;
                JSONObject payload = new JSONObject();
                // Only the first record of the returned list is read; with none, payload stays an
                // empty JSONObject.
                ArrayList loadRecentOffers = OfferHistoryDb.dbUtils.getInstance(tripService).loadRecentOffers(1);
                if (!loadRecentOffers.isEmpty()) {
                    payload = ((OfferRecord) loadRecentOffers.get(0)).payload;
                }
                // An empty payload, from no record or from a record without fields, shows a toast
                // and builds nothing, so panelView stays null.
                if (payload.length() == 0) {
                    Toast.makeText(tripService, "Ainda não há uma corrida registrada.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Runs before any sizing, because the width, height and position clamps at the end
                // read overlay.screenWidth and screenHeight.
                overlay.updateScreenSize();
                ScrollView scrollView = new ScrollView(tripService);
                scrollView.setFillViewport(false);
                scrollView.setBackground(overlay.makeRoundedBackground(-15722979, 22));
                scrollView.setElevation(overlay.dpToPx(18.0f));
                LinearLayout.LayoutParams layoutParams = null;
                LinearLayout root = new LinearLayout(tripService);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(overlay.dpToPx(16.0f), overlay.dpToPx(14.0f), overlay.dpToPx(16.0f), overlay.dpToPx(16.0f));
                scrollView.addView(root);
                LinearLayout header = new LinearLayout(tripService);
                header.setGravity(Gravity.CENTER_VERTICAL);
                root.addView(header);
                ImageView imageView = new ImageView(tripService);
                imageView.setImageResource(2131165290);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                header.addView(imageView, new LinearLayout.LayoutParams(overlay.dpToPx(46.0f), overlay.dpToPx(46.0f)));
                LinearLayout headerText = new LinearLayout(tripService);
                headerText.setOrientation(LinearLayout.VERTICAL);
                headerText.setPadding(overlay.dpToPx(10.0f), 0, 0, 0);
                LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                header.addView(headerText, headerTextParams);
                headerText.addView(overlay.makeTextView("Assistente da última corrida", 16.0f, -788742, true));
                String optString = payload.optString("platform", "Dados capturados da última solicitação");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                headerText.addView(overlay.makeTextView(optString, 10.0f, -6905166, false));
                TextView makeTextView = overlay.makeTextView("✕", 22.0f, -788742, false);
                makeTextView.setGravity(Gravity.CENTER);
                makeTextView.setContentDescription("Fechar assistente");
                header.addView(makeTextView, new LinearLayout.LayoutParams(overlay.dpToPx(46.0f), overlay.dpToPx(46.0f)));
                // The close button hides the panel through a fresh listener with action 1 on the
                // same bubble, so it never re-enters the build path.
                makeTextView.setOnClickListener(new AssistantClickListener(1, overlay));

                // Missing numbers read as 0.0. A missing trip count reads as -1, so a real count
                // of 0 is still shown while a missing one becomes a dash.
                double fare = payload.optDouble("fare", 0.0d);
                double km = payload.optDouble("km", 0.0d);
                double minutes = payload.optDouble("minutes", 0.0d);
                double rating = payload.optDouble("passengerRating", 0.0d);
                int trips = payload.optInt("passengerTrips", -1);

                LinearLayout cardsRow = new LinearLayout(tripService);
                cardsRow.setPadding(0, overlay.dpToPx(13.0f), 0, 0);
                root.addView(cardsRow);
                overlay.addCard(cardsRow, "Valor", "R$ ".concat(AssistantBubble.formatMoney(fare)), -11209378);
                // The rating is shown only when positive; the trip count is shown whenever it is
                // zero or more.
                overlay.addCard(cardsRow, "Nota", rating > 0.0d ? AssistantBubble.formatMoney(rating) : "—", -788742);
                overlay.addCard(cardsRow, "Viagens", trips >= 0 ? String.valueOf(trips) : "—", -788742);

                LinearLayout detailsCard = new LinearLayout(tripService);
                detailsCard.setOrientation(LinearLayout.VERTICAL);
                detailsCard.setPadding(overlay.dpToPx(13.0f), overlay.dpToPx(12.0f), overlay.dpToPx(13.0f), overlay.dpToPx(12.0f));
                detailsCard.setBackground(overlay.makeRoundedBackground(-15262169, 14));
                LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                detailsParams.setMargins(0, overlay.dpToPx(12.0f), 0, 0);
                root.addView(detailsCard, detailsParams);

                String origin = payload.optString("origin", "");
                Intrinsics.checkNotNullExpressionValue(origin, "optString(...)");
                overlay.addInfoRow(detailsCard, "ORIGEM", origin);
                View separator = new View(tripService);
                separator.setBackgroundColor(-13945535);
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, overlay.dpToPx(1.0f));
                separatorParams.setMargins(0, overlay.dpToPx(10.0f), 0, overlay.dpToPx(10.0f));
                detailsCard.addView(separator, separatorParams);
                String destination = payload.optString("destination", "");
                Intrinsics.checkNotNullExpressionValue(destination, "optString(...)");
                overlay.addInfoRow(detailsCard, "DESTINO", destination);

                boolean risk = payload.optBoolean("risk", false);
                boolean badRoad = payload.optBoolean("badRoad", false);
                if (risk || badRoad) {
                    // Risk takes precedence: when both flags are set, the risk colour and title
                    // are used. For example, risk with riskKind "" and riskZone "Centro" shows "⚠
                    // ZONA DE RISCO · Centro".
                    int color = risk ? -31346 : -20377;
                    String riskTitle = risk ? "⚠ ZONA DE RISCO" : "⚠ RUA RUIM";
                    String riskKind = payload.optString("riskKind", "");
                    String riskZone = payload.optString("riskZone", "");
                    // The kind wins over the zone name; nothing is appended when both are empty
                    String riskText;
                    if (riskKind.length() == 0) {
                        riskText = riskZone.length() == 0 ? "" : " · ".concat(riskZone);
                    } else {
                        riskText = " · ".concat(riskKind);
                    }
                    TextView riskView = overlay.makeTextView(riskTitle + riskText, 11.0f, color, true);
                    riskView.setPadding(0, overlay.dpToPx(10.0f), 0, 0);
                    detailsCard.addView(riskView);
                }

                // Each nightlife entry that is a JSON object adds one line of type label, kind and
                // name, with " · " only before non-empty parts; other entries are skipped. For
                // type "bar", kind "" and name "X", the line is "☾ ", then typeLabel("bar"), then
                // " · X".
                JSONArray placesArray = payload.optJSONArray("nightlife");
                if (placesArray != null) {
                    int len = placesArray.length();
                    for (int i3 = 0; i3 < len; i3++) {
                        JSONObject place = placesArray.optJSONObject(i3);
                        if (place != null) {
                            String name = place.optString("name");
                            String kind = place.optString("kind");
                            StringBuilder sb = new StringBuilder();
                            sb.append("☾ ");
                            String type = place.optString("type");
                            Intrinsics.checkNotNullExpressionValue(type, "optString(...)");
                            sb.append((Object) NightlifePlaces.typeLabel(type));
                            sb.append((Object) (kind.length() == 0 ? "" : " · ".concat(kind)));
                            if (!(name.length() == 0)) {
                                name = " · ".concat(name);
                            }
                            sb.append((Object) name);
                            TextView nightView = overlay.makeTextView(sb.toString(), 11.0f, -4353537, true);
                            nightView.setPadding(0, overlay.dpToPx(10.0f), 0, 0);
                            detailsCard.addView(nightView);
                        }
                    }
                }

                LinearLayout metricsRow = new LinearLayout(tripService);
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, overlay.dpToPx(10.0f), 0, 0);
                root.addView(metricsRow, layoutParams);
                // A rate is replaced with a dash unless its divisor is positive. A fare of 30 over
                // 12 km passes 2.5 to formatMoney; over 20 minutes it passes 30 * 60 / 20 = 90 for
                // the hourly card.
                overlay.addCard(metricsRow, "Valor por km", km > 0.0d ? "R$ " + AssistantBubble.formatMoney(fare / km) + " / km" : "—", -788742);
                overlay.addCard(metricsRow, "Valor por hora", minutes > 0.0d ? "R$ " + AssistantBubble.formatMoney((fare * 60.0d) / minutes) + " / h" : "—", -788742);

                // Panel size is clamped to the screen, then centered
                int panelWidth = (int) Math.min((double) overlay.dpToPx(372.0f), Math.max((double) overlay.dpToPx(260.0f), (double) (overlay.screenWidth - overlay.dpToPx(24.0f))));
                // Suppose 372dp, 260dp and 24dp come to 1116, 780 and 72 px on a 1080 px wide
                // screen; the width above is then min(1116, max(780, 1008)) = 1008. Measuring at
                // that exact width with an unbounded height gives the full content height with
                // text wrapped.
                scrollView.measure(View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Short content keeps its measured height. Taller content is capped at the screen
                // height less 30dp, but the cap is never below 220dp, and the ScrollView scrolls
                // the rest.
                int panelHeight = (int) Math.min((double) scrollView.getMeasuredHeight(), Math.max((double) overlay.dpToPx(220.0f), (double) (overlay.screenHeight - overlay.dpToPx(30.0f))));
                // The window is not focusable, so key input stays with other windows. It is not
                // touch-modal, so touches outside it pass to windows behind.
                // TYPE_ACCESSIBILITY_OVERLAY windows are accepted only from an accessibility
                // service.
                WindowManager.LayoutParams panelParams = new WindowManager.LayoutParams(panelWidth, panelHeight, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                panelParams.gravity = Gravity.TOP | Gravity.LEFT;
                // The panel is centered but kept at least 12dp from the left and top: a 1008 px
                // panel on a 1080 px screen gets x = max(12dp, 36).
                panelParams.x = (int) Math.max((double) overlay.dpToPx(12.0f), (double) ((overlay.screenWidth - panelWidth) / 2));
                panelParams.y = (int) Math.max((double) overlay.dpToPx(12.0f), (double) ((overlay.screenHeight - panelHeight) / 2));

                // panelView is assigned only after addView succeeds. If the window manager throws
                // a RuntimeException, it is dropped, panelView stays null and the next tap tries
                // again. On success the panel fades in over 140 ms.
                try {
                    overlay.windowManager.addView(scrollView, panelParams);
                    overlay.panelView = scrollView;
                    scrollView.setAlpha(0.0f);
                    scrollView.animate().alpha(1.0f).setDuration(140L).start();
                } catch (RuntimeException unused) {
                }
            } else {
                overlay.hidePanel();
            }
        } else if (i == 1) {
            ((AssistantBubble) this.instance).hidePanel();
        } else {
            ServerResponseHandler responseHandler = (ServerResponseHandler) this.instance;
            MainActivity activity = responseHandler.activity;
            // Clears the activity's pending message. If the retry panel exists, it shows the
            // backdrop and hides the message box before the WebView reloads.
            activity.pendingMessage = "";
            RetryPanel retryPanel = activity.overlay;
            if (retryPanel != null) {
                retryPanel.backdrop.setVisibility(View.VISIBLE);
                retryPanel.messageBox.setVisibility(View.GONE);
                retryPanel.setContentDescription("Carregando o painel do Evo Driver");
            }
            WebView webView = activity.webView;
            if (webView != null) {
                webView.reload();
            }
            Handler handler = activity.mainHandler;
            UiAction runnable = activity.overlayHideTask;
            // Removing the task before posting restarts the 8-second timer, so repeated taps leave
            // one pending overlayHideTask rather than several.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 8000L);
        }
    }
}
