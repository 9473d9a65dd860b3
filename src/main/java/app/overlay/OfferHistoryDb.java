/*
 * Stores ride offers in SQLite, one row per saved offer. OfferUtils.toOfferValues pulls fare, km,
 * minutes and rating into columns, and the full JSON is kept as payload. Every public operation is
 * synchronized and goes through openDatabase, which copies the JSON array under the "history"
 * preference into the table once and records that with a history_metadata row. New or promoted
 * rows take the current maximum sort_order plus one, so loadRecentOffers lists them first.
 * statsForDay totals one local day into RideStats and caches the last result by SummaryKey;
 * insertOffer, updateOffer and clearAll drop that cache.
 */
package app.overlay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferHistoryDb extends SQLiteOpenHelper {

    public final Context appContext;
    /**
     * Set only after the import check has committed, so a failed import is retried on the next
     * open; once set, later opens skip the metadata query.
     */
    public boolean legacyImported;

    /**
     * Cache for statsForDay, holding the key of the last computed day and a copy() of its stats;
     * the two are always nulled together.
     */
    public SummaryKey lastKey;

    public RideStats lastStats;

    public static OfferHistoryDb instance;

    public static final OfferUtils dbUtils = new OfferUtils();

    public OfferHistoryDb(Context context) {
        super(context.getApplicationContext(), "offer-history.db", null, 1);
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.appContext = applicationContext;
        // Holds the application context so the helper does not keep the caller's context;
        // write-ahead logging lets reads proceed during a write.
        setWriteAheadLoggingEnabled(true);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // payload keeps the full offer JSON, and the other columns duplicate fields of it for time
        // ranges, ordering and offer_id lookup; offer_id is not unique.
        db.execSQL("CREATE TABLE offers (record_id INTEGER PRIMARY KEY AUTOINCREMENT, offer_id INTEGER NOT NULL, time INTEGER NOT NULL, sort_order INTEGER NOT NULL, fare REAL NOT NULL, km REAL NOT NULL, minutes REAL NOT NULL, rating REAL NOT NULL, payload TEXT NOT NULL)");
        db.execSQL("CREATE INDEX offers_time ON offers(time)");
        db.execSQL("CREATE INDEX offers_order ON offers(sort_order DESC)");
        db.execSQL("CREATE INDEX offers_id ON offers(offer_id)");
        db.execSQL("CREATE TABLE history_metadata (name TEXT PRIMARY KEY, value INTEGER NOT NULL)");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
        // Any schema version change fails the open instead of migrating the tables.
        throw new IllegalStateException("Unsupported offer history schema");
    }

    // Opens the database and, once, imports the legacy history kept in preferences.
    public final synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase sQLiteDatabaseWritableDatabase = getWritableDatabase();
        if (legacyImported) {
            Intrinsics.checkNotNull(sQLiteDatabaseWritableDatabase);
            return sQLiteDatabaseWritableDatabase;
        }
        sQLiteDatabaseWritableDatabase.beginTransaction();
        try {
            // Only the existence of the row is checked; its value is never read.
            Cursor cursorRawQuery = sQLiteDatabaseWritableDatabase.rawQuery("SELECT value FROM history_metadata WHERE name='legacy_imported'", null);
            boolean zMoveToFirst;
            try {
                zMoveToFirst = cursorRawQuery.moveToFirst();
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(cursorRawQuery, th);
                    throw th2;
                }
            }
            CloseableKt.closeFinally(cursorRawQuery, null);
            if (!zMoveToFirst) {
                JSONArray jSONArray;
                try {
                    // A missing or malformed preference gives an empty array, and the import is
                    // still recorded as done.
                    jSONArray = new JSONArray(OfferUtils.prefs(this.appContext).getString("history", "[]"));
                } catch (JSONException unused) {
                    jSONArray = new JSONArray();
                }
                long jQueryMax = OfferUtils.queryMax(sQLiteDatabaseWritableDatabase, "sort_order");
                // Walks from the last entry down to index 0 so that index 0 gets the highest
                // sort_order; with a starting maximum M and three entries, index 2 gets M+1, index
                // 1 gets M+2 and index 0 gets M+3. Entries that are not objects are skipped.
                for (int length = jSONArray.length() - 1; -1 < length; length--) {
                    JSONObject jSONObjectOptJSONObject = jSONArray.optJSONObject(length);
                    if (jSONObjectOptJSONObject != null) {
                        ContentValues offerValues = OfferUtils.toOfferValues(jSONObjectOptJSONObject);
                        jQueryMax++;
                        offerValues.put("sort_order", Long.valueOf(jQueryMax));
                        sQLiteDatabaseWritableDatabase.insertOrThrow("offers", null, offerValues);
                    }
                }
                sQLiteDatabaseWritableDatabase.execSQL("INSERT INTO history_metadata(name,value) VALUES('legacy_imported',1)");
            }
            sQLiteDatabaseWritableDatabase.setTransactionSuccessful();
        } catch (Throwable th3) {
            sQLiteDatabaseWritableDatabase.endTransaction();
            throw th3;
        }
        sQLiteDatabaseWritableDatabase.endTransaction();
        legacyImported = true;
        return sQLiteDatabaseWritableDatabase;
    }

    public final synchronized long nextOfferId(long candidate) {
        // Returns the larger of the candidate and one past the highest stored offer_id; for
        // example, candidate 5 with a stored maximum of 9 gives 10.
        return (long) Math.max((double) candidate, (double) (OfferUtils.queryMax(openDatabase(), "offer_id") + 1));
    }

    public final synchronized void insertOffer(JSONObject offer) {
        SQLiteDatabase sQLiteDatabaseOpenDatabase = openDatabase();
        ContentValues offerValues = OfferUtils.toOfferValues(offer);
        offerValues.put("sort_order", Long.valueOf(OfferUtils.queryMax(sQLiteDatabaseOpenDatabase, "sort_order") + 1));
        sQLiteDatabaseOpenDatabase.insertOrThrow("offers", null, offerValues);
        this.lastKey = null;
        this.lastStats = null;
    }

    public final synchronized void updateOffer(OfferRecord record, boolean moveToTop) {
        SQLiteDatabase sQLiteDatabaseOpenDatabase = openDatabase();
        // Every column is recomputed from the possibly edited payload; without moveToTop the row
        // keeps its sort_order and its place in the list.
        ContentValues offerValues = OfferUtils.toOfferValues(record.payload);
        if (moveToTop) {
            offerValues.put("sort_order", Long.valueOf(OfferUtils.queryMax(sQLiteDatabaseOpenDatabase, "sort_order") + 1));
        }
        // Rows are matched by record_id, so rows that share an offer_id are updated one by one.
        sQLiteDatabaseOpenDatabase.update("offers", offerValues, "record_id=?", new String[]{String.valueOf(record.recordId)});
        this.lastKey = null;
        this.lastStats = null;
    }

    public final synchronized ArrayList<OfferRecord> loadRecentOffers(int limit) {
        Cursor cursorRawQuery;
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase sQLiteDatabaseOpenDatabase = openDatabase();
        String[] strArr = new String[1];
        // A negative limit becomes 0 and returns an empty list.
        strArr[0] = String.valueOf(limit >= 0 ? limit : 0);
        // record_id breaks ties between equal sort_order values, with newer rows first.
        cursorRawQuery = sQLiteDatabaseOpenDatabase.rawQuery("SELECT record_id,payload FROM offers ORDER BY sort_order DESC,record_id DESC LIMIT ?", strArr);
        try {
            while (cursorRawQuery.moveToNext()) {
                try {
                    arrayList.add(new OfferRecord(cursorRawQuery.getLong(0), new JSONObject(cursorRawQuery.getString(1))));
                } catch (JSONException unused) {
                    // rows with an unreadable payload are skipped
                }
            }
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(cursorRawQuery, th);
                throw th2;
            }
        }
        CloseableKt.closeFinally(cursorRawQuery, null);
        return arrayList;
    }

    public final synchronized RideStats statsForDay(long utcMillis, double minKm, double minHour, double goodKm, double goodHour, double minRating, double goodRating, boolean usePerKm, boolean usePerHour, boolean useRating) {
        // Day bounds use the default time zone, so the range runs from local midnight to the next
        // local midnight, which is 23 or 25 hours on days the clocks change.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(utcMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long jTimeInMillis = calendar.getTimeInMillis();
        // The hour is set to 0 again so the end bound sits at the next local
        // midnight.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        long[] jArr = {jTimeInMillis, calendar.getTimeInMillis()};
        SQLiteDatabase sQLiteDatabaseOpenDatabase = openDatabase();
        SummaryKey summaryKey = new SummaryKey(jArr[0], jArr[1], minKm, minHour, goodKm, goodHour, minRating, goodRating, usePerKm, usePerHour, useRating);
        // A cache hit needs the same bounds, thresholds and flags; the caller then gets a copy()
        // of the cached stats rather than the cached object.
        if (summaryKey.equals(this.lastKey)) {
            RideStats rideStats = this.lastStats;
            if (rideStats != null) {
                return rideStats.copy();
            }
        }
        RideStats rideStats2 = new RideStats(minKm, minHour, goodKm, goodHour, minRating, goodRating, usePerKm, usePerHour, useRating);
        // The range is half-open, so a row stamped exactly at the next midnight is counted for the
        // following day.
        Cursor cursorRawQuery = sQLiteDatabaseOpenDatabase.rawQuery("SELECT fare,km,minutes,rating FROM offers WHERE time>=? AND time<?", new String[]{String.valueOf(jArr[0]), String.valueOf(jArr[1])});
        try {
            while (cursorRawQuery.moveToNext()) {
                rideStats2.addSample(cursorRawQuery.getDouble(0), cursorRawQuery.getDouble(1), cursorRawQuery.getDouble(2), cursorRawQuery.getDouble(3));
            }
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(cursorRawQuery, th);
                throw th2;
            }
        }
        CloseableKt.closeFinally(cursorRawQuery, null);
        this.lastKey = summaryKey;
        // The cache keeps its own copy(), and the caller gets the instance that was just filled.
        this.lastStats = rideStats2.copy();
        return rideStats2;
    }

    public final synchronized void attachScreenshot(String screenshotUri, ArrayList offerIds) throws JSONException {
        SQLiteDatabase database = openDatabase();
        database.beginTransaction();
        try {
            // All ids are handled in one transaction, so a payload that fails to parse aborts the
            // batch and no row keeps the screenshot.
            Iterator it = offerIds.iterator();
            while (it.hasNext()) {
                long jLongValue = ((Number) it.next()).longValue();
                ArrayList records = new ArrayList();
                // Every row with this offer_id is updated; an id with no rows is passed over.
                Cursor cursorRawQuery = database.rawQuery("SELECT record_id,payload FROM offers WHERE offer_id=?", new String[]{String.valueOf(jLongValue)});
                try {
                    while (cursorRawQuery.moveToNext()) {
                        records.add(new OfferRecord(cursorRawQuery.getLong(0), new JSONObject(cursorRawQuery.getString(1))));
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(cursorRawQuery, th);
                        throw th2;
                    }
                }
                CloseableKt.closeFinally(cursorRawQuery, null);
                Iterator it2 = records.iterator();
                while (it2.hasNext()) {
                    OfferRecord offerRecord = (OfferRecord) it2.next();
                    offerRecord.payload.put("screenshotUri", screenshotUri);
                    // updateOffer re-enters this reentrant lock and the same database on this
                    // thread, so its writes join the open transaction; false keeps each row's
                    // place in the list.
                    updateOffer(offerRecord, false);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Deletes every stored offer ("Apagar histórico"); the legacy import stays marked done. */
    public final synchronized void clearAll() {
        openDatabase().delete("offers", null, null);
        this.lastKey = null;
        this.lastStats = null;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final synchronized void close() {
        // legacyImported stays set, so a later reopen skips the import check.
        this.lastKey = null;
        this.lastStats = null;
        super.close();
    }
}
