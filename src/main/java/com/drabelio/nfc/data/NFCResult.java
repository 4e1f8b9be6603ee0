/*
 * Carries the identity fields and face image read from a document chip as ten public strings, and
 * lets them pass between Android components as a Parcelable. The public constructor, the Parcel
 * constructor and writeToParcel all use one field order: FaceImage, FullName, Gender,
 * IssuingState, firstName, lastName, PassportNumber, DateOfBirth, DateOfExpiry, mimeType. CREATOR
 * rebuilds an instance by calling the Parcel constructor.
 */
package com.drabelio.nfc.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NFCResult implements Parcelable
{
    public String FaceImage;

    public String DateOfBirth;

    public String Gender;

    public String DateOfExpiry;

    public String FullName;

    public String IssuingState;

    public String firstName;

    public String lastName;

    public String mimeType;

    public String PassportNumber;

    public NFCResult(String faceImage, String fullName, String gender, String issuingState, String firstName, String lastName, String passportNumber, String dateOfBirth, String dateOfExpiry, String mimeType)
    {
        this.FaceImage = faceImage;
        this.FullName = fullName;
        this.Gender = gender;
        this.IssuingState = issuingState;
        this.firstName = firstName;
        this.lastName = lastName;
        this.PassportNumber = passportNumber;
        this.DateOfBirth = dateOfBirth;
        this.DateOfExpiry = dateOfExpiry;
        this.mimeType = mimeType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the parcel has no field
     * tags, so changing one side alone shifts every later value into the wrong field.
     */
    protected NFCResult(Parcel in) {
        FaceImage = in.readString();
        FullName = in.readString();
        Gender = in.readString();
        IssuingState = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        PassportNumber = in.readString();
        DateOfBirth = in.readString();
        DateOfExpiry = in.readString();
        mimeType = in.readString();
    }

    @Override
    public int describeContents()
    {
        // Zero declares that the parcel holds no file descriptors, which holds because only
        // strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Null fields are allowed, since Parcel.writeString accepts null and readString returns it
        // as null; the flags argument is not used.
        parcel.writeString(FaceImage);
        parcel.writeString(FullName);
        parcel.writeString(Gender);
        parcel.writeString(IssuingState);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(PassportNumber);
        parcel.writeString(DateOfBirth);
        parcel.writeString(DateOfExpiry);
        parcel.writeString(mimeType);
    }

    public static final Creator<NFCResult> CREATOR = new Creator<NFCResult>() {
        @Override
        public NFCResult createFromParcel(Parcel parcel) {
            return new NFCResult(parcel);
        }

        @Override
        public NFCResult[] newArray(int i) {
            return new NFCResult[i];
        }
    };
}
