/*
 * Adapts an Android IsoDep tag to scuba's CardService. open connects if needed and sets a 10 s
 * timeout. transmit sends each command's raw bytes, wraps the reply, and logs the instruction byte
 * and status word in hex. close releases the tag. IOExceptions are rethrown as
 * CardServiceException with the cause kept.
 */
package com.drabelio.builder.card;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import com.alipay.mobile.security.bio.utils.BioLog;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import java.io.IOException;

/**
 * The card channel over an IsoDep tag, logging each command's instruction and status word.
 */
public class NfcStepLogger extends CardService {
    private static final String TAG = "NfcStepLogger";
    private final IsoDep isoDep;

    public NfcStepLogger(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void open() throws CardServiceException {
        try {
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            isoDep.setTimeout(10000);
        } catch (IOException e) {
            throw new CardServiceException("connect failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isOpen() {
        return isoDep.isConnected();
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        try {
            ResponseAPDU response = new ResponseAPDU(isoDep.transceive(command.getBytes()));
            // For example, INS B0 with a reply ending 90 00 logs "INS B0 -> 9000".
            BioLog.d(TAG, String.format("INS %02X -> %04X", command.getINS(), response.getSW()));
            return response;
        } catch (IOException e) {
            throw new CardServiceException("transceive failed: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] getATR() {
        return null;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        // Checks the cause too, because TagLostException is an IOException that open and transmit
        // wrap in CardServiceException.
        return e instanceof TagLostException || e.getCause() instanceof TagLostException;
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (IOException e) {
            BioLog.e(e);
        }
    }
}
