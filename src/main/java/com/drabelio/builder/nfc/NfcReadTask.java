/*
 * Reads an electronic passport over IsoDep on an AsyncTask worker: it opens a session, performs
 * BAC with the given key, then reads DG1, DG2 and DG11 into a string map. Each step is reported
 * through the NfcEventReporter. The ReadListener gets status codes: 1 before the read starts, 2 on
 * each progress update, 3 with the map on success, and the code chosen by reportFailure when a
 * step before DG11 fails. The start time taken in onPreExecute lets onPostExecute report the total
 * duration.
 */
package com.drabelio.builder.nfc;

import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Base64;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.drabelio.builder.card.NfcStepLogger;
import com.drabelio.builder.monitor.NfcEventReporter;
import com.drabelio.builder.passport.BacKey;
import com.drabelio.builder.passport.PassportProtocolException;
import com.drabelio.builder.passport.PassportReader;
import com.drabelio.builder.datagroup.Dg11File;
import com.drabelio.builder.datagroup.Dg1File;
import com.drabelio.builder.datagroup.Dg2File;
import com.drabelio.builder.datagroup.MrzData;
import com.drabelio.builder.face.FaceGroup;
import com.drabelio.builder.face.FaceImage;

import org.jmrtd.PassportService;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class NfcReadTask extends AsyncTask {
    
	private ReadListener listener;
    private NfcEventReporter reporter;
    private IsoDep tag;
    private BacKey bacKey;
    private Dg1File dg1File;
    private Dg2File dg2File;
    private Dg11File dg11File;
    
    /**
     * Set on the UI thread in onPreExecute and onPostExecute. Their difference is the timeCost of
     * the endNFC record.
     */
    long startTimeMs;
    long endTimeMs;

    public NfcReadTask(IsoDep isoDep, BacKey bacKey, NfcEventReporter nfcEventReporter, ReadListener readListener) {
        this.tag = isoDep;
        this.bacKey = bacKey;
        this.reporter = nfcEventReporter;
        this.listener = readListener;
    }

    // Replaces the MRZ filler character '<' with spaces.
    private static String stripMrzFiller(String str) {
        // "SMITH<JR" becomes "SMITH JR".
        byte[] bytes = str.trim().getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '<') {
                bytes[i] = ' ';
            }
        }
        // Trimming again removes spaces left by leading or trailing fillers, so "<SMITH<" ends as
        // "SMITH".
        return new String(bytes).trim();
    }

    /**
     * Runs the read steps in a fixed order, since BAC must succeed before any data group can be
     * read. A failure in the session, BAC, DG1 or DG2 steps is reported and makes the method
     * return null. A DG11 failure is only printed, so the map still holds the DG1 and DG2 values.
     */
    private final HashMap<String, String> readDocument() {
        HashMap<String, String> hashMap = new HashMap<>();
        NfcStepLogger nfcStepLogger = new NfcStepLogger(this.tag);
        PassportReader passportReader = new PassportReader(nfcStepLogger);
        // onProgressUpdate does not use the value sent here; it only forwards code 2.
        publishProgress(new Integer[]{5});
        try {
            passportReader.openSession();
            this.reporter.reportReadingStep("openSession");
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(passportReader, e, "openSession");
            return null;
        }
        publishProgress(new Integer[]{20});
        try {
            passportReader.preDoBac();
            this.reporter.reportReadingStep("preDoBAC");
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(passportReader, e, "preDoBAC");
            return null;
        }
        try {
            passportReader.doBac(this.bacKey);
            this.reporter.reportReadingStep("doBAC");
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(passportReader, e, "doBAC");
            return null;
        }
        try {
            long dg1StartTime = System.currentTimeMillis();
            this.dg1File = new Dg1File(passportReader.readFile(PassportService.EF_DG1));
            MrzData mrzData = this.dg1File.mrz;
            hashMap.put("ISSUING_STATE", mrzData.issuingState);
            hashMap.put("DATE_OF_EXPIRY", mrzData.dateOfExpiry);
            hashMap.put("DATE_OF_BIRTH", mrzData.dateOfBirth);
            hashMap.put("DOCUMENT_NUMBER", mrzData.documentNumber);
            // Only the first character of the gender's string form is kept, so a value printing as
            // "MALE" is stored as "M".
            hashMap.put("GENDER", String.valueOf(mrzData.gender.toString().charAt(0)));
            if (mrzData.lastName != null) {
                hashMap.put("LAST_NAME", mrzData.lastName);
            }
            if (mrzData.firstName != null) {
                hashMap.put("FIRST_NAME", mrzData.firstName.replace("<", " ").trim());
            }
            long dg1EndTime = System.currentTimeMillis();
            // Reports the success timing through reportReadingError with a null message. This
            // produces a readingNFC record with step readDG1 and the elapsed time.
            this.reporter.reportReadingError("readDG1", null, dg1EndTime - dg1StartTime);
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(passportReader, e, "readDG1");
            return null;
        }
        try {
            long dg2StartTime = System.currentTimeMillis();
            this.dg2File = new Dg2File(passportReader.readFile(PassportService.EF_DG2));
            List<FaceGroup> faceGroups = this.dg2File.getFaceGroups();
            // Images from all face groups are gathered, but only the first one is encoded and
            // recorded.
            ArrayList<FaceImage> faceImages = new ArrayList<>();
            for (FaceGroup faceGroup : faceGroups) {
                faceImages.addAll(faceGroup.getFaceImages());
            }
            if (!faceImages.isEmpty()) {
                FaceImage faceImage = faceImages.get(0);
                InputStream imageStream = faceImage.openStream();
                // The buffer is sized from available() and filled with one read call. The stream
                // is closed even if that read throws.
                byte[] imageBytes = new byte[imageStream.available()];
                try {
                    imageStream.read(imageBytes);
                } finally {
                    imageStream.close();
                }
                // NO_WRAP keeps the Base64 text on one line with no line breaks.
                hashMap.put("FACE_IMAGE", Base64.encodeToString(imageBytes, Base64.NO_WRAP));
                long timeCostDg2 = System.currentTimeMillis() - dg2StartTime;
                if (this.reporter.recordService != null) {
                    HashMap<String, String> dg2Record = new HashMap<>();
                    dg2Record.put("step", "recordDG2");
                    dg2Record.put("mimeType", faceImage.mimeType);
                    dg2Record.put("timeCost", timeCostDg2 + "ms");
                    dg2Record.put("ekycId", this.reporter.ekycId);
                    this.reporter.recordService.writeRecord("readingNFC", dg2Record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(passportReader, e, "readDG2");
            return null;
        }
        try {
            long dg11StartTime = System.currentTimeMillis();
            this.dg11File = new Dg11File(passportReader.readFile(PassportService.EF_DG11));
            if (this.dg11File.nameLength() > 0) {
                BioLog.d("ReadNFCTask", "dg11File.getNameOfHolder(): " + this.dg11File.fullName);
                hashMap.put("FULL_NAME", this.dg11File.fullName);
                // DG11 names are used only when DG1 gave no first name. For a line
                // "DOE<<JANE<ANN", the split at "<<" gives LAST_NAME "DOE", FIRST_NAME "JANE ANN"
                // and NAME "DOE JANE ANN". A line that starts with "<<" or lacks it leaves the
                // names as DG1 set them.
                if (this.dg11File.getNameLines().size() > 0 && hashMap.get("FIRST_NAME") == null) {
                    String nameLine = this.dg11File.getNameLines().get(0);
                    int separator = nameLine.indexOf("<<");
                    if (separator > 0) {
                        String lastName = stripMrzFiller(nameLine.substring(0, separator));
                        String firstName = stripMrzFiller(nameLine.substring(separator + 2));
                        hashMap.put("LAST_NAME", lastName);
                        hashMap.put("FIRST_NAME", firstName);
                        hashMap.put("NAME", MessageFormat.format("{0} {1}", new Object[]{lastName, firstName}));
                    }
                }
                long timeCostDg11 = System.currentTimeMillis() - dg11StartTime;
                if (this.reporter.recordService != null) {
                    HashMap<String, String> dg11Record = new HashMap<>();
                    dg11Record.put("step", "recordDG11");
                    dg11Record.put("fullName", this.dg11File.fullName);
                    dg11Record.put("timeCost", timeCostDg11 + "ms");
                    dg11Record.put("ekycId", this.reporter.ekycId);
                    this.reporter.recordService.writeRecord("readingNFC", dg11Record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashMap;
    }
    
    /**
     * Records the failed step with a timeCost of 0, then picks the listener code: 1 when the
     * reader judges the connection lost, 2002 for a PassportProtocolException, and 2003 for any
     * other exception. Code 1 is the same value onPreExecute sends at the start.
     */
    private void reportFailure(PassportReader passportReader, Exception exception, String operation) {
        // A read cancelled for a later tap reports nothing.
        if (isCancelled()) {
            return;
        }
        String errorMsg = exception.getMessage();
        this.reporter.reportReadingError(operation, errorMsg, 0L);
        if (passportReader.isConnectionLost(exception)) {
            BioLog.d("ReadNFCTask", "checkException: isConnectionLost..");
            this.listener.onResult(1, null);
            return;
        }
        if (exception instanceof PassportProtocolException) {
            this.listener.onResult(2002, null);
        } else {
            this.listener.onResult(2003, null);
        }
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return readDocument();
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        HashMap hashMap = (HashMap) obj;
        super.onPostExecute(hashMap);
        this.endTimeMs = System.currentTimeMillis();
        // A null result sends nothing here, since reportFailure has already given the listener its
        // code.
        if (hashMap != null) {
            this.listener.onResult(3, hashMap);
            this.reporter.reportNfcEnd("SUCCESS", this.endTimeMs - this.startTimeMs);
        }

	}

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Code 1 goes to the listener on the UI thread before doInBackground starts, and the clock
        // starts just after.
        this.listener.onResult(1, null);
        this.startTimeMs = System.currentTimeMillis();
    }

    @Override
    protected final void onProgressUpdate(Object[] objArr) {
        super.onProgressUpdate((Integer[]) objArr);
        // Every published progress value maps to the same code 2, so the listener cannot tell 5
        // from 20.
        this.listener.onResult(2, null);
    }
}
