/*
 * Holds one license record as read from or written to LicenseDbHelper's user_db table. The license
 * type is kept as the stored text and converted to and from LicenseType: the getter maps null or
 * unknown text to Trial, and the setter writes "Trial", "Free" or "Licensed". The last check date
 * and server response are set only through the constructor.
 */
package com.calvano.readwriteforandroid.db;

import java.util.Date;

public class LicenseDbItem {

    /**
     * The raw license_type column text; getLicenseTypeAsString passes it back unchanged when the
     * record is written.
     */
    private String mLicenseType;
    private String mEmailAddress;
    private String mSerialNumber;
    private Date mExpiryDate;
    private Date mLastCheckDate;
    private String mServerResponse;
    private boolean mActivated;
    
    public LicenseType getLicenseType() {
        // Comparing from the literal side means a null type falls through to Trial; note that
        // Freemium is stored as "Free".
        if ("Trial".equals(mLicenseType)) {
            return LicenseType.Trial;
        } else if ("Free".equals(mLicenseType)) {
            return LicenseType.Freemium;
        } else if ("Licensed".equals(mLicenseType)) {
            return LicenseType.Licensed;
        } else {
            return LicenseType.Trial;
        }
    }
    public String getLicenseTypeAsString() {return mLicenseType;}

    public void setLicenseType(LicenseType mLicenseType) {
        // The argument must be non-null, because switching on a null enum throws
        // NullPointerException.
        switch(mLicenseType) {
            case Trial: {
                this.mLicenseType = "Trial";
                break;
            }
            case Freemium: {
                this.mLicenseType = "Free";
                break;
            }
            case Licensed: {
                this.mLicenseType = "Licensed";
                break;
            }
        }
    }

    public boolean getActivated() {return mActivated;}

    public void setActivated(boolean activated) {this.mActivated = activated;}

    public String getEmailAddress() {return mEmailAddress;}

    public void setEmailAddress(String mEmailAddress) {this.mEmailAddress = mEmailAddress;}

    public String getSerialNumber() {return mSerialNumber;}

    public void setSerialNumber(String mSerialNumber) {this.mSerialNumber = mSerialNumber;}

    public Date getExpiryDate() {return mExpiryDate;}

    public void setExpiryDate(Date mExpiryDate) {this.mExpiryDate = mExpiryDate;}

    public Date getLastCheckDate() {return mLastCheckDate;}

    public String getServerResponse() {return mServerResponse;}
    
    /**
     * Takes the license type as stored text, as LicenseDbHelper passes it straight from the
     * column.
     */
    public LicenseDbItem(String licenseType, String emailAddress, String serialNumber,
                         Date expiryDate, Date lastCheckDate, String serverResponse,
                         boolean activated) {
        mLicenseType = licenseType;
        mEmailAddress = emailAddress;
        mSerialNumber = serialNumber;
        mExpiryDate = expiryDate;
        mLastCheckDate = lastCheckDate;
        mServerResponse = serverResponse;
        mActivated = activated;
    }
}
