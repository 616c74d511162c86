/*
 * Tests the wallet tab of HomeActivity in Robolectric. Before each test, openWallet logs a user
 * in, opens the tab and waits for six currencies and the UAH total. Tests open a currency's detail
 * in wallet_frame, go on from there to the deposit or withdrawal fragment, and check labels, the
 * clipboard, balances and toasts. The QR-scan test feeds pictures to the camera stub through the
 * "vision.camera.picture" property. The last test stops the exchange to check how failed loads
 * end.
 */
package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.fragments.wallet.CurrencyFragment;
import com.zallazo.app.home.fragments.wallet.DepositFragment;
import com.zallazo.app.home.fragments.wallet.WithdrawalFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class WalletTest extends AppTestBase {

    /**
     * Kept so tests can stop and restart the activity themselves.
     */
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    @Before
    public void openWallet() throws Exception {
        loginAs("alice", "alice-secret");
        controller = control(HomeActivity.class, null);
        home = controller.get();
        selectTab(home, R.id.action_wallet);
        // The list and the total load asynchronously, and every test relies on both being shown.
        waitFor(() -> list().getAdapter().getItemCount() == 6 && text(R.id.balUAH).equals("324250 UAH"));
    }

    private RecyclerView list() {
        return home.findViewById(R.id.wallet_recycler_view);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void openCurrency(String abbreviation) throws Exception {
        findRow(list(), abbreviation).performClick();
        // Lets the fragment transaction run before the frame's fragment is checked.
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.wallet_frame) instanceof CurrencyFragment);
    }

    @Test
    public void balancesShowWithTheirTotalsAndZeroBalancesHide() throws Exception {
        assertEquals(home.getString(R.string.your_total_balance), text(R.id.title_mess));
        Switch hide = home.findViewById(R.id.hide_head);
        long now = SystemClock.uptimeMillis();
        // A touch down before the click, as in the trade tests' touch helper.
        hide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        hide.performClick();
        idle();
        // Hiding zero balances leaves 5 of the 6 currencies, so one of them holds nothing.
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void aCurrencysDetail() throws Exception {
        openCurrency("KRB");
        assertEquals("KRB(karbo)", text(R.id.currency_name));
        assertEquals("500", text(R.id.total_curr_value));
        assertEquals("500", text(R.id.aval_curr_value));
        assertEquals("0.1", text(R.id.io_fee_value));
        // 500 KRB × 11 = 5500.000.
        assertEquals("5500.000", text(R.id.estimated_uah_value));
    }

    @Test
    public void depositShowsTheAddressWithItsQrCodeAndCopiesIt() throws Exception {
        openCurrency("BTC");
        home.findViewById(R.id.deposit_btn).performClick();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.wallet_frame) instanceof DepositFragment);
        ImageView qr = home.findViewById(R.id.deposit_qr_code);
        // The QR image is set asynchronously.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        String address = text(R.id.deposit_address_value);
        assertTrue(address.startsWith("BTC"));
        // Checks only that a sizeable bitmap is shown, not what it encodes.
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 100);
        home.findViewById(R.id.deposit_copy_value).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Fills the address, a fixed amount of 10 and the given PIN, then sends.
     */
    private void withdraw(String pin) {
        ((EditText) home.findViewById(R.id.withdraw_address_value)).setText("KRBfriendsaddress");
        ((EditText) home.findViewById(R.id.withdraw_amount)).setText("10");
        ((EditText) home.findViewById(R.id.pincode)).setText(pin);
        home.findViewById(R.id.withdrawal_btn).performClick();
    }

    @Test
    public void withdrawalWithAWrongPinIsRefusedAndAGoodOneLowersTheBalance() throws Exception {
        openCurrency("KRB");
        home.findViewById(R.id.withdrawal_btn).performClick();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.wallet_frame) instanceof WithdrawalFragment);
        assertEquals("Fee 0.1", text(R.id.withdraw_fee));
        ((EditText) home.findViewById(R.id.withdraw_address_value)).setText("KRBtypedaddress");
        controller.pause().stop();
        controller.restart().resume();
        // The typed address must survive a stop and restart of the same activity.
        assertEquals("KRBtypedaddress", text(R.id.withdraw_address_value));
        withdraw("9999");
        // The refusal comes back asynchronously, so this waits for a toast before reading it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.unknown_issue), toast());
        // A refused withdrawal leaves the balance as it was.
        assertEquals("500 KRB", text(R.id.withdrawal_avl_bal));

        withdraw("1234");
        // 500 − 10 − 0.1 fee = 489.9.
        waitFor(() -> text(R.id.withdrawal_avl_bal).equals("489.9 KRB"));
        assertEquals("Withdrawal: 10 KRB sent to KRBfriendsaddress", toast());
    }

    @Test
    public void scanningAQrCodePutsItsTextIntoTheWithdrawalAddress() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("KRBscannedaddress42", BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage picture = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // Set modules become black pixels, all others white.
                picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        ImageIO.write(picture, "png", file);
        File blank = File.createTempFile("blank", ".png");
        ImageIO.write(new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "png", blank);
        // The camera starts on a blank picture, so its first frames yield no code.
        System.setProperty("vision.camera.picture", blank.getPath());
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        openCurrency("KRB");
        home.findViewById(R.id.withdrawal_btn).performClick();
        idle();
        home.findViewById(R.id.withdraw_address_qr_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        // The scan is started for a result with request code 121.
        assertEquals(121, scan.requestCode);
        controller.pause().stop();

        ActivityController<ScannedBarcodeActivity> scanning = control(ScannedBarcodeActivity.class, scan.intent);
        ScannedBarcodeActivity scanner = scanning.get();
        SurfaceView surface = scanner.findViewById(R.id.surfaceView);
        // Robolectric creates no surface by itself, so each registered callback is told here that
        // the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // A pause that keeps the surface, as under a dialog: the camera starts again on resume.
        scanning.pause();
        // Set between pause and resume: the camera stub reads the property when it starts, so the
        // resumed camera reads the QR picture.
        System.setProperty("vision.camera.picture", file.getPath());
        scanning.resume();
        waitFor(scanner::isFinishing);
        // 90 is the scanner's result code for a read code, passed on unchanged below.
        assertEquals(90, shadowOf(scanner).getResultCode());

        shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        controller.restart().resume();
        assertEquals("KRBscannedaddress42", text(R.id.withdraw_address_value));
    }

    @Test
    public void failedLoadsLetGoOfTheirSpinnerAndDialog() throws Exception {
        // With the exchange down, every load that follows fails.
        exchange.stop();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        // The spinner is switched on by hand, so the test checks that the failed refresh switches
        // it off.
        swipe.setRefreshing(true);
        pullToRefresh(swipe);
        waitFor(() -> !swipe.isRefreshing());

        openCurrency("BTC");
        home.findViewById(R.id.deposit_btn).performClick();
        idle();
        // The loading dialog must be dismissed after the failure.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.getString(R.string.nothing_to_show), text(R.id.deposit_address_value));
    }
}
