/*
 * Drives the payment screens from a logged-in main screen. It covers the pending and history tabs,
 * deep-linked pending and detail screens, the saved-card list, the profile and add-card forms, and
 * the confirmation fragment. Fixtures live in the test server's store: giveAliceACard adds a
 * customer and two cards to the maps for account 1001, and a flag there lets card payments
 * through. Card network answers are set per test through Stripe's static setters and cleared after
 * each test. Screen results are handed back by hand with receiveResult, because Robolectric does
 * not deliver them between activities.
 */
package com.allara.teamwork.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.module.payment.PaymentHistoryActivity;
import com.allara.teamwork.ui.module.payment.PaymentPendingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.allara.teamwork.ui.module.payment.AddCardActivity;
import com.allara.teamwork.ui.module.payment.AddEmailActivity;
import com.allara.teamwork.ui.module.payment.CardEditActivity;
import com.allara.teamwork.ui.module.payment.CardListActivity;
import com.allara.teamwork.ui.module.payment.OfflinePaymentBottomSheet;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Source;
import com.stripe.android.model.Token;
import com.allara.teamwork.ui.module.payment.PaymentConfirmFragment;

import unnamed.ActionInfo;
import unnamed.PrePayment;

/**
 * Payments from the app's start: alice (pending purchase 501, transaction 9001 in her
 * history) logs in, which also syncs the payment config; the card network is the billing stand-in,
 * which declines, and the server declines every card payment unless a test allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends TestApp.Case {

    /**
     * The main screen returned by login; every test starts other screens or deep links from it.
     */
    private MainActivity main;

    @Before
    public void login() {
        main = TestApp.loginAlice();
    }

    @After
    public void declineAgain() {
        // Null answers bring back the default decline, so an accepting answer set by one test
        // cannot leak into the next.
        Stripe.setSourceAnswer(null);
        Stripe.setTokenAnswer(null);
    }

    /**
     * Casts the found view to TextView. A missing id throws a NullPointerException, and a non-text
     * view throws a ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a screen the way a notification's deep link does, through the main screen. */
    private <T extends android.app.Activity> T deepLink(String path, Class<T> screen) {
        Intent intent = new Intent(main, MainActivity.class)
                .putExtra(MainActivity.EXTRA_DEEP_LINK_NAVIGATION, "teamwork://1001/MainActivity/" + path + "&deepLinkType=navigation");
        main.startActivity(intent);
        TestApp.follow(MainActivity.class);
        Intent next;
        // Drops queued starts until the wanted screen's intent is at the head of the queue, so
        // follow builds that screen rather than an earlier screen of the link. If the queue runs
        // out first, follow finds no match.
        while ((next = shadowOf(TestApp.app()).peekNextStartedActivity()) != null
                && !next.getComponent().getClassName().equals(screen.getName())) {
            shadowOf(TestApp.app()).getNextStartedActivity();
        }
        T opened = TestApp.follow(screen);
        // Drains the starts still queued after the wanted screen, so later getNextStartedActivity
        // calls in a test see only new starts.
        while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
            // the rest of the link's back stack
        }
        return opened;
    }

    @Test
    public void pendingAndHistoryListsOpenTheirPayments() {
        // The history screen opens on its first tab, which lists pending purchases.
        main.startActivity(new Intent(main, PaymentHistoryActivity.class));
        PaymentHistoryActivity payments = TestApp.follow(PaymentHistoryActivity.class);
        RecyclerView pending = payments.findViewById(R.id.paymentRecyclerView);
        // The list fills after an asynchronous fetch; the fixture has one pending purchase, 501.
        TestApp.waitFor(() -> pending.getAdapter().getItemCount() == 1);
        View row = WebModulesTest.row(pending, 0);
        assertEquals("TRIP-1", text(row, R.id.eventCodeView));
        assertEquals("$255.0", text(row, R.id.amountView));
        assertEquals("Pending", text(row, R.id.statusView));
        row.performClick();
        Intent pay = shadowOf(TestApp.app()).getNextStartedActivity();
        // The tapped row's purchase travels as a parcelable PrePayment extra to the
        // pending-payment screen.
        PrePayment prePayment = pay.getParcelableExtra(PaymentPendingActivity.Companion.getEXTRA_PAYMENT());
        assertEquals(501, prePayment.getPurchaseId());

        ((android.support.design.widget.TabLayout) payments.findViewById(R.id.paymentTabLayout)).getTabAt(1).select();
        // The list view is looked up again inside the poll, and the event code must read BOOK-1. A
        // count of 1 alone would still match the old pending row before the history data arrives.
        TestApp.waitFor(() -> {
            RecyclerView list = payments.findViewById(R.id.paymentRecyclerView);
            return list.getAdapter().getItemCount() == 1 && "BOOK-1".equals(text(WebModulesTest.row(list, 0), R.id.eventCodeView));
        });
        View done = WebModulesTest.row(payments.findViewById(R.id.paymentRecyclerView), 0);
        assertEquals("Successful", text(done, R.id.statusView));
        done.performClick();
        // Tapping a history row opens a second PaymentHistoryActivity that carries the row's
        // ActionInfo as its extra.
        PaymentHistoryActivity details = TestApp.follow(PaymentHistoryActivity.class);
        assertEquals(9001, ((ActionInfo) details.getIntent().getParcelableExtra(PaymentHistoryActivity.Companion.getExtraKey())).getTransactionId());
        RecyclerView lines = details.findViewById(R.id.paymentDetailRecyclerView);
        // Detail rows are in order: the header at 0, a line item at 1 and the total at 2.
        View header = WebModulesTest.row(lines, 0);
        assertEquals("BOOK-1", text(header, R.id.eventView));
        assertEquals("Completed", text(header, R.id.statusView));
        assertEquals("R-401", text(header, R.id.statusMessageView));
        assertEquals("**** 4242", text(header, R.id.methodView));
        assertEquals("Text books", text(WebModulesTest.row(lines, 1), R.id.titleView));
        assertEquals("$120.0", text(WebModulesTest.row(lines, 2), R.id.totalView));
    }

    @Test
    public void notificationOpensATransactionById() {
        // The link carries only the transaction id. The screen fetches the details itself, which
        // is why the adapter is awaited before reading rows.
        PaymentHistoryActivity details = deepLink("PaymentHistoryActivity?paymentHistoryActivityTransactionId=9001", PaymentHistoryActivity.class);
        RecyclerView lines = details.findViewById(R.id.paymentDetailRecyclerView);
        TestApp.waitFor(() -> lines.getAdapter() != null);
        assertEquals("BOOK-1", text(WebModulesTest.row(lines, 0), R.id.eventView));
    }

    /** Alice's payment profile and a saved default card, as the server keeps them. */
    @SuppressWarnings("unchecked")
    static void giveAliceACard() {
        // Store maps are keyed by tbId. The casts assume the server keeps "customer" and "cards"
        // as mutable lists.
        Map<String, Object> records = TestApp.server().getStore().payments.get(1001);
        Map<String, Object> customer = new HashMap<>();
        customer.put("id", "cus_alice");
        customer.put("email", "alice@north.example");
        // default_source names the Visa entry, which is why the pending screen preselects the card
        // ending 4242.
        customer.put("default_source", "src_visa");
        ((List<Object>) records.get("customer")).add(customer);
        Map<String, Object> card = new HashMap<>();
        card.put("id", "src_visa");
        card.put("brand", "Visa");
        card.put("last4", "4242");
        card.put("expire_month", 12);
        card.put("expire_year", 2040);
        card.put("metadata", new HashMap<>(Map.of("default", true)));
        ((List<Object>) records.get("cards")).add(card);
        // The second card copies the first, expiry included, then takes its own id, brand, last4
        // and a new metadata map. Because of that new map, a default flag set on one card never
        // shows on the other.
        Map<String, Object> second = new HashMap<>(card);
        second.put("id", "src_master");
        second.put("brand", "MasterCard");
        second.put("last4", "4444");
        second.put("metadata", new HashMap<>(Map.of("default", false)));
        ((List<Object>) records.get("cards")).add(second);
    }

    /**
     * Reads the platform message view that AlertDialogs use; a dialog without it throws a
     * NullPointerException.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void cardPaymentIsDeclinedByDefaultAndCashInstructionsShow() {
        giveAliceACard();
        PaymentPendingActivity pay = deepLink("PaymentPendingActivity?paymentPendingActivityPurchaseId=501", PaymentPendingActivity.class);
        RecyclerView lines = pay.findViewById(R.id.paymentRecyclerView);
        View checkOut = pay.findViewById(R.id.checkOutButton);
        // Five rows once loaded: the event at 0, the total at 2, the chosen card at 3 and the
        // offline-payment row at 4.
        TestApp.waitFor(() -> checkOut.isEnabled() && lines.getAdapter().getItemCount() == 5);
        assertEquals("TRIP-1", text(WebModulesTest.row(lines, 0), R.id.eventView));
        assertEquals("$255.0", text(WebModulesTest.row(lines, 2), R.id.totalView));
        assertEquals("**** 4242", text(WebModulesTest.row(lines, 3), R.id.cardInfoView));

        // another saved card for this payment
        WebModulesTest.row(lines, 3).findViewById(R.id.cardInfoButton).performClick();
        CardListActivity cards = TestApp.follow(CardListActivity.class);
        RecyclerView cardRows = cards.findViewById(R.id.cardRecyclerView);
        TestApp.waitFor(() -> cardRows.getAdapter().getItemCount() == 5);   // email, hint, two cards, pay with Google
        assertEquals("alice@north.example", text(WebModulesTest.row(cardRows, 0), R.id.emailView));
        // Row 3 is the second saved card; tapping it picks that card and finishes the list with a
        // result.
        WebModulesTest.row(cardRows, 3).performClick();
        // Hands the card list's result back to the pending screen by hand, after which row 3 shows
        // the MasterCard.
        shadowOf(pay).receiveResult(cards.getIntent(), shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        TestApp.idle();
        assertEquals("**** 4444", text(WebModulesTest.row(lines, 3), R.id.cardInfoView));

        WebModulesTest.row(lines, 4).findViewById(R.id.offlineButton).performClick();
        TestApp.idle();
        OfflinePaymentBottomSheet sheet = null;
        // The bottom sheet is found by type among the fragments. If it is missing, sheet stays
        // null and the next line fails.
        for (Fragment f : pay.getSupportFragmentManager().getFragments()) {
            if (f instanceof OfflinePaymentBottomSheet) {
                sheet = (OfflinePaymentBottomSheet) f;
            }
        }
        RecyclerView cash = sheet.getDialog().findViewById(R.id.lvPayments);
        // The cash instructions show their own total, $250.0, which is not the $255.0 shown for
        // card payment.
        assertEquals("$250.0", text(WebModulesTest.row(cash, 2), R.id.totalView));
        sheet.dismiss();

        // Checkout opens the confirmation fragment with the card picked above.
        checkOut.performClick();
        TestApp.idle();
        PaymentConfirmFragment confirm = (PaymentConfirmFragment) pay.getSupportFragmentManager().findFragmentByTag(PaymentConfirmFragment.TAG);
        assertEquals("**** 4444", text(confirm.getView(), R.id.confirmCardView));
        confirm.getView().findViewById(R.id.confirmButton).performClick();
        TestApp.waitFor(() -> confirm.getView().findViewById(R.id.confirmResultView).getVisibility() == View.VISIBLE);
        assertEquals("Payment failed", text(confirm.getView(), R.id.confirmResultTextView));
        // The error dialog only appears after a delay following the failure text; 1600 ms moves
        // the clock past it.
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Dialog error = TestApp.alert();
        assertEquals("The payment did not go through. (Error code 302)", message(error));
        error.dismiss();
        TestApp.idle();
        // Dismissing the error closes the pending screen.
        assertTrue(pay.isFinishing());
    }

    /** Taps the screen's button, answers "OK" to the question it asks and returns the screen that opens. */
    private static <T extends Activity> T confirmAndFollow(View button, String question, Class<T> screen) {
        // Expects the click to show an AlertDialog with exactly the given question. Its positive
        // button must then start the given screen, or follow fails.
        button.performClick();
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) TestApp.alert();
        assertEquals(question, message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        return TestApp.follow(screen);
    }

    /** Submits the form and returns the error shown, or null when the screen closed. */
    private static String submit(Activity screen, int button) {
        // Clears earlier dialogs so the wait ends only on this submit's outcome. Without it, an
        // error left from the last submit would end the wait at once.
        ShadowDialog.reset();
        screen.findViewById(button).performClick();
        TestApp.waitFor(() -> screen.isFinishing() || TestApp.alert() != null);
        // If the screen is finishing, the form was accepted and null is returned; otherwise the
        // latest alert's message is returned.
        return screen.isFinishing() ? null : message(TestApp.alert());
    }

    @Test
    public void profileAndCardAreSetUpThenThePaymentGoesThroughOnlyWhenAllowed() {
        PaymentPendingActivity pay = deepLink("PaymentPendingActivity?paymentPendingActivityPurchaseId=501", PaymentPendingActivity.class);
        View checkOut = pay.findViewById(R.id.checkOutButton);
        RecyclerView lines = pay.findViewById(R.id.paymentRecyclerView);
        TestApp.waitFor(() -> checkOut.isEnabled() && lines.getAdapter().getItemCount() == 5);

        // With no payment profile, checkout first asks for one.
        AddEmailActivity profile = confirmAndFollow(checkOut, "Set up a payment profile first.", AddEmailActivity.class);
        EditText email = profile.findViewById(R.id.email_edit_text);
        assertEquals("Please enter an email", submit(profile, R.id.email_submit_button));
        email.setText("alice@north");
        // An address whose domain has no dot is refused; the following address with a dotted
        // domain is accepted and closes the form.
        assertEquals("Please enter a valid email", submit(profile, R.id.email_submit_button));
        email.setText("alice@north.example");
        assertEquals(null, submit(profile, R.id.email_submit_button));
        shadowOf(pay).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());

        // Once the profile exists, checkout asks for a card instead.
        AddCardActivity addCard = confirmAndFollow(checkOut, "Add a card first.", AddCardActivity.class);
        ((EditText) addCard.findViewById(R.id.cardNumberEditText)).setText("4242 4242 4242 4241");
        // The checks go in order: the Luhn failure first, then the 01/20 expiry, then with every
        // field valid the network's default decline.
        assertEquals("Please enter a valid card number", submit(addCard, R.id.addCardButton));
        ((EditText) addCard.findViewById(R.id.cardNumberEditText)).setText("4242 4242 4242 4242");
        ((EditText) addCard.findViewById(R.id.expiryEditText)).setText("01/20");
        assertEquals("This card has expired", submit(addCard, R.id.addCardButton));
        ((EditText) addCard.findViewById(R.id.expiryEditText)).setText("12/40");
        ((EditText) addCard.findViewById(R.id.cvcEditText)).setText("123");
        assertEquals("The card was declined", submit(addCard, R.id.addCardButton));

        // the test's own call: the card network takes this card
        Stripe.setSourceAnswer(Source.fromString("{\"id\":\"src_new\",\"status\":\"chargeable\","
                + "\"card\":{\"brand\":\"Visa\",\"last4\":\"4242\",\"three_d_secure\":\"optional\"}}"));
        // Both the source and the token answer accept the card, so the form closes however the
        // screen asks the network.
        Stripe.setTokenAnswer(new Token("tok_new", Card.fromString("{\"id\":\"card_new\",\"brand\":\"Visa\",\"last4\":\"4242\"}")));
        assertEquals(null, submit(addCard, R.id.addCardButton));
        shadowOf(pay).receiveResult(addCard.getIntent(), shadowOf(addCard).getResultCode(), shadowOf(addCard).getResultIntent());

        // Lets the server accept this card payment; it is otherwise refused, as in the decline
        // test.
        TestApp.server().getStore().cardPaymentsAccepted = true;
        checkOut.performClick();
        TestApp.idle();
        PaymentConfirmFragment confirm = (PaymentConfirmFragment) pay.getSupportFragmentManager().findFragmentByTag(PaymentConfirmFragment.TAG);
        confirm.getView().findViewById(R.id.confirmButton).performClick();
        TestApp.waitFor(() -> confirm.getView().findViewById(R.id.confirmResultView).getVisibility() == View.VISIBLE);
        assertEquals("Payment successful", text(confirm.getView(), R.id.confirmResultTextView));
        // The receipt screen opens after a delay; moving the clock 1600 ms lets it start.
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        PaymentHistoryActivity receipt = TestApp.follow(PaymentHistoryActivity.class);
        RecyclerView receiptLines = receipt.findViewById(R.id.paymentDetailRecyclerView);
        assertEquals("TRIP-1", text(WebModulesTest.row(receiptLines, 0), R.id.eventView));
        assertEquals("Completed", text(WebModulesTest.row(receiptLines, 0), R.id.statusView));
        assertTrue(pay.isFinishing());
        // the server does not know the remembered source: it refuses it and invents no card
        assertTrue(((List<?>) TestApp.server().getStore().payments.get(1001).get("cards")).isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void savedCardIsMadeTheDefaultOrDeleted() {
        giveAliceACard();
        // With EXTRA_SHOW_SETTING true, the card list opens as a settings screen with an edit
        // menu.
        main.startActivity(new Intent(main, CardListActivity.class).putExtra(CardListActivity.Companion.getEXTRA_SHOW_SETTING(), true));
        CardListActivity cards = TestApp.follow(CardListActivity.class);
        RecyclerView rows = cards.findViewById(R.id.cardRecyclerView);
        TestApp.waitFor(() -> rows.getAdapter().getItemCount() == 5);

        // the billing email is changed (customer/update), the customer kept
        shadowOf(cards).clickMenuItem(R.id.actionEdit);
        AddEmailActivity profile = TestApp.follow(AddEmailActivity.class);
        ((EditText) profile.findViewById(R.id.email_edit_text)).setText("alice@north.example.org");
        assertEquals(null, submit(profile, R.id.email_submit_button));
        shadowOf(cards).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // The list's email row shows the new address, and the next check shows that the customer
        // id did not change.
        assertEquals("alice@north.example.org", text(WebModulesTest.row(rows, 0), R.id.emailView));
        List<Object> customers = (List<Object>) TestApp.server().getStore().payments.get(1001).get("customer");
        assertEquals("cus_alice", ((Map<String, Object>) customers.get(0)).get("id"));

        // Row 3 is the MasterCard; row 2 is the Visa.
        WebModulesTest.row(rows, 3).performClick();
        CardEditActivity edit = TestApp.follow(CardEditActivity.class);
        // Brand and last4 are separated by two spaces.
        assertEquals("MasterCard  **** 4444", text(edit.getWindow().getDecorView(), R.id.cardNumberView));
        // Making the card the default closes the edit screen, and the server's default_source now
        // names it.
        assertEquals(null, submit(edit, R.id.defaultButton));
        assertEquals("src_master", ((Map<String, Object>) customers.get(0)).get("default_source"));
        // back on the list, the cards are fetched again
        shadowOf(cards).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The count is 5 before and after the refetch, so the hidden loading view is what shows
        // the refetch has ended.
        TestApp.waitFor(() -> rows.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, cards.findViewById(R.id.loadingView).getVisibility());

        WebModulesTest.row(rows, 2).performClick();
        CardEditActivity delete = TestApp.follow(CardEditActivity.class);
        // Delete asks first. submit returns the question because the screen has not closed yet.
        assertEquals("Delete this card?", submit(delete, R.id.deleteButton));
        ((AlertDialog) TestApp.alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(delete::isFinishing);
        // The result names the deleted card, and the server keeps only the MasterCard.
        assertEquals("src_visa", shadowOf(delete).getResultIntent().getStringExtra(CardEditActivity.Companion.getEXTRA_DELETE_CARD_ID()));
        assertEquals(1, ((List<Object>) TestApp.server().getStore().payments.get(1001).get("cards")).size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void cardThatNeedsThreeDSecureIsDeclinedByDefault() {
        // The default card is then marked as needing 3-D Secure in the store.
        giveAliceACard();
        List<Object> cards = (List<Object>) TestApp.server().getStore().payments.get(1001).get("cards");
        ((Map<String, Object>) cards.get(0)).put("three_d_secure", "required");
        PaymentPendingActivity pay = deepLink("PaymentPendingActivity?paymentPendingActivityPurchaseId=501", PaymentPendingActivity.class);
        View checkOut = pay.findViewById(R.id.checkOutButton);
        RecyclerView lines = pay.findViewById(R.id.paymentRecyclerView);
        TestApp.waitFor(() -> checkOut.isEnabled() && lines.getAdapter().getItemCount() == 5);
        checkOut.performClick();
        TestApp.idle();
        PaymentConfirmFragment confirm = (PaymentConfirmFragment) pay.getSupportFragmentManager().findFragmentByTag(PaymentConfirmFragment.TAG);
        // Cleared just before confirming so the wait below sees only the payment's alert.
        ShadowDialog.reset();
        confirm.getView().findViewById(R.id.confirmButton).performClick();
        TestApp.waitFor(() -> TestApp.alert() != null);
        assertEquals("The payment did not go through.", message(TestApp.alert()));
        assertEquals(null, shadowOf(TestApp.app()).getNextStartedActivity());   // no 3-D Secure page opened
        // Pending plus history still total the fixture's two records, so the declined attempt
        // added no record.
        assertEquals(2, ((List<Object>) TestApp.server().getStore().payments.get(1001).get("pending")).size()
                + ((List<Object>) TestApp.server().getStore().payments.get(1001).get("history")).size());
    }
}
