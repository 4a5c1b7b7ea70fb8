/*
 * Full-screen activity that waits for one NFC tag and either reads or writes its NDEF content,
 * chosen by the "type" extra (0 read, 1 write using "inputData"). While it is in the foreground it
 * captures every tag through foreground dispatch. A discovered tag arrives in onNewIntent, where
 * processTag records its ID and picks the read or write path. Each path connects, performs one
 * operation, sets RESULT_OK on success or 1 on failure, and finishes. Tags without NDEF support
 * are ignored and the page stays open; the back button finishes with no result set.
 */
package com.cyvenor.cyvenor_nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * NFC 读写页面
 */
public class NFCPage extends Activity {

    private NfcAdapter nfcAdapter;
    private Tag tag;
    /**
     * Mode from the launching intent: 0 reads and 1 writes; any other value makes processTag do
     * nothing.
     */
    private int type = 0;
    /**
     * Hex form of the last tag's ID; stays empty when the tag reports no ID.
     */
    private String tagIdHex = "";
    private String inputData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            //两个 flag 要结合使用，表示让应用的主体内容占用系统状态栏的空间
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The light status bar flag draws dark icons, which keeps them visible over the white
            // status bar color set below.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            //设置状态栏颜色
            window.setStatusBarColor(Color.WHITE);
        }
        setContentView(R.layout.nfc_page_layout);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        Intent currentIntent = getIntent();
        // A missing extra defaults to read mode.
        type = currentIntent.getIntExtra("type",0);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(type==1) {
            // inputData is read only in write mode; in read mode it keeps its empty default.
            inputData = currentIntent.getStringExtra("inputData");
            TextView titleTextView = findViewById(R.id.title_textView);
            titleTextView.setText("NFC写入");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // SINGLE_TOP sends tag intents to this running instance through onNewIntent instead of
            // starting a new copy.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            // Null filters and tech lists mean every discovered tag is delivered here while the
            // activity is resumed.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Dispatch is turned off before the activity leaves the foreground, pairing with the
            // enable in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            processTag();
        }
    }

    private void processTag() {
        //获取卡片id
        byte[] id = tag.getId();
        // The ID is kept in tagIdHex, and readNdefTag returns it as "uid".
        if (id != null && id.length > 0) {
            tagIdHex = bytesToHex(id);
        }

        Ndef ndef = Ndef.get(tag);
        //卡片支持 NDEF 时才读写
        if (ndef != null) {
            if(type==0) {
                readNdefTag(ndef);
            } else if (type==1) {
                writeNdefTag(ndef, inputData);
            }
        }
    }

    /**
     * Produces two upper-case hex digits per byte, in order. For example, {0x04, (byte) 0xA1}
     * gives "04A1", because %02X formats a negative byte as its unsigned value.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private void readNdefTag(Ndef ndef) {
        Intent intent = new Intent();
        try {
            ndef.connect();
            NdefMessage ndefMessage = ndef.getNdefMessage();
            if (ndefMessage != null) {
                NdefRecord[] records = ndefMessage.getRecords();

                List<String> resultStrList = new LinkedList<>();
                for (NdefRecord record : records) {
                    // A well-known Text record gives only its text: the status byte holds the
                    // encoding (bit 7: UTF-16, else UTF-8) and the language code's length, which
                    // the text follows. Other records, and Text records too short for that
                    // header, give their payload bytes decoded with the platform default charset.
                    // Each string is trimmed; the array keeps the record order.
                    byte[] payload = record.getPayload();
                    int textStart = payload.length > 0 ? 1 + (payload[0] & 0x3F) : 1;
                    if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                            && textStart <= payload.length) {
                        resultStrList.add(new String(payload, textStart, payload.length - textStart,
                                (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16).trim());
                    } else {
                        resultStrList.add(new String(record.getPayload()).trim());
                    }
                }
                String[] resultStringArray = resultStrList.toArray(new String[]{});
                intent.putExtra("data",resultStringArray);
                intent.putExtra("uid",tagIdHex);
                // An empty tag (null message) and read errors both report 1.
                setResult(RESULT_OK,intent);
            } else {
                setResult(1,intent);
            }
        } catch (IOException | FormatException e) {
            setResult(1,intent);
        } finally {
            try {
                // Closing and finishing run after both success and failure.
                ndef.close();
                finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeNdefTag(Ndef ndef, String data) {
        Intent intent = new Intent();
        try {
            ndef.connect();
            // The whole string becomes one standard Text record (status byte, the default locale's
            // language code, then the UTF-8 text) with an empty record ID; writeNdefMessage
            // replaces the tag's existing message.
            NdefRecord ndefRecord = NdefRecord.createTextRecord(null, data);
            NdefMessage ndefMesage = new NdefMessage(new NdefRecord[]{ndefRecord});
            ndef.writeNdefMessage(ndefMesage);
            setResult(RESULT_OK,intent);
        } catch (IOException | FormatException e) {
            setResult(1,intent);
        } finally {
            try {
                finish();
                ndef.close();
            } catch (IOException e) {}
        }
    }

}
