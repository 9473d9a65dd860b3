/*
 * A Runnable that carries one of three jobs, chosen by which constructor built it; each job's
 * objects sit in the untyped owner, value, first, second and third fields and are cast back in
 * run(). Kind 0 binds a front-camera preview to a dashcam service, optionally with a target fps
 * range, and retries once with the default configuration when a high range fails. Kind 1 records
 * the visible offers in the offer history database while holding a lock on OfferUtils.class, then
 * posts a delayed task with the resulting ids. Any other kind takes a recognised-text result with
 * a confidence value, parses ride offers from it, filters them through the dedup state kept on the
 * trip service and schedules the next capture. Each job first compares a generation, session or
 * sequence number, so a stale task does nothing.
 */
package app.overlay;

import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Range;

import androidx.camera.lifecycle.ProcessCameraProvider;

import app.preview.PreviewView;

import br.com.zalnevel.driver.DashcamService;
import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

import camera.CameraSelector;
import camera.CameraX;
import camera.Preview;

import cameraconfig.CaptureOption;
import cameraconfig.OptionPriority;

import camerainterop.CaptureOptions;

import camerasetup.CameraConfigBuilder;
import camerasetup.DedupState;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import concurrent.CameraProviderFuture;

import tracing.StringLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields never change after construction, but the meaning of value, first, second and third
 * depends on kind, so each one must be read with the cast that matches its kind.
 */
public final class CaptureTask implements Runnable {

    /**
     * Set to 0, 1 or 2 only by the constructors; run() treats any value other than 0 or 1 as the
     * controller job.
     */
    public final int kind;
    public final Object owner;
    /**
     * Holds the generation for kind 0, the offer session id for kind 1 and the confidence for kind
     * 2.
     */
    public final int value;

    public final Object first;

    public final Object second;

    public final Object third;

    /**
     * range may be null, in which case no fps option is set; generation is compared with the
     * service's current generation only when the task runs.
     */
    public CaptureTask(int generation, DashcamService dashcamService, CameraProviderFuture cameraProviderFuture, Range range, PreviewView previewView) {
        this.kind = 0;
        this.value = generation;
        this.owner = dashcamService;
        this.first = cameraProviderFuture;
        this.second = range;
        this.third = previewView;
    }

    /**
     * arrayList holds the parsed offers and hashSet the keys of the offers currently visible; str
     * is passed unchanged to the delayed task as the platform name.
     */
    public CaptureTask(TripService tripService, int session, ArrayList arrayList, HashSet hashSet, String str) {
        this.kind = 1;
        this.owner = tripService;
        this.value = session;
        this.first = arrayList;
        this.second = hashSet;
        this.third = str;
    }

    /**
     * An empty error means the read succeeded; a negative confidence is shown as unavailable and
     * passes every confidence threshold in run().
     */
    public CaptureTask(OfferCaptureController offerCaptureController, String error, String text, int confidence, ScanParams scanParams) {
        this.kind = 2;
        this.owner = offerCaptureController;
        this.value = confidence;
        this.first = error;
        this.second = text;
        this.third = scanParams;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                DashcamService dashcamService = (DashcamService) this.owner;
                int generation = this.value;
                CameraProviderFuture cameraProviderFuture = (CameraProviderFuture) this.first;
                Range range = (Range) this.second;
                PreviewView previewView = (PreviewView) this.third;

                // A stale task is dropped: a different generation means a later bind request has
                // replaced this one, and nothing runs while the dashcam is disabled.
                if (generation == dashcamService.generation && BetaHelper.isDashcamEnabled(dashcamService)) {
                    try {
                        // get() may block until the provider future completes; any exception from
                        // here on falls into the catch below.
                        Object result = cameraProviderFuture.get();
                        if (result == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        ProcessCameraProvider cameraProvider = (ProcessCameraProvider) result;
                        // Stored on the service before any binding, because the fallback path
                        // below reads the provider back from this field.
                        dashcamService.cameraProvider = cameraProvider;

                        CameraSelector DEFAULT_FRONT_CAMERA = CameraSelector.DEFAULT_FRONT_CAMERA;
                        // Probes for a front camera: select throws IllegalArgumentException when
                        // none of the repository's cameras match, leaving hasCamera false; the
                        // finally block keeps the trace section balanced.
                        Trace.beginSection(StringLookup.traceLabel("CX:hasCamera"));
                        boolean hasCamera = false;
                        try {
                            CameraX cameraX = cameraProvider.mCameraX;
                            DEFAULT_FRONT_CAMERA.select(cameraX.mCameraRepository.getCameras());
                            hasCamera = true;
                        } catch (IllegalArgumentException ignored) {
                        } finally {
                            Trace.endSection();
                        }

                        if (!hasCamera) {
                            throw new IllegalStateException("Câmera frontal não encontrada");
                        }

                        CameraConfigBuilder builder = new CameraConfigBuilder(5);
                        if (range != null) {
                            // ALWAYS_OVERRIDE lets this range take precedence over any other value
                            // for CONTROL_AE_TARGET_FPS_RANGE in the builder's config.
                            CaptureOption fpsOption = CaptureOptions.createCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
                            builder.mutableConfig.insertOption(fpsOption, OptionPriority.ALWAYS_OVERRIDE, range);
                        }

                        Preview preview = builder.build();
                        preview.setSurfaceProvider(previewView.getSurfaceProvider());

                        // Releases any use cases bound earlier, then binds the new preview with
                        // the service as the lifecycle owner.
                        cameraProvider.unbindAll();
                        CameraSelector DEFAULT_FRONT_CAMERA2 = CameraSelector.DEFAULT_FRONT_CAMERA;
                        cameraProvider.bindToLifecycle(dashcamService, DEFAULT_FRONT_CAMERA2, preview);
                        // After 650 ms a DashcamTask with the same generation and flag 0 follows
                        // up; the fallback path posts flag 1 instead.
                        dashcamService.handler.postDelayed(new DashcamTask(dashcamService, generation, 0), 650L);
                    } catch (Exception e) {
                        // A high fps range may be unsupported: retry with the default configuration at 30 fps
                        if (range != null && ((Number) range.getUpper()).intValue() >= 60 && generation == dashcamService.generation) {
                            // Only a range whose upper bound is 60 or more gets the retry, and
                            // only while this generation is still current; for example, a failing
                            // 60 fps range is retried, while a failing 30 fps range goes straight
                            // to the error status.
                            try {
                                // A fresh builder without the fps option, so the camera runs at
                                // its default range.
                                Preview fallbackPreview = new CameraConfigBuilder(5).build();
                                fallbackPreview.setSurfaceProvider(previewView.getSurfaceProvider());
                                ProcessCameraProvider currentProvider = dashcamService.cameraProvider;
                                currentProvider.unbindAll();
                                ProcessCameraProvider bindingProvider = dashcamService.cameraProvider;
                                CameraSelector DEFAULT_FRONT_CAMERA3 = CameraSelector.DEFAULT_FRONT_CAMERA;
                                bindingProvider.bindToLifecycle(dashcamService, DEFAULT_FRONT_CAMERA3, fallbackPreview);
                                // actualFps is static, so lowering it to 30 applies to the whole
                                // class, not just this service.
                                DashcamService.actualFps = 30;
                                dashcamService.handler.postDelayed(new DashcamTask(dashcamService, generation, 1), 650L);
                                return;
                            } catch (Exception ignored) {
                            }
                        }
                        // Reached when no retry is allowed or the retry also throws; the message
                        // is built from the first exception e, not from the fallback's.
                        dashcamService.stopWithStatus("Não foi possível abrir a câmera frontal: " + OfferUtils.errorMessage(e));
                    }
                }
                return;
            }
            case 1: {
                TripService tripService = (TripService) this.owner;
                int session = this.value;
                ArrayList<RideOffer> offers = (ArrayList<RideOffer>) this.first;
                HashSet<String> visibleOfferIds = (HashSet<String>) this.second;
                String platformName = (String) this.third;
                // The job runs only while the service is not destroyed, this session is still the
                // current offer session and the main activity is not active.
                if (!tripService.destroyed && session == tripService.offerSessionId && !MainActivity.sActive) {
                    ArrayList<Long> offerIds = new ArrayList<>();
                    // Each visible offer is merged into or added to the history and its id is
                    // collected; an offer that is not visible can only update a record that
                    // already exists.
                    for (RideOffer rideOffer : offers) {
                        String key = rideOffer.key();
                        if (visibleOfferIds.contains(key)) {
                            long offerId;
                            // Holding the lock on OfferUtils.class means concurrent tasks taking
                            // the same lock cannot interleave the lookup with the insert.
                            synchronized (OfferUtils.class) {
                                long capturedAtMs = System.currentTimeMillis();
                                offerId = capturedAtMs;
                                try {
                                    OfferHistoryDb db = OfferHistoryDb.dbUtils.getInstance(tripService);
                                    OfferRecord matched = null;
                                    // Checks the five most recent records and updates the first
                                    // one that matchesRecentOffer accepts, keeping that record's
                                    // stored id, or capturedAtMs if the record has none.
                                    for (OfferRecord record : db.loadRecentOffers(5)) {
                                        if (OfferUtils.matchesRecentOffer(record.payload, rideOffer, capturedAtMs)) {
                                            matched = record;
                                            break;
                                        }
                                    }
                                    if (matched != null) {
                                        long id = matched.payload.optLong("id", capturedAtMs);
                                        OfferUtils.enrichOffer(tripService, matched.payload, rideOffer, id);
                                        db.updateOffer(matched, true);
                                        offerId = id;
                                    } else {
                                        long id2 = db.nextOfferId(capturedAtMs);
                                        // The reserved id is reported even when storing the new entry fails
                                        offerId = id2;
                                        try {
                                            // The new record gets the enriched fields plus the
                                            // capture time; a JSONException here is dropped, and
                                            // id2 is kept as the offer id.
                                            JSONObject offerJson = new JSONObject();
                                            OfferUtils.enrichOffer(tripService, offerJson, rideOffer, id2);
                                            offerJson.put("time", capturedAtMs);
                                            db.insertOffer(offerJson);
                                        } catch (JSONException ignored) {
                                        }
                                    }
                                } catch (JSONException ignored) {
                                    // If loading, matching or updating throws a JSONException, the
                                    // capture time becomes the id.
                                    offerId = capturedAtMs;
                                }
                            }
                            offerIds.add(Long.valueOf(offerId));
                        } else {
                            // An offer that is not visible is searched for among the last 100
                            // records, by stored offerKey or by matchesRecentOffer, and only the
                            // first hit is updated; nothing is inserted.
                            synchronized (OfferUtils.class) {
                                try {
                                    OfferHistoryDb db2 = OfferHistoryDb.dbUtils.getInstance(tripService);
                                    long capturedAtMs = System.currentTimeMillis();
                                    for (OfferRecord record2 : db2.loadRecentOffers(100)) {
                                        JSONObject item2 = record2.payload;
                                        if (key.equals(item2.optString("offerKey", "")) || OfferUtils.matchesRecentOffer(item2, rideOffer, capturedAtMs)) {
                                            long id3 = item2.optLong("id", capturedAtMs);
                                            OfferUtils.enrichOffer(tripService, item2, rideOffer, id3);
                                            db2.updateOffer(record2, false);
                                            break;
                                        }
                                    }
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                    }
                    // The follow-up task is posted only when at least one visible offer produced
                    // an id; it runs 180 ms later with the same session, platform name and ids.
                    if (!offerIds.isEmpty()) {
                        tripService.handler.postDelayed(new DelayedTask(tripService, session, platformName, offerIds, 1), 180L);
                    }
                }
                return;
            }
            default: {
                OfferCaptureController controller = (OfferCaptureController) this.owner;
                String error = (String) this.first;
                String text = (String) this.second;
                int confidence = this.value;
                ScanParams command = (ScanParams) this.third;
                // busy is cleared before any check, so every early return below still leaves it
                // false.
                controller.busy = false;
                // A non-empty error is shown as the status and skips parsing. Otherwise the status
                // reads e.g. "Imagem lida • caracteres=120 • confiança=87% ".
                if (!controller.stopped) {
                    controller.status = error.length() == 0
                            ? "Imagem lida • caracteres=" + text.length() + " • confiança=" + (confidence < 0 ? "indisponível" : confidence + "% ")
                            : error;
                    TripService tripService = command.service;
                    int sequence = command.sequence;
                    int captureId = command.captureId;
                    long startedAt = command.startedAt;
                    Platform platform = command.platform;
                    // The result applies only while the service is still capturing, the main
                    // activity is not active and the capture sequence still equals the one
                    // recorded in command.
                    if (tripService.isCapturing() && !MainActivity.sActive && sequence == tripService.captureSequence) {
                        try {
                            // If the service's current capture id differs, or reading it throws a
                            // RuntimeException, the result is dropped without changing any offers.
                            if (tripService.currentCaptureId() != captureId) {
                                return;
                            }
                        } catch (RuntimeException ignored) {
                            return;
                        }
                        // A result older than 4500 ms since startedAt is discarded with a status
                        // message; for example, a capture started at 10000 and finished at 15000
                        // gives 5000, which is over the limit.
                        if (SystemClock.elapsedRealtime() - startedAt <= 4500L) {
                            List parsedOffers = CollectionsKt.emptyList();
                            // Parsing needs an empty error and a confidence of at least 45 or a
                            // negative (unknown) one; a confidence of 44 leaves parsedOffers
                            // empty, yet the dedup step still runs and clears the confirmed
                            // offers.
                            if (error.length() == 0 && (confidence < 0 || confidence >= 45)) {
                                Platform uber = Platform.UBER;
                                // One platform goes straight to BetaHelper.parseOffers; every
                                // other platform takes the normalisation and cross-checks below.
                                if (platform == uber) {
                                    parsedOffers = BetaHelper.parseOffers(new ScreenText(text), uber).items;
                                } else {
                                    // (char) 160 is the no-break space, which Java's \s does not
                                    // match by default, so it is turned into an ordinary space
                                    // before the regex runs.
                                    String withSpaces = StringsKt.replace(text, (char) 160, ' ', false);
                                    // Rewrites "R $", "R S" and similar prefixes in front of a
                                    // digit, in any letter case, to "R$", so an amount read with S
                                    // in place of $ is still found.
                                    Pattern compile = Pattern.compile("(?i)\\bR\\s*[$S]\\s*(?=\\d)");
                                    String normalized = compile.matcher(withSpaces).replaceAll("R\\$");
                                    // The keyword checks run on the OfferParser.normalize output,
                                    // while isRideOffer and parseAllTrips receive the text from
                                    // before that step.
                                    String str4 = OfferParser.normalize(normalized);
                                    // Balance, earnings and history screens are not offers
                                    if (!StringsKt.contains(str4, "saldo", false) && !StringsKt.contains(str4, "ganhos", false)
                                            && !StringsKt.contains(str4, "historico", false) && !StringsKt.contains(str4, "corrida concluida", false)
                                            && !StringsKt.contains(str4, "corrida finalizada", false) && TextPatterns.isRideOffer(normalized)) {
                                        ArrayList<RideOffer> offers = new ArrayList<>();
                                        parsedOffers = offers;
                                        for (RideOffer rideOffer2 : OfferParser.parseAllTrips(normalized)) {
                                            // Captures the first R$ amount in the card note, in
                                            // either the 1.234,56 form or the 1234.56 form; the
                                            // negative lookahead stops a match that is followed by
                                            // another digit.
                                            Pattern currpattern = Pattern.compile("R\\$\\s*([0-9]+(?:\\.[0-9]{3})*,[0-9]{2}|[0-9]+\\.[0-9]{2})(?![0-9])");
                                            String j = rideOffer2.note;
                                            Matcher matcher = currpattern.matcher(j);
                                            if (matcher.find()) {
                                                String group = matcher.group(1);
                                                // In the comma form the thousands dots are removed
                                                // and the comma becomes the decimal point, so
                                                // "1.234,56" becomes "1234.56" and parses to
                                                // 1234.56; the dot form is parsed as it is.
                                                if (StringsKt.contains(group, ",", false)) {
                                                    group = StringsKt.replace(group, ".", "", false);
                                                    group = StringsKt.replace(group, ',', '.', false);
                                                }
                                                double parsedPrice = Double.parseDouble(group);
                                                double price = rideOffer2.fare;
                                                // Keep only cards whose price text agrees with the parsed price
                                                if (Math.abs(price - parsedPrice) <= 0.001) {
                                                    // Every duration match and every distance match in
                                                    // the note is summed; the optional group 1 holds
                                                    // hours, which are converted to minutes, so hours
                                                    // "1,5" with minutes "10" give 90 + 10 = 100.
                                                    Matcher durationMatcher = TextPatterns.durationPattern.matcher(j);
                                                    Matcher distanceMatcher = TextPatterns.distancePattern.matcher(j);
                                                    double minutes = 0.0;
                                                    int durationCount = 0;
                                                    int distanceCount = 0;
                                                    while (durationMatcher.find()) {
                                                        durationCount++;
                                                        double hourMinutes = 0.0;
                                                        if (durationMatcher.group(1) != null) {
                                                            String group2 = durationMatcher.group(1);
                                                            hourMinutes = Double.parseDouble(StringsKt.replace(group2, ',', '.', false)) * 60;
                                                        }
                                                        String group3 = durationMatcher.group(2);
                                                        minutes += Double.parseDouble(StringsKt.replace(group3, ',', '.', false)) + hourMinutes;
                                                    }
                                                    double distanceKm = 0.0;

                                                    while (distanceMatcher.find()) {
                                                        distanceCount++;
                                                        String group4 = distanceMatcher.group(1);
                                                        double distance = Double.parseDouble(StringsKt.replace(group4, ',', '.', false));
                                                        // Any unit in group 2 other than km
                                                        // (case-insensitive) is divided by 1000; for
                                                        // example, 800 with a unit of "m" adds 0.8.
                                                        if (!StringsKt.equals(distanceMatcher.group(2), "km", true)) {
                                                            distance /= 1000;
                                                        }
                                                        distanceKm += distance;
                                                    }

                                                    // A card is kept only with exactly two duration
                                                    // matches and two distance matches, a total time in
                                                    // (0, 1440] minutes and a total distance in (0,
                                                    // 1500] km; 5 + 12 minutes with 1.2 + 4.3 km passes,
                                                    // while a note with three duration matches is
                                                    // dropped.
                                                    if (durationCount == 2 && distanceCount == 2 && minutes > 0.0 && minutes <= 1440.0 && distanceKm > 0.0 && distanceKm <= 1500.0) {
                                                        // The rebuilt offer passes the price, the
                                                        // adjustPriceByKm result and the summed minutes as
                                                        // its first three arguments and copies every other
                                                        // field from the parsed card.
                                                        offers.add(new RideOffer(price, OfferParser.adjustPriceByKm(price, distanceKm, j), minutes, rideOffer2.radar, rideOffer2.approximate, rideOffer2.pickupAddress, rideOffer2.dropoffAddress, rideOffer2.tags, j, rideOffer2.rating, rideOffer2.count, rideOffer2.category, rideOffer2.appName));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // New cards are accepted only with enough evidence; otherwise they must repeat across frames
                            boolean acceptNew = !parsedOffers.isEmpty() && (confidence < 0 || confidence >= 55)
                                    && (platform == Platform.UBER && confidence >= 60
                                    || System.currentTimeMillis() - tripService.lastOfferHintAt <= 2500L
                                    || TextPatterns.isRideOffer(text));
                            // acceptNew needs at least one parsed card and a confidence of 55 or
                            // more (or unknown), plus one of three things: that platform with a
                            // confidence of 60 or more, an offer hint within the last 2500 ms, or
                            // isRideOffer on the raw text. For example, a confidence of 58 with no
                            // recent hint and raw text that fails isRideOffer rejects new cards.
                            DedupState dedupState = tripService.offerDedup;

                            long now = SystemClock.elapsedRealtime();
                            long lastSeenAt = dedupState.lastSeenAt;
                            // The remembered keys expire after more than 5000 ms without a frame,
                            // or when now reads earlier than lastSeenAt; a reset also sets
                            // lastSeenAt to 0.
                            if (now - lastSeenAt > 5000L || now < lastSeenAt) {
                                dedupState.keys.clear();
                                dedupState.lastSeenAt = 0L;
                            }
                            LinkedHashMap<String, RideOffer> merged = new LinkedHashMap<>();
                            HashSet<String> nextOfferKeys = new HashSet<>();
                            HashSet<String> previousKeys = dedupState.keys;
                            // A card passes when new cards are accepted or when its key was parsed
                            // in the previous frame, so a card seen in two frames in a row passes
                            // even with weak evidence; a key that repeats within one frame keeps
                            // its first position but holds the last card.
                            for (Object element : parsedOffers) {
                                RideOffer rideOffer3 = (RideOffer) element;
                                String key2 = rideOffer3.key();
                                if (acceptNew || previousKeys.contains(key2)) {
                                    merged.put(key2, rideOffer3);
                                }
                                // Every parsed key, accepted or not, is remembered for the next
                                // frame.
                                nextOfferKeys.add(key2);
                            }
                            previousKeys.clear();
                            previousKeys.addAll(nextOfferKeys);
                            dedupState.lastSeenAt = now;
                            Collection<RideOffer> values = merged.values();
                            ArrayList<RideOffer> confirmedOffers = new ArrayList<>(values);
                            // The service's confirmedOffers list is replaced rather than appended
                            // to, so an empty result clears it.
                            tripService.confirmedOffers.clear();
                            tripService.confirmedOffers.addAll(confirmedOffers);

                            if (!confirmedOffers.isEmpty()) {
                                String screenCategory = BetaHelper.screenKind(text);
                                // screenCategory changes only when some card is confirmed and
                                // screenKind returns something other than "offer".
                                if (!"offer".equals(screenCategory)) {
                                    tripService.screenCategory = screenCategory;
                                }
                            }
                            // lastOfferSeenAt is reset to 0 when nothing is confirmed.
                            tripService.lastOfferSeenAt = confirmedOffers.isEmpty() ? 0L : SystemClock.elapsedRealtime();
                            if (error.length() == 0) {
                                OfferCaptureController captureController = tripService.captureController;
                                // Appends the counts to the captureController's status, for
                                // example "... • cartões=3 • confirmados=2".
                                captureController.status = captureController.status + " • cartões=" + parsedOffers.size() + " • confirmados=" + confirmedOffers.size();
                            }
                            // The next capture waits 0 ms when any card was confirmed; otherwise
                            // it waits 350 ms for that platform and 70 ms for the others.
                            tripService.scheduleNextCapture(platform == Platform.UBER ? confirmedOffers.isEmpty() ? 350 : 0 : confirmedOffers.isEmpty() ? 70 : 0);
                            return;
                        }
                        // A timed-out result skips parsing and leaves the confirmed offers and the
                        // dedup state unchanged.
                        OfferCaptureController captureController = tripService.captureController;
                        captureController.status = "Leitura visual demorou; aguardando novo quadro";
                    }
                }
                return;
            }
        }
    }
}
