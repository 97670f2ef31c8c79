/*
 * Keeps license records in an SQLite database named "LicenseDb", schema version 2. The user_db
 * table holds the license records, and current_user holds a single row, id 1, whose user_id points
 * at the active record. setLicenseItem writes a record, matching an existing row by email or else
 * by serial, and then makes it current. getLicenseItem follows current_user to that record, and
 * the other lookups search by serial or by email. Dates are stored as text in one fixed pattern
 * and the activated flag as 1 or 0; getLicenseForUserId converts both back.
 */
package com.calvano.readwriteforandroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseDbHelper extends SQLiteOpenHelper {

    /**
     * Both the read and the write paths use this one pattern, so stored dates always parse back;
     * Locale.ENGLISH keeps the digits ASCII on every device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);

    public LicenseDbHelper(Context context) {
        super(context, "LicenseDb", null, 2);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE \"user_db\" (\n" +
                "\"id\" INTEGER PRIMARY KEY ASC,\n" +
                "\"license_type\" TEXT,\n" +
                "\"email_address\" TEXT,\n" +
                "\"serial_number\" TEXT,\n" +
                "\"expiry_date\" TEXT,\n" +
                "\"last_check_date\" TEXT,\n" +
                "\"server_response\" TEXT,\n" +
                "\"activated\" INTEGER\n" +
                ");");
        db.execSQL("CREATE TABLE \"current_user\" (\n" +
                "\"id\" INTEGER PRIMARY KEY ASC,\n" +
                "\"user_id\" INTEGER\n" +
                ");");
        // On the new table this single row gets id 1, with user_id NULL until setLicenseItem first
        // runs, and setLicenseItem updates it by id 1.
        db.execSQL("INSERT INTO \"current_user\" DEFAULT VALUES;");
    }
    
    public LicenseDbItem getLicenseItem() {
        SQLiteDatabase db = getReadableDatabase();
        // Only the first current_user row is read; an empty table returns null.
        Cursor c = db.query("current_user", new String[]{"id", "user_id"}, null, null,
                null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        // Column 1 is user_id; getLicenseForUserId turns ids below 1 or a missing row into null.
        int userId = c.getInt(1);
        c.close();
        
        LicenseDbItem licenseItem = getLicenseForUserId(userId);
        
        return licenseItem;
    }
    
    public LicenseDbItem getLicenseItemForSerialNumber(String serialNumber) {
        SQLiteDatabase db = getReadableDatabase();
        // If several rows share a serial, only the first one found is returned.
        Cursor userIdCursor = db.query("user_db", new String[]{"id"}, "serial_number = ?", 
                new String[]{serialNumber}, null, null, null);
        if (!userIdCursor.moveToFirst()) {
            userIdCursor.close();
            return null;
        }
        int userId = userIdCursor.getInt(0);
        userIdCursor.close();
        
        LicenseDbItem licenseItem = getLicenseForUserId(userId);
        return licenseItem;
    }

    public LicenseDbItem getLicenseItemForGoogle(String emailAddress) {
        SQLiteDatabase db = getReadableDatabase();
        // Same lookup as by serial, keyed on the email_address column.
        Cursor userIdCursor = db.query("user_db", new String[]{"id"}, "email_address = ?",
                new String[]{emailAddress}, null, null, null);
        if (!userIdCursor.moveToFirst()) {
            userIdCursor.close();
            return null;
        }
        int userId = userIdCursor.getInt(0);
        userIdCursor.close();

        LicenseDbItem licenseItem = getLicenseForUserId(userId);
        return licenseItem;
    }

    private LicenseDbItem getLicenseForUserId(int userId) {
        // SQLite assigns INTEGER PRIMARY KEY ids starting at 1, so an id below 1 cannot match a
        // stored row.
        if (userId < 1) {
            return null;
        }
        
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("user_db", new String[]{"id", "license_type", "email_address", 
                "serial_number", "expiry_date", "last_check_date", "server_response",
                "activated"},
                "id = ?", new String[]{Integer.toString(userId)}, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        
        String licenseType = c.getString(1);
        String emailAddress = c.getString(2);
        String serialNumber = c.getString(3);
        String expiryDateString = c.getString(4);
        String lastCheckDateString = c.getString(5);
        String serverResponse = c.getString(6);
        int activatedInt = c.getInt(7);
        
        c.close();
        
        // Only a stored 1 counts as activated; 0 or any other value is false.
        boolean activated = activatedInt == 1 ? true : false;
        
        Date expiryDate = null;
        Date lastCheckDate = null;
        try {
            // NULL date columns stay null Dates instead of being parsed.
            if (expiryDateString != null) {
                expiryDate = DATE_FORMAT.parse(expiryDateString);
            }
            if (lastCheckDateString != null) {
                lastCheckDate = DATE_FORMAT.parse(lastCheckDateString);
            }
        } catch (ParseException e) {
            // Should never happen, format was selected by us
            e.printStackTrace();
        }
        
        LicenseDbItem licenseItem = new LicenseDbItem(licenseType, emailAddress, serialNumber,
                expiryDate, lastCheckDate, serverResponse, activated);
        
        return licenseItem;
    }
    
    public void setLicenseItem(LicenseDbItem licenseItem) {

        Date expiryDate = licenseItem.getExpiryDate();
        Date lastCheckDate = licenseItem.getLastCheckDate();

        ContentValues licenseItemValues = new ContentValues();

        licenseItemValues.put("license_type", licenseItem.getLicenseTypeAsString());
        licenseItemValues.put("email_address", licenseItem.getEmailAddress());
        licenseItemValues.put("serial_number", licenseItem.getSerialNumber());
        // A null date is stored as NULL, so it reads back as null in getLicenseForUserId.
        licenseItemValues.put("expiry_date", expiryDate == null ?
                null : DATE_FORMAT.format(expiryDate));
        licenseItemValues.put("last_check_date", lastCheckDate == null ?
                null : DATE_FORMAT.format(lastCheckDate));
        licenseItemValues.put("server_response", licenseItem.getServerResponse());
        licenseItemValues.put("activated", licenseItem.getActivated() ? 1 : 0);

        SQLiteDatabase db = getReadableDatabase();
        int userId;
        String emailAddress = licenseItem.getEmailAddress();
        String serialNumber = licenseItem.getSerialNumber();
        Cursor userIdCursor = null;

        // Email takes priority over serial: an item with both is matched only by email, so a row
        // with the same serial but another email is not updated and a new row is inserted instead.
        if (emailAddress != null) {
            userIdCursor = db.query("user_db", new String[]{"id"}, "email_address = ?",
                    new String[]{emailAddress}, null, null, null);
        } else if (serialNumber != null) {
            userIdCursor = db.query("user_db", new String[]{"id"}, "serial_number = ?",
                    new String[]{serialNumber}, null, null, null);
        }

        // With no key to match on, or no matching row, a new row is inserted. Because id is
        // INTEGER PRIMARY KEY it aliases ROWID, so the requery by ROWID returns an id equal to
        // rowId.
        if (userIdCursor == null || !userIdCursor.moveToFirst()) {
            long rowId = db.insert("user_db", null, licenseItemValues);
            userIdCursor = db.query("user_db", new String[]{"id"}, "ROWID = ?",
                    new String[]{Long.toString(rowId)}, null, null, null);
            userIdCursor.moveToFirst();
            userId = userIdCursor.getInt(0);
        } else {

            // Only the first matching row is updated, by its id.
            userId = userIdCursor.getInt(0);
            db.update("user_db", licenseItemValues, "id = ?",
                    new String[]{Integer.toString(userId)});
        }

        // Closes whichever cursor is open, the one from the lookup or the one from the insert
        // requery.
        userIdCursor.close();

        ContentValues currentUserValues = new ContentValues();
        currentUserValues.put("user_id", userId);
        // Points the single current_user row (id 1) at this record, so getLicenseItem returns it
        // from now on.
        db.update("current_user", currentUserValues, "id = ?", new String[]{Integer.toString(1)});
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    }
}
