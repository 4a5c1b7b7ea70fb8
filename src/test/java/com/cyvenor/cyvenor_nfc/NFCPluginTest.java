/*
 * Tests NFCPlugin with Robolectric's NFC shadows. init reports the adapter state as a number. read
 * and write each start a screen, identified by its title. The test delivers a mock NDEF tag to
 * that screen through onNewIntent, as foreground dispatch would, and then forwards the screen's
 * result to the plugin, which answers the shared JsCallback. Each test begins with the NFC system
 * feature turned on.
 */
package com.cyvenor.cyvenor_nfc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NFCPluginTest {
    /**
     * In upper-case hex these bytes read 04A12B, which is the uid expected in the read answer.
     */
    private static final byte[] ID = {0x04, (byte) 0xA1, 0x2b};
    private Activity page;
    private NFCPlugin module;
    /**
     * JUnit builds a new instance for each test, so answers never carry over from another test.
     */
    private final JsCallback callback = new JsCallback();

    @Before
    public void setUp() {
        page = Host.page();
        // The phone has NFC hardware; ShadowNfcAdapter says whether it is there and enabled.
        shadowOf(page.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        module = Host.attach(new NFCPlugin(), page);
    }

    private static NdefRecord text(String text) {
        // Every test record uses the language "en".
        return NdefRecord.createTextRecord("en", text);
    }

    /** A tag as the system discovers it: an id and the NDEF technology with its extras. */
    private static Tag tag(int cardState, NdefRecord... records) {
        Bundle ndef = new Bundle();
        // The mock tag's NDEF extras: maximum length 137, NFC Forum type 2, and a card state that
        // decides between read-only and read-write.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // Without records the tag carries no NDEF message. The read-only write test and the
        // empty-tag case rely on that.
        if (records.length > 0) {
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(records));
        }
        // The tag offers only the NDEF technology, with its extras at index 0.
        return Tag.createMockTag(ID, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0L);
    }

    /** The screen the plugin started, with the title its layout (from the resource APK) shows. */
    private ActivityController<? extends Activity> screen(String title) {
        ActivityController<? extends Activity> screen = Host.nextScreen(page);
        // The title shows whether the read screen or the write screen was started.
        assertEquals(title, ((TextView) screen.get().findViewById(R.id.title_textView)).getText().toString());
        return screen;
    }

    /** Holds the tag to the resumed screen: the foreground dispatch delivers it through onNewIntent. */
    private void present(ActivityController<? extends Activity> screen, String action, Tag tag) {
        // The plugin's screen must hold foreground dispatch before a tag is delivered to it.
        assertSame(screen.get(), shadowOf(NfcAdapter.getDefaultAdapter(page)).getEnabledActivity());
        screen.newIntent(new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    private boolean forward(ActivityController<? extends Activity> screen) {
        // The result is false when the screen has not finished, as with a tag that has no NDEF.
        return Host.forwardResult(page, screen.get(), module);
    }

    @Test
    public void initAnswersReadyNoAdapterOrOff() {
        // Expected codes: 0 when NFC is enabled, 2 when it is off, and 1 when there is no
        // hardware. Removing the hardware comes last, since after that no adapter is expected.
        shadowOf(NfcAdapter.getDefaultAdapter(page)).setEnabled(true);
        module.init(callback);
        assertEquals(0, callback.last());

        shadowOf(NfcAdapter.getDefaultAdapter(page)).setEnabled(false);
        module.init(callback);
        assertEquals(2, callback.last());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        module.init(callback);
        assertEquals(1, callback.last());
    }

    @Test
    public void readAnswersTheUidAndTheTexts() {
        module.read(callback);
        ActivityController<? extends Activity> screen = screen("NFC读取");
        present(screen, NfcAdapter.ACTION_NDEF_DISCOVERED, tag(Ndef.NDEF_MODE_READ_WRITE, text("hello"), text(" world ")));

        assertTrue(forward(screen));
        // Worked case: the records "hello" and " world " become one inner array per message, with
        // the second text trimmed to "world".
        assertEquals("{\"uid\":\"04A12B\",\"data\":[[\"hello\",\"world\"]]}", JSON.toJSONString(callback.last()));
    }

    @Test
    public void writeLeavesOneTextRecordOnTheTagAndAnswers0() throws Exception {
        module.write("工单 42", callback);
        ActivityController<? extends Activity> screen = screen("NFC写入");
        Tag tag = tag(Ndef.NDEF_MODE_READ_WRITE, text("old"), text("older"));
        // Writing accepts TAG_DISCOVERED, while the read tests use NDEF_DISCOVERED.
        present(screen, NfcAdapter.ACTION_TAG_DISCOVERED, tag);

        assertTrue(forward(screen));
        assertEquals(0, callback.last());
        Ndef ndef = Ndef.get(tag);
        ndef.connect();
        NdefRecord[] records = ndef.getNdefMessage().getRecords();
        // Both old records are gone, and a single text record replaces them.
        assertEquals(1, records.length);
        assertEquals(NdefRecord.TNF_WELL_KNOWN, records[0].getTnf());
        assertArrayEquals(NdefRecord.RTD_TEXT, records[0].getType());
        // The status byte (UTF-8, language code length), the language code, then the text.
        byte[] payload = records[0].getPayload();
        String language = Locale.getDefault().getLanguage();
        // The status byte equals the language length, so the UTF-16 bit is clear. The language
        // comes from the default locale, not from "en": with locale "en" the status is 2 and the
        // rest reads "en" followed by the text.
        assertEquals(language.length(), payload[0]);
        assertEquals(language + "工单 42", new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8));
    }

    @Test
    public void writeToAReadOnlyTagAnswers1() {
        module.write("x", callback);
        ActivityController<? extends Activity> screen = screen("NFC写入");
        // A read-only tag makes the write answer 1.
        present(screen, NfcAdapter.ACTION_NDEF_DISCOVERED, tag(Ndef.NDEF_MODE_READ_ONLY));

        assertTrue(forward(screen));
        assertEquals(1, callback.last());
    }

    @Test
    public void closeDropsTheCallback() {
        module.read(callback);
        ActivityController<? extends Activity> screen = screen("NFC读取");
        // After close the screen still finishes and forwards its result, but no answer reaches the
        // old callback.
        module.close(new JsCallback());
        present(screen, NfcAdapter.ACTION_NDEF_DISCOVERED, tag(Ndef.NDEF_MODE_READ_WRITE, text("hello")));

        assertTrue(forward(screen));
        assertTrue(callback.answers.isEmpty());
    }

    @Test
    public void backButtonFinishesWithNoAnswer() {
        module.write("x", callback);
        ActivityController<? extends Activity> screen = screen("NFC写入");
        // Pressing back ends the screen with RESULT_CANCELED and no answer.
        screen.get().findViewById(R.id.back_btn).performClick();

        assertTrue(forward(screen));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        assertTrue(callback.answers.isEmpty());
    }

    @Test
    public void aTagWithoutNdefLeavesThePageOpenAndAnEmptyTagFailsSilently() {
        module.read(callback);
        ActivityController<? extends Activity> screen = screen("NFC读取");
        // This tag offers only NFC-A, so the screen ignores it and stays open, and forward returns
        // false.
        Tag plain = Tag.createMockTag(ID, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        present(screen, NfcAdapter.ACTION_TAG_DISCOVERED, plain);
        assertFalse(forward(screen));

        // A tag with NDEF but no message finishes the screen with result code 1 and sends no
        // answer.
        present(screen, NfcAdapter.ACTION_TAG_DISCOVERED, tag(Ndef.NDEF_MODE_READ_WRITE));
        assertTrue(forward(screen));
        assertEquals(1, shadowOf(screen.get()).getResultCode());
        assertTrue(callback.answers.isEmpty());
    }
}
