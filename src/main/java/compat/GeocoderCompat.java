package compat;

import android.location.Address;
import android.location.Geocoder;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * API 33 calls kept apart from the classes that also run on older versions: the back callback
 * registration and the asynchronous geocoder lookup.
 */
public final class GeocoderCompat {
    private GeocoderCompat() {
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    /** Asks for up to 8 results, the most the place search keeps. */
    public static void geocode(Geocoder geocoder, String address, Geocoder.GeocodeListener listener) {
        geocoder.getFromLocationName(address, 8, listener);
    }

    /**
     * Blocking lookup for a background thread: waits up to 10 s for the asynchronous answer.
     * A geocoder error or no answer in time throws IOException, like the older blocking call.
     */
    public static List<Address> lookup(Geocoder geocoder, String address, int max) throws IOException {
        Answer answer = new Answer();
        geocoder.getFromLocationName(address, max, answer);
        try {
            if (!answer.done.await(10, TimeUnit.SECONDS)) {
                throw new IOException("Geocoder sem resposta.");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (answer.error != null) {
            throw new IOException(answer.error);
        }
        return answer.addresses;
    }

    private static final class Answer implements Geocoder.GeocodeListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile List<Address> addresses;
        volatile String error;

        @Override
        public void onGeocode(List<Address> addresses) {
            this.addresses = addresses;
            this.done.countDown();
        }

        @Override
        public void onError(String message) {
            this.error = message == null ? "erro" : message;
            this.done.countDown();
        }
    }
}
