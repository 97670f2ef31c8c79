/*
 * Keeps license status in a LicenseDbHelper store and refreshes it from a remote SOAP service over
 * Volley. Email and serial lookups build the same envelope with different request codes and queue
 * a LicenseStringRequest on the application-wide queue. A JSON reply is turned into a new
 * LicenseDbItem, saved, and passed to the optional LicenseListener. A licensed reply can trigger a
 * second activation request that saves the item again with its activated flag.
 * mIsCheckingForLicense and mLastCheckDate, set around these requests, limit
 * getNeedsCheckForLicense to one check per hour while no request is in flight.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.calvano.readwriteforandroid.db.LicenseDbHelper;
import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.db.LicenseType;
import com.calvano.readwriteforandroid.keyboard.interfaces.LicenseEngine;
import com.calvano.readwriteforandroid.keyboard.listeners.LicenseListener;
import com.calvano.readwriteforandroid.keyboard.models.LicenseStringRequest;
import com.calvano.readwriteforandroid.services.ReadAndWriteApplication;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseEngineImpl implements LicenseEngine {

    /**
     * Parses expiry strings from the service as month/day/year with a 24-hour time. The English
     * locale keeps parsing independent of the device language, while the time zone is the device
     * default.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);

    private LicenseDbHelper mDatabase;
    private Date mLastCheckDate;
    /**
     * Set just before a proxy request is queued, and cleared in the success path, the JSON-error
     * path and the network-error path.
     */
    private boolean mIsCheckingForLicense;
    private Context mContext;

    public LicenseEngineImpl(Context context) {
        mContext = context;
        mDatabase = new LicenseDbHelper(context);
    }

    private Calendar getUtc() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public boolean getNeedsCheckForLicense() {
        // Returns false while a request is in flight, when nothing is stored, or when the stored
        // item has neither email nor serial. Otherwise it returns true if this instance has never
        // checked, or if the last check is over an hour old. For example, a check at 10:00 gives
        // false at 10:59 and true at 11:01.
        if(mIsCheckingForLicense) {
            return false;
        } else {
            LicenseDbItem item = mDatabase.getLicenseItem();
            if(item == null) {
                return false;
            } else if(item.getEmailAddress() == null && item.getSerialNumber() == null) {
                return false;
            }

            if(mLastCheckDate == null) {
                return true;
            } else {
                Calendar then = getUtc();
                then.add(Calendar.HOUR, -1);
                // Date compares instants, so the UTC calendar here and the default-zone calendar
                // that sets mLastCheckDate can be compared directly.
                return mLastCheckDate.before(then.getTime());
            }
        }
    }

    @Override
    public boolean getIsLicensed() {
        LicenseDbItem item = mDatabase.getLicenseItem();
        // Every stored type except Freemium counts as licensed, Trial included.
        return item != null && (item.getLicenseType() != LicenseType.Freemium);
    }

    @Override
    public void updateLicenseInfoFromProxy() throws IOException {
        LicenseDbItem item = mDatabase.getLicenseItem();
        if(item == null) {
            return;
        }

        String email = item.getEmailAddress();

        // Email takes precedence when both are stored. The listener is null, so results only reach
        // the database.
        if(email != null) {
            getLicenseInfoFromProxyByEmail(email, null);
        } else {
            String serialNumber = item.getSerialNumber();
            getLicenseInfoFromProxyBySerial(serialNumber, null);
        }
    }

    @Override
    public void getLicenseInfoFromProxyByEmail(final String email, LicenseListener listener) throws IOException {
        final String request = getGenericRequest(email, "0");
        makeLicenseProxyRequest(request, email, null, listener);
    }

    @Override
    public void getLicenseInfoFromProxyBySerial(final String serialNumber, LicenseListener listener) throws IOException {
        final String request = getGenericRequest(serialNumber, "5");
        makeLicenseProxyRequest(request, null, serialNumber, listener);
    }

    // Keeps a "]]>" inside the value from closing the CDATA section early
    private static String escapeCdata(String value) {
        // For example, a]]>b becomes a]]]]><![CDATA[>b: the value is split across two CDATA
        // sections that an XML parser joins back into the original text.
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Email lookups pass request code "0" and serial lookups pass "5". Device and version are
     * fixed literals, and only authId goes inside CDATA.
     */
    private String getGenericRequest(String authId, String requestType) {
        return String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                        "  <soap12:Body>\n" +
                        "    <productCheck xmlns=\"http://microsoft.com/webservices/\">\n" +
                        "      <authId><![CDATA[%s]]></authId>\n" +
                        "      <requestType>%s</requestType>\n" +
                        "      <device>%s</device>\n" +
                        "      <version>%s</version>\n" +
                        "    </productCheck>\n" +
                        "  </soap12:Body>\n" +
                        "</soap12:Envelope>", escapeCdata(authId), requestType, "RW4A", "1.0"
        );
    }

    private void makeLicenseProxyRequest(final String request, final String email, final String serialNumber, final LicenseListener listener) throws IOException {
        RequestQueue queue = ReadAndWriteApplication.getInstance().getRequestQueue();
        // The stored item is read before the request, so the activation decision in the reply
        // compares against the state that existed before this check. When both keys are null it
        // stays null.
        LicenseDbItem initialItem = null;
        if(email != null) {
            initialItem = mDatabase.getLicenseItemForGoogle(email);
        } else if(serialNumber != null) {
            initialItem = mDatabase.getLicenseItemForSerialNumber(serialNumber);
        }
        final LicenseDbItem licenseDbItem = initialItem;

        mIsCheckingForLicense = true;
        LicenseStringRequest stringRequest = new LicenseStringRequest(
            request,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The reply builds a fresh item rather than editing the stored one, so the
                    // saved record keeps only the fields set here and in this constructor; for
                    // instance, the activated flag starts false.
                    LicenseDbItem item = new LicenseDbItem("Free", null, null, null, null, null, false);
                    String valid, account, expiry;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws when a key is missing, so a reply lacking any of the
                        // three keys is handled like a parse error: the flag is cleared,
                        // onLicenseError fires, and nothing is saved.
                        valid = jsonObject.getString("valid");
                        account = jsonObject.getString("account");
                        expiry = jsonObject.getString("expiry");
                    } catch (JSONException e) {
                        mIsCheckingForLicense = false;
                        if(listener != null) {
                            listener.onLicenseError();
                        }
                        return;
                    }

                    // Only the exact string "true" counts. A true "account" value marks the
                    // license as Trial rather than Licensed.
                    boolean isLicensed = valid.equals("true");
                    boolean isTrial = account.equals("true");
                    Date expiryDate = null;

                    if(email != null) {
                        item.setEmailAddress(email);
                        item.setSerialNumber(null);
                    }

                    // If both keys were given, the serial would win because it is applied second;
                    // each shown caller passes exactly one.
                    if(serialNumber != null){
                        item.setSerialNumber(serialNumber);
                        item.setEmailAddress(null);
                    }

                    if(isLicensed) {
                        try {
                            // An unparseable expiry leaves expiryDate null, but the item is still
                            // stored as Trial or Licensed.
                            expiryDate = DATE_FORMAT.parse(expiry);
                        } catch (ParseException ignored) {
                        }
                        LicenseType type;
                        if (isTrial) {
                            type = LicenseType.Trial;
                        } else {
                            type = LicenseType.Licensed;
                        }
                        item.setLicenseType(type);
                        item.setExpiryDate(expiryDate);
                        // Activation runs only when nothing was stored before, or when the prior
                        // item was neither Licensed nor activated. It is asynchronous, and its
                        // callbacks later save this same item object again.
                        if (licenseDbItem == null || (licenseDbItem.getLicenseType() != LicenseType.Licensed && !licenseDbItem.getActivated())) {
                            activateLicense(email, serialNumber, item);
                        }
                    } else {
                        item.setExpiryDate(null);
                        item.setLicenseType(LicenseType.Freemium);
                    }
                    mLastCheckDate = Calendar.getInstance().getTime();

                    // Saved before the listener is notified, and saved whether or not a listener
                    // exists.
                    mDatabase.setLicenseItem(item);
                    if(listener != null) {
                        listener.onLicenseSuccess(item);
                    }

                    mIsCheckingForLicense = false;
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mIsCheckingForLicense = false;
                    if(listener != null){
                        listener.onLicenseError();
                    }
                }
            });

        queue.add(stringRequest);
    }

    private void activateLicense(String email, String serialNumber, final LicenseDbItem licenseDbItem) {
        // Uses a new queue from Volley.newRequestQueue, not the shared application queue used by
        // makeLicenseProxyRequest.
        RequestQueue queue = Volley.newRequestQueue(mContext);
        final String request = getActivationRequest(email, serialNumber);
        LicenseStringRequest stringRequest = new LicenseStringRequest(
            request,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    licenseDbItem.setActivated(true);
                    mDatabase.setLicenseItem(licenseDbItem);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed activation is still persisted, as not activated. A later check
                    // retries activation only if the stored type is not Licensed.
                    licenseDbItem.setActivated(false);
                    mDatabase.setLicenseItem(licenseDbItem);
                }
        });

        queue.add(stringRequest);
    }

    private String getActivationRequest(String email, String serialNumber) {
        String requestType;
        String authId;
        // Email activation sends code "3" and serial activation sends code "7", in the same
        // envelope shape as getGenericRequest.
        if(email != null) {
            requestType = "3";
            authId = email;
        } else {
            requestType = "7";
            authId = serialNumber;
        }

        return String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                        "  <soap12:Body>\n" +
                        "    <productCheck xmlns=\"http://microsoft.com/webservices/\">\n" +
                        "      <authId><![CDATA[%s]]></authId>\n" +
                        "      <requestType>%s</requestType>\n" +
                        "      <device>%s</device>\n" +
                        "      <version>%s</version>\n" +
                        "    </productCheck>\n" +
                        "  </soap12:Body>\n" +
                        "</soap12:Envelope>", escapeCdata(authId), requestType, "RW4A", "1.0"
        );
    }

    @Override
    public LicenseDbItem getLocalLicense() {
        return mDatabase.getLicenseItem();
    }

    @Override
    public void setLocalLicense(LicenseDbItem licenseItem) {
        // Writes straight to the database without touching mLastCheckDate or the in-flight flag.
        mDatabase.setLicenseItem(licenseItem);
    }
}
