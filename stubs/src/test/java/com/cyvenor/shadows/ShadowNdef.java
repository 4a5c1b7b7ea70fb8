/*
 * Stand-in for the NFC tag (a device) behind android.nfc.tech.Ndef: a Robolectric shadow whose tag
 * keeps its NDEF message in memory, in the tag's NDEF extras, where the system puts the message it
 * found when the tag was discovered. A written message replaces it, unless the tag is read-only or
 * the message does not fit. Connecting and closing are Robolectric's (ShadowBasicTagTechnology).
 */
package com.cyvenor.shadows;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {
    @RealObject
    private Ndef realNdef;

    @Implementation
    protected NdefMessage getNdefMessage() {
        return memory().getParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage.class);
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage message) throws IOException {
        if (!realNdef.isWritable()) {
            throw new IOException("tag is read-only");
        }
        if (message.getByteArrayLength() > realNdef.getMaxSize()) {
            throw new IOException("message does not fit on the tag");
        }
        memory().putParcelable(Ndef.EXTRA_NDEF_MSG, message);
    }

    private Bundle memory() {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return realNdef.getTag().getTechExtras(TagTechnology.NDEF);
    }
}
