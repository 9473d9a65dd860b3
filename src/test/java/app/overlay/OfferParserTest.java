/*
 * Checks offer reading against screen text shaped like the accessibility capture. Each test builds
 * card lines and either passes them to BetaHelper.parseOffers as a node tree or hands them to
 * OfferParser directly, then asserts the fare, distance, minutes and labels read back. Expected km
 * and minutes are pickup plus trip. The tests also fix which screens are refused, which fare-like
 * lines are skipped, and when a shown per-km rate replaces the shown distance.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Offer reading as the reading pass does it: a captured screen tree goes through
 * BetaHelper.parseOffers, lists through OfferParser.parseAllTrips, single cards through parseTrip.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferParserTest {
   private static final String UBER_CARD = "UberX\nR$ 15,40\n4,93 (230)\n6 min (2.1 km) de distância\n"
         + "Rua Augusta, 123 - Consolação\nViagem de 18 min (9.4 km)\nAvenida Paulista, 1000 - Bela Vista\nAceitar";

   /** One node per screen line under one container, as the accessibility capture gives it. */
   private static ScreenText tree(String text) {
      // The root's text is empty, so only the children hold card lines; String.split drops
      // trailing empty strings, so text ending in a newline adds no empty node.
      ScreenText root = new ScreenText("");
      for (String line : text.split("\n")) {
         root.children.add(new ScreenText(line));
      }
      return root;
   }

   /**
    * Each scan item is cast to RideOffer; any other item type in ScanResult.items fails the test
    * with ClassCastException.
    */
   private static ArrayList<RideOffer> offers(ScanResult scan) {
      ArrayList<RideOffer> list = new ArrayList<>();
      for (Object item : scan.items) {
         list.add((RideOffer) item);
      }
      return list;
   }

   @Test
   public void aWrapperShowingAHigherFareDropsTheInnerOffer() {
      // The card's own fare or a rate above it keeps the inner match; a higher fare means the
      // inner text was a stale or partial card.
      for (String wrapper : new String[] {"R$ 15,40", "R$ 1,80/km"}) {
         // The wrapper's own text sits one level above the card, as an outer container's label
         // would: "R$ 15,40" equals the card fare and "R$ 1,80/km" is a rate, so the single inner
         // offer is kept.
         ScreenText root = new ScreenText(wrapper);
         root.children.add(tree(UBER_CARD));
         assertEquals(wrapper, 1, BetaHelper.parseOffers(root, Platform.UBER).items.size());
      }
      // R$ 25,00 is above the inner R$ 15,40, so the scan yields no offer at all.
      ScreenText higher = new ScreenText("R$ 25,00");
      higher.children.add(tree(UBER_CARD));
      assertEquals(0, BetaHelper.parseOffers(higher, Platform.UBER).items.size());
   }

   @Test
   public void uberTripRadarGivesOneOfferPerCard() {
      // Two category blocks share one header: UberX is 1.8 + 6.2 = 8.0 km and 5 + 15 = 20 min, and
      // Comfort is 3.0 + 22.0 = 25.0 km and 8 + 40 = 48 min.
      String radar = "Radar de viagens\nUberX\nR$ 12,50\n4,90 (85)\n5 min (1.8 km)\nRua Alfa 10 - Centro\n"
            + "Viagem de 15 min (6.2 km)\nRua Beta 20 - Norte\nComfort\nR$ 30,00\n4,75 (300)\n8 min (3.0 km)\n"
            + "Avenida Gama 30 - Sul\nViagem de 40 min (22.0 km)\nRua Delta 40 - Leste\nSelecionar";
      ScanResult scan = BetaHelper.parseOffers(tree(radar), Platform.UBER);
      assertTrue(scan.changed);
      ArrayList<RideOffer> found = offers(scan);
      assertEquals(2, found.size());
      assertEquals(12.50, found.get(0).fare, 1e-9);
      assertEquals(8.0, found.get(0).km, 1e-9);
      assertEquals(20.0, found.get(0).minutes, 1e-9);
      // The expected category for "UberX" is "X", with the brand prefix removed.
      assertEquals("X", found.get(0).category);
      assertEquals(30.00, found.get(1).fare, 1e-9);
      assertEquals(25.0, found.get(1).km, 1e-9);
      assertEquals(48.0, found.get(1).minutes, 1e-9);
      assertEquals("Comfort", found.get(1).category);
      for (RideOffer offer : found) {
         // The header marks every card on the screen as radar, and the app name comes from the
         // platform, since "Uber Driver" is nowhere in the text.
         assertTrue(offer.radar);
         assertEquals("Uber Driver", offer.appName);
      }
   }

   @Test
   public void ninetyNineCardTakesTheDistanceFromTheShownRate() {
      // The shown distance is pickup 2.5 + trip 8.8 = 11.3 km and the time 8 + 25 = 33 min; the
      // "4,85 • 120 corridas" line supplies rating and count.
      String card = "99Pop\nR$ 18,50\nR$ 2,10/km\n4,85 • 120 corridas\n8 min • 2,5 km\nRua X, 100 - Centro\n"
            + "25 min • 8,8 km\nRua Y, 200 - Jardim\nAceitar";
      ScanResult scan = BetaHelper.parseOffers(tree(card), Platform.NINETYNINE);
      assertTrue(scan.changed);
      ArrayList<RideOffer> found = offers(scan);
      assertEquals(1, found.size());
      RideOffer offer = found.get(0);
      assertEquals(18.50, offer.fare, 1e-9);
      // 11.3 km shown differs from 18.50 / 2.10 = 8.81 km by more than 8 %, so the rate wins.
      assertEquals(18.50 / 2.10, offer.km, 1e-9);
      assertEquals(33.0, offer.minutes, 1e-9);
      assertEquals(4.85, offer.rating, 1e-9);
      assertEquals(120, offer.count);
      assertEquals("99Pop", offer.category);
      // appName is the platform's short name, while category keeps the full "99Pop" label.
      assertEquals("99", offer.appName);
   }

   @Test
   public void ninetyNineListIsSplitIntoCards() {
      // Cards begin at the category lines "99Pop" and "Pop" after one header; the first is 1.2 +
      // 6.0 = 7.2 km, the second 3 + 30 = 33 min.
      String list = "Solicitações\n99Pop\nR$ 12,00\n5 min • 1,2 km\nRua A, 10 - Centro\n15 min • 6,0 km\nRua B, 20 - Norte\n"
            + "Pop\nR$ 25,30\n3 min • 0,8 km\nRua C, 30 - Sul\n30 min • 14,2 km\nRua D, 40 - Leste\n";
      ArrayList<RideOffer> found = OfferParser.parseAllTrips(list);
      assertEquals(2, found.size());
      assertEquals(12.00, found.get(0).fare, 1e-9);
      assertEquals(7.2, found.get(0).km, 1e-9);
      assertEquals("Rua A, 10 - Centro", found.get(0).pickupAddress);
      assertEquals(25.30, found.get(1).fare, 1e-9);
      assertEquals(33.0, found.get(1).minutes, 1e-9);
      assertEquals("Rua D, 40 - Leste", found.get(1).dropoffAddress);
      // The same cards read twice give the same offers once each.
      assertEquals(2, OfferParser.parseAllTrips(list + list).size());
   }

   @Test
   public void otherAppsAreFoundByPackageAndReadGenerically() {
      // inDrive is matched by its Android package name; an unknown package gives null, not a
      // default platform.
      Platform platform = OfferUtils.findByName("sinet.startup.inDriver");
      assertSame(Platform.INDRIVE, platform);
      assertNull(OfferUtils.findByName("com.example.other"));
      // The generic reader gets one "min km" pair, so 12 min and 5.4 km are taken as they stand,
      // with no pickup pair to add.
      RideOffer offer = OfferParser.parseTrip("inDrive\nR$ 22\nRua A, 10 - Centro\n12 min 5,4 km\nRua B, 20 - Norte\nAceitar", false, platform);
      assertNotNull(offer);
      assertEquals(22.0, offer.fare, 1e-9);
      assertEquals(5.4, offer.km, 1e-9);
      assertEquals(12.0, offer.minutes, 1e-9);
      assertEquals("Rua A, 10 - Centro", offer.pickupAddress);
      assertEquals("inDrive", offer.appName);
   }

   /**
    * Each refused card gives null rather than a partial offer; the speed case is 41 km over 2 + 5
    * = 7 min, about 351 km/h, and isOfferScreen rejects the "Resumo da viagem" text even though
    * fare, rating and two time pairs are present.
    */
   @Test
   public void uberRefusesAmbiguousOrImplausibleScreens() {
      // Two fares on one card.
      assertNull(OfferParser.parseTrip("UberX\nR$ 15,40\nR$ 18,00\n4,93 (230)\n6 min (2.1 km)\nViagem de 18 min (9.4 km)\nAceitar", false, Platform.UBER));
      // 41 km in 7 minutes is faster than 180 km/h.
      assertNull(OfferParser.parseTrip("UberX\nR$ 80,00\n4,93 (230)\n2 min (1.0 km)\nViagem de 5 min (40.0 km)\nAceitar", false, Platform.UBER));
      // Only one time/distance pair and no "total".
      assertNull(OfferParser.parseTrip("UberX\nR$ 20,00\n4,93 (230)\nViagem de 20 min (8.0 km)\nAceitar", false, Platform.UBER));
      // Finished trips and earnings are not offers.
      assertFalse(OfferParser.isOfferScreen("UberX\nResumo da viagem\nR$ 15,40\n4,93 (230)\n6 min (2.1 km)\n18 min (9.4 km)", Platform.UBER));
   }

   /**
    * In the refused case R$ 350 over 2.0 + 3.0 = 5 km is 70 R$/km, well past the 20 R$/km limit,
    * and no rate line is shown.
    */
   @Test
   public void uberFareRulesSkipExtrasAndReadCents() {
      // An included extra is not a second fare.
      RideOffer extra = OfferParser.parseTrip("UberX\nR$ 20,00\n+ R$ 3,00 incluído\n4,93 (230)\n5 min (2.0 km)\nViagem de 20 min (8.0 km)\nAceitar", false, Platform.UBER);
      // The "+ R$ 3,00 incluído" line is passed over, so 20.00 remains the card's single fare.
      assertNotNull(extra);
      assertEquals(20.00, extra.fare, 1e-9);
      // "R$ 2500" over 10 km only agrees with the shown R$ 2,50/km as cents.
      RideOffer cents = OfferParser.parseTrip("UberX\nR$ 2500\nR$ 2,50/km\n4,93 (230)\n5 min (2.0 km)\nViagem de 20 min (8.0 km)\nAceitar", false, Platform.UBER);
      // As reais, 2500 over 2.0 + 8.0 = 10 km is 250 R$/km; as cents it is 25.00, exactly the
      // shown 2.50/km, so the cents reading is the one expected.
      assertNotNull(cents);
      assertEquals(25.00, cents.fare, 1e-9);
      // Without a rate, a bare number of 20 R$/km or more is refused.
      assertNull(OfferParser.parseTrip("UberX\nR$ 350\n4,93 (230)\n5 min (2.0 km)\nViagem de 10 min (3.0 km)\nAceitar", false, Platform.UBER));
   }

   @Test
   public void ninetyNineSkipsFeeLinesAndKeepsCloseDistances() {
      // "Taxa de parada R$ 2,00" is a fee and must not count as a second fare; the shown distance
      // is 1.4 + 9.5 = 10.9 km.
      RideOffer offer = OfferParser.parseTrip("99Pop\nTaxa de parada R$ 2,00\nR$ 18,50\nR$ 1,70/km\n5 min • 1,4 km\nRua X, 100 - Centro\n"
            + "25 min • 9,5 km\nRua Y, 200 - Jardim\nAceitar", false, Platform.NINETYNINE);
      assertNotNull(offer);
      assertEquals(18.50, offer.fare, 1e-9);
      // 18.50 / 1.70 = 10.88 km is within 8 % of the 10.9 km shown, so the shown distance stays.
      assertEquals(10.9, offer.km, 1e-9);
      // When the text holds no per-km rate, adjustPriceByKm returns its second argument, 10.0,
      // unchanged.
      assertEquals(10.0, OfferParser.adjustPriceByKm(30.0, 10.0, "sem tarifa por km"), 1e-9);
   }

   @Test
   public void screensAreClassified() {
      // Each text carries only the markers of one kind: request list, trip details, or a bare fare
      // with "Aceitar".
      assertEquals("list", BetaHelper.screenKind("Solicitações de corrida\nDetalhes da corrida"));
      assertEquals("detail", BetaHelper.screenKind("Ver trajeto\nPagamento em dinheiro"));
      assertEquals("offer", BetaHelper.screenKind("R$ 12,00\nAceitar"));
      assertTrue(TextPatterns.isRideOffer("99Pop\nR$ 12,00\nAceitar"));
      // A fare plus "Aceitar" is not enough on its own: the weekly earnings line makes isRideOffer
      // false.
      assertFalse(TextPatterns.isRideOffer("Ganhos da semana\nR$ 812,00\nAceitar"));
      assertTrue(OfferParser.isRadarOffer("Radar de viagens", false));
      assertFalse(OfferParser.isRadarOffer("Radar de viagens\nExclusivo", true));
   }
}
