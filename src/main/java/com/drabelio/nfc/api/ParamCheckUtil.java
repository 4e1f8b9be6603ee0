package com.drabelio.nfc.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Checks the data that BAC is done with: a document number of MRZ characters (A-Z, 0-9, '<'),
 * and two real dates in yyMMdd.
 */
public class ParamCheckUtil {
    public static boolean checkParam(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        // A null, empty or lower-case number fails, and so does one over 20 characters. For
        // example, "AB1234567" passes and "ab123" does not.
        return documentNumber != null && documentNumber.matches("[A-Z0-9<]{1,20}")
                && isDate(dateOfBirth) && isDate(dateOfExpiry);
    }

    private static boolean isDate(String date) {
        // The digit check rejects null, signs and other lengths before parsing.
        if (date == null || !date.matches("\\d{6}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.ROOT);
        // Strict parsing rejects impossible dates such as 230230, where a lenient parser would
        // roll them over into the next month.
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
