/*
 * Part of the e-passport chip stand-in (PassportChip): joins Robolectric's IsoDep to the stand-in
 * chip of its tag, as the radio joins a phone's IsoDep to a real chip. Registration registers it
 * with Robolectric for the tests and the example host (META-INF/services beside it).
 */
package com.drabelio.stub;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ChipIsoDepShadow extends ShadowIsoDep {
    @RealObject
    private IsoDep isoDep;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        PassportChip chip = PassportChip.of(isoDep.getTag());
        if (chip == null) {
            throw new TagLostException();
        }
        return chip.transceive(data);
    }

    /** Robolectric's global configuration with this shadow added; robolectric.properties applies over it. */
    public static class Registration implements GlobalConfigProvider {
        @Override
        public Config get() {
            return Config.Builder.defaults().setShadows(ChipIsoDepShadow.class).build();
        }
    }
}
