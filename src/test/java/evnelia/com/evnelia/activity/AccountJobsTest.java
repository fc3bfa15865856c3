/*
 * Drives account tasks through the running app as a user would. Each test resets the stub backend
 * and starts the splash and MainActivity through AppStart. It then opens drawer entries, finds the
 * dialog each one shows in the fragment tree, types into its fields, clicks its buttons and waits
 * for toasts. Results are checked on screen and also by asking the backend directly through the
 * core services. Requests finish on background threads, so the steps that expect an answer wait
 * through AppStart.waitUntil, and turn rebuilds the activity midway to check that dialogs and
 * pending answers come through a device turn.
 */
package evnelia.com.evnelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.AddressService;
import com.selnenix.core.service.api.v1.CustomerService;

import com.norlarex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.springframework.web.client.RestTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import backend.Backend;
import evnelia.com.evnelia.AppStart;
import evnelia.com.evnelia.AppTestRunner;
import evnelia.com.evnelia.dialog.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.AddressBookDialog;
import evnelia.com.evnelia.dialog.ChangePasswordDialog;
import evnelia.com.evnelia.dialog.CheckOutDialog;
import evnelia.com.evnelia.dialog.CreateAccountDialog;
import evnelia.com.evnelia.dialog.DeleteAccountConfirmDialog;
import evnelia.com.evnelia.dialog.DeleteAccountDialog;
import evnelia.com.evnelia.dialog.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.EditAddressDialog;
import evnelia.com.evnelia.dialog.ForgotLoginDialog;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.MarketingPreferencesDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDetailDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDialog;
import evnelia.com.evnelia.dialog.UserInfoDialog;

@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    /**
     * Replaced by startApp and by turn, so after a restart or a turn it names the activity in use.
     */
    private MainActivity main;
    /**
     * Read again after each turn, since the old view belongs to the activity that was replaced.
     */
    private NavigationView nav;

    /**
     * Runs before each test and again inside the login test to restart the app; the backend is
     * started before it is reset, and only then are the splash and MainActivity launched.
     */
    @Before
    public void startApp() throws Exception {
        Backend.start();
        Backend.reset();
        main = AppStart.startMain();
        nav = main.findViewById(R.id.nav_view);
    }

    @Test
    public void logInRefusesAWrongPasswordThenLogsInLogsOutAndRemembersTheDetailsAfterARestart() throws Exception {
        drawer(R.id.nav_log_in);
        View login = shown(LoginDialog.class).getView();
        login.findViewById(R.id.btn_login).performClick();
        // With both fields empty the click stops in the form: the error is read at once on the
        // email field, with no wait.
        assertEquals(main.getString(R.string.emailandpassword_required), error(login, R.id.text_input_email));
        logIn("ada@example.com", "wrong1", false);
        toast(R.string.wrong_email_pass);
        assertFalse(main.isLogin);
        // A login still running when the device turns is dropped; the rebuilt form logs in.
        login = shown(LoginDialog.class).getView();
        // The right password is sent, but the device turns before the answer is handled, so the
        // rebuilt activity is still logged out.
        type(login, R.id.edt_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        turn();
        assertFalse(main.isLogin);

        // Remember is ticked here so that the restart below finds the details filled in.
        logIn("ada@example.com", "secret1", true);
        assertTrue(visible(R.id.nav_log_out) && visible(R.id.nav_user_info) && !visible(R.id.nav_log_in));
        assertEquals("Ada Lovelace", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_name)).getText().toString());

        drawer(R.id.nav_log_out);
        assertFalse(main.isLogin);
        assertTrue(visible(R.id.nav_log_in) && !visible(R.id.nav_log_out) && !visible(R.id.nav_delete_account));
        main.onSaveInstanceState(new Bundle());
        // startApp resets the backend and starts a new MainActivity, so the email and password
        // shown afterwards were kept by the app itself across the logout and the restart.
        startApp();
        assertFalse(main.isLogin);
        drawer(R.id.nav_log_in);
        login = shown(LoginDialog.class).getView();
        assertEquals("ada@example.com", text(login, R.id.edt_username));
        assertEquals("secret1", text(login, R.id.edt_password));
    }

    @Test
    public void createAccountRefusesMissingFieldsAndAUsedEmailThenCreatesLogsInAndMailsTheDetails() throws Exception {
        drawer(R.id.nav_create_account);
        View form = shown(CreateAccountDialog.class).getView();
        form.findViewById(R.id.tv_terms_conditions).performClick();
        // The terms link opens the detail page, whose WebView loads the terms address for company
        // 21.
        assertEquals("https://online.shop-portal.example/termsandconditions?companyId=21", page(shown(PrivacyTermsDetailDialog.class)));

        type(form, R.id.edt_email, "ada@example.com");
        type(form, R.id.edt_password, "grace1");
        type(form, R.id.edt_first_name, "Grace");
        type(form, R.id.edt_last_name, "Hopper");
        form.findViewById(R.id.btn_submit).performClick();
        // Email, password and names are filled but the phone is not, so the phone field carries
        // the error.
        assertEquals(main.getString(R.string.phone_required), error(form, R.id.text_input_phone));
        type(form, R.id.edt_phone, "02079460002");
        form.findViewById(R.id.btn_submit).performClick();
        toast(R.string.alert_email_exists);
        // A trailing space does not make the used email count as a new one.
        type(form, R.id.edt_email, "ada@example.com ");
        form.findViewById(R.id.btn_submit).performClick();
        toast(R.string.alert_email_exists);

        type(form, R.id.edt_email, "grace@example.com");
        form.findViewById(R.id.btn_submit).performClick();
        // A free email creates the account and logs the new customer in straight away.
        toast(R.string.create_account_success);
        assertTrue(main.isLogin && visible(R.id.nav_log_out));
        // The backend now finds the customer by email, and its id is the one the app holds for the
        // logged-in customer.
        Customer created = customers().findCustomers(false, 0, 1, "grace@example.com", "MEMBER", 21, null).iterator().next();
        assertEquals("Hopper", created.getLastName());
        assertEquals(created.getId(), main.customer.getId());
        // The registration mail may be recorded after the toast, so the test waits for it before
        // reading the first entry.
        AppStart.waitUntil(() -> !Backend.emails.isEmpty());
        assertEquals("REGISTRATION", Backend.emails.get(0).path("type").asText());
        assertEquals("grace@example.com", Backend.emails.get(0).path("to").asText());
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmailAndMailsTheCustomerInItsLocale() throws Exception {
        drawer(R.id.nav_log_in);
        shown(LoginDialog.class).getView().findViewById(R.id.tv_forgot_pass).performClick();
        View form = shown(ForgotLoginDialog.class).getView();
        type(form, R.id.edt_email, "nobody@example.com");
        form.findViewById(R.id.btn_reset_password).performClick();
        toast(R.string.email_not_exist);
        // A refused reset sends no mail.
        assertTrue(Backend.emails.isEmpty());

        type(form, R.id.edt_email, "ada@example.com");
        form.findViewById(R.id.btn_reset_password).performClick();
        toast(R.string.sent_to_email);
        ObjectNode mail = Backend.emails.get(0);
        assertEquals("PASSWORD", mail.path("type").asText());
        assertEquals("ada@example.com", mail.path("to").asText());
        // The mail carries the customer's locale, en_GB.
        assertEquals("en_GB", mail.path("locale").asText());
    }

    @Test
    public void changePasswordRefusesAShortOrUnmatchedOneAndSavesAValidOne() throws Exception {
        logIn("ada@example.com", "secret1", false);
        drawer(R.id.nav_update_password);
        shown(ChangePasswordDialog.class);
        // The device turns with the form open, so the form used below is the rebuilt one.
        turn();
        View form = shown(ChangePasswordDialog.class).getView();
        type(form, R.id.edt_current_pass, "secret1");
        // A five-letter new password is refused on the new password field.
        type(form, R.id.edt_new_pass, "short");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.password_limitcharacters), error(form, R.id.text_input_new_pass));
        type(form, R.id.edt_new_pass, "secret2");
        // Two different new passwords put the error on the confirm field.
        type(form, R.id.edt_confirm_pass, "secret3");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.newpassword_retypedpassword_invalid), error(form, R.id.text_input_confirm_pass));

        type(form, R.id.edt_confirm_pass, "secret2");
        form.findViewById(R.id.btn_save).performClick();
        toast(R.string.updatepassword_submit_success);
        // The backend now accepts the new password for customer 1.
        assertEquals(Integer.valueOf(1), customers().authenticateCustomer("ada@example.com", "secret2", 21).getId());

        // The answer to a save whose dialog has closed in the meantime touches nothing.
        drawer(R.id.nav_update_password);
        form = shown(ChangePasswordDialog.class).getView();
        type(form, R.id.edt_current_pass, "secret2");
        type(form, R.id.edt_new_pass, "secret4");
        type(form, R.id.edt_confirm_pass, "secret4");
        form.findViewById(R.id.btn_save).performClick();
        // The dialog is closed while its save is still pending; sleeping a second and then idling
        // the main looper lets the answer arrive and be handled.
        AppStart.closeNow(shown(ChangePasswordDialog.class));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // toast cleared the toast record after the last success, so null means the late answer
        // showed nothing, while the backend still stored secret4.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(1), customers().authenticateCustomer("ada@example.com", "secret4", 21).getId());
    }

    @Test
    public void deleteAccountRefusesAWrongPasswordThenDeletesItAndLogsOut() throws Exception {
        // Activities of earlier tests are never destroyed; only this one hears of the deletion.
        MainActivity.getInstances().retainAll(Collections.singleton(main));
        logIn("ada@example.com", "secret1", false);
        drawer(R.id.nav_delete_account);
        shown(DeleteAccountDialog.class).getView().findViewById(R.id.btn_delete_account).performClick();
        shown(DeleteAccountConfirmDialog.class);
        // The device turns with the confirmation open, so the confirmation used below is the
        // rebuilt one.
        turn();
        View confirm = shown(DeleteAccountConfirmDialog.class).getView();
        type(confirm, R.id.edt_confirm_pass, "wrong1");
        confirm.findViewById(R.id.btn_delete_account).performClick();
        // A wrong password keeps both the account and the login.
        toast(R.string.unable_delete_account);
        assertTrue(main.isLogin);
        // An answer that comes after the confirmation has closed is still shown.
        confirm.findViewById(R.id.btn_delete_account).performClick();
        // Closed right after the click, before the answer comes back.
        AppStart.closeNow(shown(DeleteAccountConfirmDialog.class));
        toast(R.string.unable_delete_account);
        // The first delete dialog is still open behind the closed confirmation, so it can open a
        // new one.
        shown(DeleteAccountDialog.class).getView().findViewById(R.id.btn_delete_account).performClick();
        confirm = shown(DeleteAccountConfirmDialog.class).getView();

        type(confirm, R.id.edt_confirm_pass, "secret1");
        confirm.findViewById(R.id.btn_delete_account).performClick();
        toast(R.string.deleted_account);
        // After the deletion the first delete dialog is expected to close, which can happen on a
        // later looper turn, hence the wait.
        AppStart.waitUntil(() -> find(main.getSupportFragmentManager(), DeleteAccountDialog.class) == null);
        assertNull(find(main.getSupportFragmentManager(), DeleteAccountDialog.class));
        assertFalse(main.isLogin);
        assertTrue(visible(R.id.nav_log_in) && !visible(R.id.nav_log_out));
        // The backend no longer finds the customer by email.
        assertTrue(customers().findCustomers(false, 0, 1, "ada@example.com", "MEMBER", 21, null).isEmpty());
    }

    @Test
    public void userInfoShowsAndSavesTheDetailsAndTheDrawerHeaderFollows() throws Exception {
        logIn("ada@example.com", "secret1", false);
        drawer(R.id.nav_user_info);
        View form = shown(UserInfoDialog.class).getView();
        // The form opens with the stored details, such as the seeded phone number.
        assertEquals("02079460001", text(form, R.id.edt_phone));
        type(form, R.id.edt_first_name, "Augusta");
        // An email without @ puts the error on the email field.
        type(form, R.id.edt_email, "ada.example.com");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.emailValid_required), error(form, R.id.text_input_email));

        type(form, R.id.edt_email, "ada@example.com");
        form.findViewById(R.id.btn_save).performClick();
        toast(R.string.account_user_info_saved);
        // The drawer header follows the saved first name.
        assertEquals("Augusta Lovelace", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Augusta", customers().findCustomerByID(1).getFirstName());
    }

    @Test
    public void marketingPreferencesSaveEachSwitchAndPushOnlyWhereTheCompanySendsPushes() throws Exception {
        logIn("ada@example.com", "secret1", false);
        drawer(R.id.nav_marketing_preferences);
        turn();
        View prefs = shown(MarketingPreferencesDialog.class).getView();
        // The push row is hidden while the loaded company does not send push notifications.
        assertEquals(View.GONE, prefs.findViewById(R.id.ln_push_notification).getVisibility());
        // Clicking a switch saves it straight away, as both the toast and the backend show.
        prefs.findViewById(R.id.sw_sms_text_message).performClick();
        toast(R.string.update_success);
        assertTrue(customers().findCustomerByID(1).getPromotionSms());

        prefs.findViewById(R.id.img_back).performClick();
        // Only the app's loaded copy of the company changes; the dialog opened next is expected to
        // take the flag from it and to show the push switch.
        main.company.setClientSendPushNotification(true);
        drawer(R.id.nav_marketing_preferences);
        prefs = shown(MarketingPreferencesDialog.class).getView();
        prefs.findViewById(R.id.sw_app_push_notification).performClick();
        toast(R.string.update_success);
        Customer saved = customers().findCustomerByID(1);
        // The push choice is saved, the SMS choice from before is kept, and email stays off.
        assertTrue(saved.getReceivePushNotification() && saved.getPromotionSms() && !saved.getPromotionEmail());
    }

    @Test
    public void addressBookListsAddsDeletesEditsAndChoosesAnAddressAtCheckout() throws Exception {
        logIn("ada@example.com", "secret1", false);
        drawer(R.id.nav_delivery_address);
        turn();
        DeliveryAddressDialog book = shown(DeliveryAddressDialog.class);
        ListView list = book.getView().findViewById(R.id.list_view);
        // rowText joins the text of the post code view and of the address name view with a bar;
        // the seeded address is the first row.
        assertEquals("12 Greek Street|W1D 4DH", rowText(list, 0));

        book.getView().findViewById(R.id.btn_add_new_address).performClick();
        View form = shown(AddNewAddressDialog.class).getView();
        // The form's fields are built into ln_fields; child 0 takes the first address line and
        // child 2 the post code, which is required.
        LinearLayout fields = form.findViewById(R.id.ln_fields);
        ((EditText) fields.getChildAt(0)).setText("1 Dean Street");
        form.findViewById(R.id.btn_save).performClick();
        toast(R.string.postcode_required);
        ((EditText) fields.getChildAt(2)).setText("W1D 3RB");
        form.findViewById(R.id.btn_save).performClick();
        toast(R.string.address_form_saved);
        // The new address shows in the same list as row 1, without the book being reopened.
        assertEquals("1 Dean Street|W1D 3RB", rowText(list, 1));

        // The delete icon asks first in an AlertDialog, and the address goes when the positive
        // button is pressed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_delete_address).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.delete_address), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.alert_deleted);
        assertEquals(1, list.getAdapter().getCount());

        // Clicking a row opens its edit form, which the turn rebuilds before it is used.
        list.performItemClick(null, 0, 0);
        shown(EditAddressDialog.class);
        turn();
        form = shown(EditAddressDialog.class).getView();
        ((EditText) ((LinearLayout) form.findViewById(R.id.ln_fields)).getChildAt(0)).setText("3 Dean Street");
        form.findViewById(R.id.btn_save).performClick();
        toast(R.string.address_form_saved);
        AddressService addresses = new AddressService();
        addresses.setRestTemplate(new RestTemplate());
        Collection<Address> saved = addresses.findAddresses(0, 20, 1);
        assertEquals(1, saved.size());
        // One address is left, and its non-empty field values read 3 Dean Street W1D 3RB.
        assertEquals("3 Dean Street W1D 3RB", fieldValues(saved.iterator().next()));

        // The checkout of the customer's own store, as the basket opens it.
        main.branch = main.branchCustomer;
        // The checkout's delivery address opens the address book, and choosing the book's first
        // row puts that address into the checkout.
        main.openCheckout();
        CheckOutDialog checkout = shown(CheckOutDialog.class);
        checkout.getView().findViewById(R.id.ln_delivery_address).performClick();
        ListView choices = shown(AddressBookDialog.class).getView().findViewById(R.id.list_view);
        choices.getAdapter().getView(0, null, choices).findViewById(R.id.ln_container).performClick();
        assertEquals("3 Dean Street", text(checkout.getView(), R.id.tv_address));

        // An address saved as the device turns is kept by the backend.
        AppStart.closeNow(checkout);
        drawer(R.id.nav_delivery_address);
        shown(DeliveryAddressDialog.class).getView().findViewById(R.id.btn_add_new_address).performClick();
        fields = shown(AddNewAddressDialog.class).getView().findViewById(R.id.ln_fields);
        ((EditText) fields.getChildAt(0)).setText("9 Frith Street");
        ((EditText) fields.getChildAt(2)).setText("W1D 3JB");
        ((View) fields.getParent()).findViewById(R.id.btn_save).performClick();
        // The save was clicked through the form that holds the fields and is still pending when
        // the device turns.
        turn();
        // Polls the backend up to 100 times until the second address is there; waitUntil with a
        // true condition idles the main looper once, and 50 ms pass between tries.
        for (int i = 0; i < 100 && addresses.findAddresses(0, 20, 1).size() < 2; i++) {
            AppStart.waitUntil(() -> true);
            Thread.sleep(50);
        }
        assertEquals(2, addresses.findAddresses(0, 20, 1).size());
    }

    @Test
    public void privacyAndTermsLoadEachPagesAddress() throws Exception {
        drawer(R.id.nav_privacy_terms);
        View menu = shown(PrivacyTermsDialog.class).getView();
        int[] rows = {R.id.ln_terms_conditions, R.id.ln_privacy_policy, R.id.ln_cookies_policy, R.id.ln_eula};
        String[] pages = {"termsandconditions", "privacypolicy", "cookiepolicy", "eula"};
        // Each row of the menu opens its detail page; rows and page names are paired by index.
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            PrivacyTermsDetailDialog detail = shown(PrivacyTermsDetailDialog.class);
            assertEquals("https://online.shop-portal.example/" + pages[i] + "?companyId=21", page(detail));
            detail.getView().findViewById(R.id.img_back).performClick();
            // The detail must be gone before the next row is clicked, or shown could return the
            // old detail, which find would still see.
            AppStart.waitUntil(() -> find(main.getSupportFragmentManager(), PrivacyTermsDetailDialog.class) == null);
        }
    }

    /** The device turns with the dialog open; the rebuilt activity loads its company again. */
    private void turn() throws InterruptedException {
        // The rebuilt activity and its drawer are read again, and the test waits until the new
        // activity has loaded its company, as startMain does.
        main = AppStart.recreateMain();
        nav = main.findViewById(R.id.nav_view);
        AppStart.waitUntil(() -> main.company != null);
    }

    private void drawer(int item) {
        // The drawer's listener is called directly with the menu item, without opening the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    private boolean visible(int item) {
        return nav.getMenu().findItem(item).isVisible();
    }

    /** Types the details into the login dialog (opening it from the drawer) and waits for the answer. */
    private void logIn(String email, String password, boolean remember) throws Exception {
        // A login dialog that is already showing, such as one rebuilt after a turn, is reused so
        // the details go into it.
        LoginDialog dialog = find(main.getSupportFragmentManager(), LoginDialog.class);
        if (dialog == null) {
            drawer(R.id.nav_log_in);
            dialog = shown(LoginDialog.class);
        }
        View login = dialog.getView();
        type(login, R.id.edt_username, email);
        type(login, R.id.edt_password, password);
        ((CheckBox) login.findViewById(R.id.activity_login_chk_remember_login)).setChecked(remember);
        // Cleared so the wait below cannot end on a toast from an earlier step.
        ShadowToast.reset();
        login.findViewById(R.id.btn_login).performClick();
        // The wait ends on a login or on any toast, such as the wrong-password one; it does not
        // check which.
        AppStart.waitUntil(() -> main.isLogin || ShadowToast.getTextOfLatestToast() != null);
    }

    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        // If the fragment does not show within waitUntil's limit, the result is null and the
        // caller fails on it.
        AppStart.waitUntil(() -> find(main.getSupportFragmentManager(), type) != null);
        return find(main.getSupportFragmentManager(), type);
    }

    /** The last fragment of that type, among the fragments and their children. */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        T found = null;
        for (Fragment fragment : manager.getFragments()) {
            // Children are searched only in fragments that have a host, since the support
            // library's getChildFragmentManager throws for a fragment that is not attached.
            T child = fragment.getHost() == null ? null : find(fragment.getChildFragmentManager(), type);
            // A later match replaces an earlier one, and a match among a fragment's children beats
            // the fragment itself: for a dialog that holds a nested dialog of the same type, the
            // nested one is returned.
            found = child != null ? child : type.isInstance(fragment) ? type.cast(fragment) : found;
        }
        return found;
    }

    private void toast(int message) throws InterruptedException {
        String text = main.getString(message);
        // Waits for this exact text, then clears the record so that a later toast call cannot pass
        // on the same toast.
        AppStart.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String error(View root, int id) {
        CharSequence error = ((TextInputLayout) root.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private static String page(PrivacyTermsDetailDialog dialog) {
        // The address the WebView was last asked to load, not what it shows.
        return shadowOf((WebView) dialog.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** A row of the drawer's address book: its address line, then its post code line. */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.tv_post_code) + "|" + text(row, R.id.tv_address_name);
    }

    private static String fieldValues(Address address) {
        List<String> values = new ArrayList<>();
        for (AddressField field : address.getAddressFields()) {
            // Empty values are left out so that blank fields add no extra spaces: for example, 3
            // Dean Street, an empty line and W1D 3RB join as 3 Dean Street W1D 3RB.
            if (!field.getFieldValue().isEmpty()) {
                values.add(field.getFieldValue());
            }
        }
        return String.join(" ", values);
    }

    private static CustomerService customers() {
        // A fresh service with its own RestTemplate reads the backend directly, outside the app.
        CustomerService service = new CustomerService();
        service.setRestTemplate(new RestTemplate());
        return service;
    }
}
