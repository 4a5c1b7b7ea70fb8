/*
 * Robolectric tests of the custom scan screen. Each test launches CustomViewScanPage with a JSON
 * options string in its "options" extra, then checks one behavior: the title texts for a QR-only
 * scan type, the flashlight button's icon and label switching on each click, and the back button
 * finishing the screen with no result.
 */
package com.cyvenor.sciyonhwscan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomViewScanPageTest {

    /**
     * The flash feature is declared before the activity is built because setup() runs the whole
     * create, start and resume sequence at once, so a feature set afterwards would only take
     * effect after those callbacks.
     */
    private static CustomViewScanPage open(String options) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomViewScanPage.class).putExtra("options", options);
        return Robolectric.buildActivity(CustomViewScanPage.class, intent).setup().get();
    }

    /**
     * Assumes the view with this id is a TextView; any other view type fails with a
     * ClassCastException.
     */
    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void qrCodeOnlyShowsTheQrTitles() {
        // A scanType list holding only qrCode is the case under test; the expected texts are the
        // screen's QR-specific titles.
        CustomViewScanPage page = open("{\"scanType\":[\"qrCode\"]}");
        assertEquals("扫描二维码", text(page, R.id.title));
        assertEquals("对准二维码，即可自动扫描", text(page, R.id.detailTitle));
    }

    @Test
    public void flashlightToggleSwitchesIconAndText() {
        CustomViewScanPage page = open("{}");
        ImageView flash = page.findViewById(R.id.flash_btn);
        flash.performClick();
        // getCreatedFromResId names the drawable resource behind the button's current image. The
        // second click must bring back both the off icon and the off text, so the toggle has to
        // keep its state between clicks.
        assertEquals(R.drawable.flashlight_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals("轻触关闭", text(page, R.id.flash_title));
        flash.performClick();
        assertEquals(R.drawable.flashlight_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals("轻触照亮", text(page, R.id.flash_title));
    }

    @Test
    public void backFinishesWithNoResult() {
        CustomViewScanPage page = open("{}");
        page.findViewById(R.id.back_btn).performClick();
        assertTrue(page.isFinishing());
        // A null result intent means the screen finished without setting any result data.
        assertNull(shadowOf(page).getResultIntent());
    }
}
