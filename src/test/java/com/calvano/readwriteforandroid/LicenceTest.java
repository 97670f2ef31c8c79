/*
 * Tests of licence handling: when showing the keyboard queues server look-ups for a stored
 * licence, how the database picks rows when saving one, and how stored type strings map to
 * LicenseType. Licences are saved through LicenseEngineImpl or LicenseDbHelper, and look-ups are
 * counted by listening on the application's Volley queue.
 */
package com.calvano.readwriteforandroid;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.calvano.readwriteforandroid.db.LicenseDbHelper;
import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.db.LicenseType;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;
import com.calvano.readwriteforandroid.services.ReadAndWriteApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * A licence with no expiry, last-check date or server response, and not activated.
     */
    static LicenseDbItem item(String type, String email, String serial) {
        return new LicenseDbItem(type, email, serial, null, null, null, false);
    }

    @Test
    public void showingTheKeyboardChecksAStoredLicenceOnceAtATime() throws Exception {
        // Look-ups stay queued: the queue's dispatchers are stopped, so none ends.
        RequestQueue queue = ReadAndWriteApplication.getInstance().getRequestQueue();
        queue.stop();
        List<Request<?>> lookUps = new ArrayList<>();
        // Every request added while the queue is stopped still raises REQUEST_QUEUED, so the list
        // counts the look-ups made.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                lookUps.add(request);
            }
        });
        Context app = RuntimeEnvironment.getApplication();

        KeyboardHarness kb = new KeyboardHarness().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        new LicenseEngineImpl(app).setLocalLicense(item("Free", null, null));
        // A free licence queues no look-up when the keyboard shows.
        kb.show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        assertEquals(0, lookUps.size());

        new LicenseEngineImpl(app).setLocalLicense(item("Trial", null, "SERIAL-1"));
        kb.show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // A second show while the trial look-up is still queued adds none; that look-up's body
        // carries the serial as authId and request type 5.
        kb.show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        assertEquals(1, lookUps.size());
        String body = new String(lookUps.get(0).getBody());
        assertTrue(body, body.contains("<authId><![CDATA[SERIAL-1]]></authId>") && body.contains("<requestType>5</requestType>"));

        new LicenseEngineImpl(app).setLocalLicense(item("Licensed", "reader@example.com", null));
        // A licensed licence with an email, shown on a new harness, adds the second look-up, with
        // the email and request type 0.
        new KeyboardHarness().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        assertEquals(2, lookUps.size());
        body = new String(lookUps.get(1).getBody());
        assertTrue(body, body.contains("reader@example.com") && body.contains("<requestType>0</requestType>"));
    }

    @Test
    public void databaseKeysRowsByEmailElseSerialAndMakesTheSavedOneCurrent() {
        LicenseDbHelper db = new LicenseDbHelper(RuntimeEnvironment.getApplication());
        // A new database holds no current licence.
        assertNull(db.getLicenseItem());

        // Calendar months start at 0, so 0 is January and 11 is December; both dates must come
        // back equal, to the second.
        Date expiry = new GregorianCalendar(2030, 0, 2, 3, 4, 5).getTime();
        Date checked = new GregorianCalendar(2026, 11, 1, 10, 20, 30).getTime();
        db.setLicenseItem(new LicenseDbItem("Trial", "reader@example.com", "S1", expiry, checked, "ok", true));
        LicenseDbItem current = db.getLicenseItem();
        assertEquals("reader@example.com", current.getEmailAddress());
        assertEquals(expiry, current.getExpiryDate());
        assertEquals(checked, current.getLastCheckDate());
        assertEquals("ok", current.getServerResponse());
        assertTrue(current.getActivated());

        // Same email, new serial: the S1 row is replaced, because rows are keyed by email when one
        // is given.
        db.setLicenseItem(item("Licensed", "reader@example.com", "S2"));
        assertNull(db.getLicenseItemForSerialNumber("S1"));
        assertEquals(LicenseType.Licensed, db.getLicenseItemForSerialNumber("S2").getLicenseType());

        // With no email, serial S3 is the key; saving S3 again updates that row, and it stays
        // current.
        db.setLicenseItem(item("Free", null, "S3"));
        assertEquals("S3", db.getLicenseItem().getSerialNumber());
        db.setLicenseItem(item("Trial", null, "S3"));
        assertEquals(LicenseType.Trial, db.getLicenseItem().getLicenseType());
        // The email's row still carries S2, untouched by the serial-keyed saves.
        assertEquals("S2", db.getLicenseItemForGoogle("reader@example.com").getSerialNumber());
    }

    @Test
    public void licenceItemsMapTheirStoredTypes() {
        assertEquals(LicenseType.Trial, item("Trial", null, null).getLicenseType());
        // "Trial", "Free" and "Licensed" map to their types, while null and any other string map
        // to Trial; Freemium is written back as "Free".
        assertEquals(LicenseType.Freemium, item("Free", null, null).getLicenseType());
        assertEquals(LicenseType.Licensed, item("Licensed", null, null).getLicenseType());
        assertEquals(LicenseType.Trial, item(null, null, null).getLicenseType());
        assertEquals(LicenseType.Trial, item("Gold", null, null).getLicenseType());

        LicenseDbItem item = item("Trial", null, null);
        item.setLicenseType(LicenseType.Freemium);
        assertEquals("Free", item.getLicenseTypeAsString());
    }
}
