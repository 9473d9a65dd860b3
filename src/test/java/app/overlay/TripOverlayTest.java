/*
 * Drives the ride-offer popup (TripOverlay) and the assistant bubble (AssistantBubble) on top of a
 * real TripService built by Robolectric, checking what each puts on screen and what it writes to
 * the shared prefs. Timing is simulated by advancing the paused main looper, so auto-hide and snap
 * delays run only inside idle(). Screen content is found through find(), which matches on visible
 * text. Because of this, the tests depend on the exact labels, price format and addresses the
 * overlay renders.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The offer popup and the assistant bubble with its last-trip panel. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TripOverlayTest {
   /**
    * Each test gets a fresh created service, and tearDown destroys it, so no overlay state or
    * pending callbacks carry over to the next test.
    */
   private ServiceController<TripService> controller;
   private TripService service;
   private TripOverlay overlay;

   /**
    * The two offers differ in price (24.80 against 31.00) and in addresses. On screen the prices
    * appear as "R$ 24,80" and "R$ 31,00", with a comma decimal separator, and that is how the
    * tests tell which offer is showing.
    */
   private static final RideOffer FIRST = new RideOffer(24.80, 10, 25, false, false, "Rua A, 1 - Centro", "Rua B, 2 - Norte",
         Collections.emptyList(), "", 4.92, 120, "X", "Uber Driver");
   private static final RideOffer SECOND = new RideOffer(31.00, 12, 30, false, false, "Rua C, 3 - Sul", "Rua D, 4 - Leste",
         Collections.emptyList(), "", 4.80, 40, "X", "Uber Driver");

   @Before
   public void setUp() {
      // The flag is static and so lives across tests in the same process; resetting it keeps a
      // value set elsewhere from changing what the overlay does here.
      MainActivity.sActive = false;
      controller = Robolectric.buildService(TripService.class).create();
      service = controller.get();
      overlay = new TripOverlay(service);
   }

   @After
   public void tearDown() {
      controller.destroy();
   }

   /**
    * Depth-first search in child order that returns the first TextView whose text begins with the
    * prefix, or null if there is none. Buttons extend TextView, so controls such as "SALVAR
    * AJUSTE" or "✕" are found by their labels too.
    */
   private static View find(View view, String prefix) {
      if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
         return view;
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /**
    * Advances the main looper's clock by the given time, running every posted or delayed task that
    * falls due within it, such as the popup's auto-hide.
    */
   private static void idle(long ms) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   // The popup hides itself after the "seconds" pref, clamped to 3..12 s.
   @Test
   public void popupHidesAfterConfiguredSeconds() {
      // The stored 20 is clamped to 12 s, so the popup must still be up at 11.9 s and gone by 12.1
      // s; an unclamped value would still show it at 12.1 s.
      OfferUtils.prefs(service).edit().putInt("seconds", 20).commit();
      overlay.setOffers(Collections.singletonList(FIRST), false);
      assertNotNull(overlay.view);
      assertNotNull(find(overlay.view, "R$ 24,80"));
      idle(11_900);
      assertNotNull(overlay.view);
      idle(200);
      assertNull(overlay.view);
   }

   // ✕ closes at once and cancels the pending auto-hide; "Próxima ›" walks the offers and wraps.
   @Test
   public void closeAndNextOffer() {
      List<RideOffer> offers = Arrays.asList(FIRST, SECOND);
      overlay.setOffers(offers, false);
      // The counter label is itself the clickable next control. Clicking "Oferta 1 de 2" moves to
      // index 1, and clicking "Oferta 2 de 2" wraps back to index 0.
      View next = find(overlay.view, "Oferta 1 de 2");
      assertNotNull(next);
      next.performClick();
      assertEquals(1, overlay.offerIndex);
      assertNotNull(find(overlay.view, "R$ 31,00"));
      find(overlay.view, "Oferta 2 de 2").performClick();
      assertEquals(0, overlay.offerIndex);

      find(overlay.view, "\u2715").performClick();
      assertNull(overlay.view);
      // 15 s is longer than any clamped delay (at most 12 s), so an auto-hide left pending after
      // the close would have run by now.
      idle(15_000);
      assertNull(overlay.view);
   }

   // A new batch keeps pointing at the offer on screen; an identical batch does not re-render;
   // an empty batch only closes the popup.
   @Test
   public void batchUpdates() {
      overlay.setOffers(Arrays.asList(FIRST, SECOND), false);
      find(overlay.view, "Oferta 1 de 2").performClick();
      View shown = overlay.view;
      // SECOND was on screen at index 1; in the new batch it sits at 0, so the index follows it to
      // 0, and the same view object is kept rather than rebuilt.
      overlay.setOffers(Arrays.asList(SECOND, FIRST), false);
      assertEquals(0, overlay.offerIndex);
      assertNotNull(find(overlay.view, "R$ 31,00"));
      assertSame(shown, overlay.view);

      overlay.setOffers(Collections.emptyList(), false);
      assertNull(overlay.view);
   }

   // In drag mode the popup follows a held drag and "SALVAR AJUSTE" stores the place in percent.
   @Test
   public void dragModeSavesCustomPosition() {
      // The fields are set directly so that preview and drag mode already hold when show() builds
      // the view, which is why that view is a DraggableScrollView.
      overlay.offers = Collections.singletonList(FIRST);
      overlay.offerIndex = 0;
      overlay.preview = true;
      overlay.dragMode = true;
      overlay.show(false);
      assertTrue(overlay.view instanceof DraggableScrollView);
      int startY = overlay.layoutParams.y;

      long down = SystemClock.uptimeMillis();
      // The press starts at y 300 and is held 200 ms before moving up to y 0, so the popup's
      // layout y must end up smaller than where it started.
      overlay.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
      idle(200);
      long now = SystemClock.uptimeMillis();
      overlay.view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 100, 0, 0));
      overlay.view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, 100, 0, 0));
      assertTrue(overlay.layoutParams.y < startY);

      find(overlay.view, "SALVAR AJUSTE").performClick();
      assertEquals("custom", OfferUtils.prefs(service).getString("popupPosition", ""));
      // 50 is the fallback when no value is stored, so a result below 50 shows that a position
      // above the middle was saved.
      assertTrue(OfferUtils.prefs(service).getInt("popupY", 50) < 50);
      assertFalse(overlay.dragMode);
      assertNull(overlay.view);
   }

   // The bubble comes back where it was saved, snaps to the nearer side after a drag and saves it.
   @Test
   public void bubbleSnapsToSideAndKeepsItsPlace() {
      // An X of 0 puts the bubble on the left, where its x equals the 12 dp margin.
      OfferUtils.prefs(service).edit().putInt("assistantX", 0).putInt("assistantY", 20).commit();
      AssistantBubble bubble = new AssistantBubble(service);
      bubble.showBubble();
      assertNotNull(bubble.bubbleView);
      int margin = bubble.dpToPx(12.0f);
      assertEquals(margin, bubble.bubbleParams.x);

      long down = SystemClock.uptimeMillis();
      View view = bubble.bubbleView;
      // The drop point is 50 px short of the right edge, past the middle of the screen, so the
      // bubble snaps right; the 400 ms idle lets the snap and the save run before the asserts.
      int right = bubble.screenWidth - 50;
      view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 300, 0));
      view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, right, 400, 0));
      view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, right, 400, 0));
      idle(400);
      assertEquals(bubble.screenWidth - bubble.bubbleParams.width - margin, bubble.bubbleParams.x);
      // The stored X moves from 0 on the left to 100 on the right. Y changes from 20 because the
      // drop was 100 px lower than the press (y 400 against 300).
      assertEquals(100, OfferUtils.prefs(service).getInt("assistantX", -1));
      assertNotEquals(20, OfferUtils.prefs(service).getInt("assistantY", 20));

      bubble.hideBubble(false);
      assertNull(bubble.bubbleView);
   }

   // A tap opens the last-trip panel from the newest history row; without history it says so.
   @Test
   public void bubbleTapShowsLastTrip() throws Exception {
      AssistantBubble bubble = new AssistantBubble(service);
      bubble.showBubble();
      // With an empty history a tap opens no panel and only shows the toast.
      bubble.bubbleView.performClick();
      assertNull(bubble.panelView);
      assertEquals("Ainda não há uma corrida registrada.", ShadowToast.getTextOfLatestToast());

      JSONObject payload = new JSONObject();
      OfferUtils.enrichOffer(service, payload, SECOND, 7L);
      payload.put("time", System.currentTimeMillis());
      // Once a history row exists, the next tap opens the panel filled from it, so SECOND's pickup
      // address appears.
      OfferHistoryDb.dbUtils.getInstance(service).insertOffer(payload);
      bubble.bubbleView.performClick();
      assertNotNull(bubble.panelView);
      assertNotNull(find(bubble.panelView, "Rua C, 3 - Sul"));
      // The header is the first child of the panel's first child, and its leading image must have
      // a drawable set.
      ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) bubble.panelView).getChildAt(0)).getChildAt(0);
      assertNotNull(((ImageView) header.getChildAt(0)).getDrawable());
      // A further tap on the bubble toggles the open panel closed.
      bubble.bubbleView.performClick();
      assertNull(bubble.panelView);
   }
}
