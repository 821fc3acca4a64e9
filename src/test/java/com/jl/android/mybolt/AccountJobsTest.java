/*
 * Drives the account screens end to end: adding through LoginActivity, editing, refreshing one
 * card and deleting. Each test runs against accounts and page failures set up on BoltSite. Each
 * test reaches LoginActivity through the intent MainActivity starts, or through one built with the
 * same extra, and then checks both the screen and the rows read back through DatabaseHelper. The
 * login helper returns once the activity either finishes, which the tests treat as success, or
 * shows a snackbar, whose text names the failure.
 */
package com.jl.android.mybolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.jl.android.mybolt.model.Bolt;
import com.jl.android.mybolt.utils.Encryptor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Set;

import site.BoltSite;

public class AccountJobsTest extends AppTest {

    /**
     * Reads the same database file the app writes, so the assertions see what the activity saved.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /** Types the number (unless given) and password into the LoginActivity that intent opens, and logs in. */
    private LoginActivity login(Intent intent, String msisdn, String password) throws Exception {
        // Cleared before each login so the new activity's snackbar is not queued behind one from
        // an earlier attempt in the same test.
        forgetSnackbars();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        if (msisdn != null) {
            ((EditText) login.findViewById(R.id.et_msisdn)).setText(msisdn);
        }
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The task does its network work off the main thread, so the looper is pumped until one of
        // the two outcomes is visible.
        waitFor(() -> login.isFinishing() || snackbar(login) != null);
        return login;
    }

    private static View card(MainActivity main) {
        // Every test here keeps at most one account, so child 0 is that account's card.
        return ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0);
    }

    @Test
    public void addSavesAccountAndListShowsIt() throws Exception {
        site.putAccount(MSISDN, "rahasia", "Budi Santoso", new String[]{"Paket", "Unlimited"});
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // 102 is the add mode, the same code LoginActivity falls back to when the extra is
        // missing.
        assertEquals(102, intent.getIntExtra("activity_code", 0));

        assertTrue(login(intent, MSISDN, "rahasia").isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.success_get_data), ShadowToast.getTextOfLatestToast());
        // Stored passwords are encrypted with a random IV, so the check decrypts the value rather
        // than comparing strings.
        assertEquals("rahasia", Encryptor.decryptIt(db.getBoltByMsisdn(MSISDN).getPassword()));

        // The tests rely on the pause and resume round trip to make the list show the new row;
        // idling the looper then lays out the card before it is read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The site's name is shown upper-cased, and each service pair becomes one line with its
        // two parts separated by two tabs.
        assertEquals("BUDI SANTOSO", text(card(controller.get()), R.id.tv_name));
        assertEquals("Paket\t\tUnlimited", text(card(controller.get()), R.id.tv_value));
    }

    @Test
    public void addRefusesWrongPasswordSavedNumberAndNoConnection() throws Exception {
        site.putAccount(MSISDN, "rahasia", "Budi Santoso", new String[]{"Paket", "Unlimited"});
        Intent add = new Intent().putExtra("activity_code", 102);

        LoginActivity login = login(add, MSISDN, "salah");
        assertEquals(BoltSite.WRONG_LOGIN, snackbar(login));
        // A rejected login must leave nothing saved.
        assertEquals(0, db.getBoltByMsisdnCount(MSISDN));

        saveAccount(MSISDN, "rahasia", "Halo, Budi Santoso", "Paket#Unlimited");
        login = login(add, MSISDN, "rahasia");
        assertEquals(login.getString(R.string.err_msisdn_already_exist), snackbar(login));
        // The count stays at 1: a number that is already stored is refused even with the right
        // password.
        assertEquals(1, db.getBoltByMsisdnCount(MSISDN));

        setNetwork(null);
        // A new number is used so that the snackbar can only come from the missing network, not
        // from the duplicate check.
        login = login(add, "0899999999", "rahasia");
        assertEquals(login.getString(R.string.no_internet_connection), snackbar(login));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addReportsFailingPagesAndSavesAccountWithoutServices() throws Exception {
        site.putAccount(MSISDN, "rahasia", "Budi Santoso");
        Intent add = new Intent().putExtra("activity_code", 102);
        // Each row names the set that makes a page fail, the path to fail and the message
        // expected: a failure on the entry page reports err_get_token, and failures on later pages
        // report err_get_data.
        Object[][] failures = {
                {site.dropped, "/my-bolt", R.string.err_get_token},
                {site.maintenance, "/my-bolt", R.string.err_get_token},
                {site.dropped, "/my-bolt.login", R.string.err_get_data},
                {site.dropped, "/my-bolt-info-layanan", R.string.err_get_data},
                {site.maintenance, "/my-bolt-info-layanan", R.string.err_get_data}};
        for (Object[] failure : failures) {
            ((Set<String>) failure[0]).add((String) failure[1]);
            LoginActivity login = login(add, MSISDN, "rahasia");
            ((Set<String>) failure[0]).clear();
            assertEquals((String) failure[1], login.getString((Integer) failure[2]), snackbar(login));
            assertEquals(0, db.getBoltByMsisdnCount(MSISDN));
        }

        assertTrue(login(add, MSISDN, "rahasia").isFinishing());
        // The account lists no services, so a successful add stores an empty value string.
        assertEquals("", db.getBoltByMsisdn(MSISDN).getValue());
    }

    @Test
    public void editLogsInWithNewPasswordAndUpdatesAccount() throws Exception {
        saveAccount(MSISDN, "lama", "Halo, Budi Santoso", "Paket#Unlimited");
        site.putAccount(MSISDN, "baru", "Budi Santoso", new String[]{"Paket", "Kuota 10 GB"});
        MainActivity main = startMain(null);
        card(main).findViewById(R.id.btn_edit).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(104, intent.getIntExtra("activity_code", 0));

        // Null leaves the number field alone, since the edit intent has already filled and locked
        // it.
        LoginActivity login = login(intent, null, "baru");

        // Shows that the number came from the intent, since nothing was typed into the field.
        assertEquals(MSISDN, text(login.findViewById(R.id.coordinatorLayout), R.id.et_msisdn));
        assertTrue(login.isFinishing());
        Bolt bolt = db.getBoltByMsisdn(MSISDN);
        assertEquals("baru", Encryptor.decryptIt(bolt.getPassword()));
        // Values are stored as key#value pairs, and the whole string is replaced with what the
        // site now lists.
        assertEquals("Paket#Kuota 10 GB", bolt.getValue());
    }

    @Test
    public void refreshOneBringsSiteChangesIntoCard() throws Exception {
        saveAccount(MSISDN, "rahasia", "Halo, Budi Santoso", "Kuota#10 GB");
        site.putAccount(MSISDN, "rahasia", "Budi Santoso", new String[]{"Kuota", "7 GB"});
        final MainActivity main = startMain(null);

        card(main).findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> snackbar(main) != null);

        assertEquals(main.getString(R.string.success_refresh_data), snackbar(main));
        // Only this card's button was pressed, and the card shows the site's new value without a
        // restart.
        assertEquals("Kuota\t\t7 GB", text(card(main), R.id.tv_value));
    }

    @Test
    public void deleteAsksThenCancelKeepsAndOkRemovesLastAccount() throws Exception {
        saveAccount(MSISDN, "rahasia", "Halo, Budi Santoso", "Paket#Unlimited");
        MainActivity main = startMain(null);

        card(main).findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message is formatted with the account's number.
        assertEquals(main.getString(R.string.dialog_message, MSISDN), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel leaves the row in place.
        assertEquals(1, db.getAllBolts().size());

        card(main).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> snackbar(main) != null);

        assertEquals(main.getString(R.string.success_delete_data), snackbar(main));
        // Deleting the last row leaves an empty list and brings the empty view back.
        assertEquals(new ArrayList<Bolt>(), db.getAllBolts());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }
}
