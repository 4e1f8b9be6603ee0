package com.drabelio.builder.passport;

import com.drabelio.builder.card.NfcStepLogger;

import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.PassportService;

import java.io.InputStream;

/**
 * Reads an e-passport chip over a card channel with JMRTD: opens the session, selects the passport
 * application, does BAC (a refusal is a PassportProtocolException) and reads elementary files.
 */
public class PassportReader {
    private final PassportService service;

    public PassportReader(NfcStepLogger channel) {
        service = new PassportService(channel, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
    }

    /**
     * Must run first. The select, BAC and file reads all go through this opened service.
     */
    public void openSession() throws CardServiceException {
        service.open();
    }

    /**
     * Selects the passport application. doBac is meant to follow this call.
     */
    public void preDoBac() throws CardServiceException {
        service.sendSelectApplet(false);
    }

    public void doBac(BacKey bacKey) throws PassportProtocolException {
        try {
            service.doBAC(bacKey.key);
        } catch (CardServiceException e) {
            // A refusal becomes a PassportProtocolException, so callers can tell rejected document
            // data from other card errors.
            throw new PassportProtocolException("BAC failed: " + e.getMessage(), e);
        }
    }

    /**
     * Call this after doBac. The stream reads through the same service session.
     */
    public InputStream readFile(short fid) throws CardServiceException {
        return service.getInputStream(fid);
    }

    /**
     * Lets callers tell a lost NFC link apart from a command the chip refused.
     */
    public boolean isConnectionLost(Exception e) {
        return service.isConnectionLost(e);
    }
}
