/*
 * Tests of MainActivity's home grid against AppTestBase's test server. They cover browsing,
 * search, filters, translated titles, the character card, starting a chat and deep links. start()
 * marks onboarding done before building the activity. The small helpers find views in either an
 * activity view or a Dialog, wait for a matching dialog through ShadowDialog, and drive the search
 * field. Loading runs asynchronously, so tests wait on the grid's count and contents before
 * asserting. Saved effects are then checked in Prefs, TitleCache and the signed-in user's local
 * database.
 */
package com.pelsaria.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Home screen jobs 3-9 (browse, search, filter, translated titles, card, start chat, deep link). */
public class HomeScreenTest extends AppTestBase {

    private MainActivity start(Intent intent) {
        // Set before the activity is built, since every test here expects the home grid rather
        // than onboarding.
        Prefs.setOnboardingDone(ctx, true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity startHome() {
        return start(new Intent(ctx, MainActivity.class));
    }

    private static GridView grid(MainActivity a) {
        return (GridView) a.findViewById(R.id.grid_characters);
    }

    private static RemoteApi.RemoteCharacter item(GridView g, int i) {
        return (RemoteApi.RemoteCharacter) g.getItemAtPosition(i);
    }

    /** A view in an activity's view or a dialog. */
    private static View find(Object root, int id) {
        // Dialog is not a View, so the lookup branches on type; any other root must be a View or
        // the cast throws ClassCastException.
        return root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /** The chip (or other view) in the group showing this text. */
    private static View child(Object root, int id, String label) {
        // Linear scan returning the first TextView child whose text equals label exactly; other
        // child types are skipped, and no match fails the test with the label in the message.
        ViewGroup g = (ViewGroup) find(root, id);
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        }
        throw new AssertionError("no " + label);
    }

    private static Dialog dialogWith(final int id) {
        // Checks that the latest dialog is showing and contains id, so an older dialog that is
        // still current cannot satisfy the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Types a query and fires the keyboard's search action. */
    private static void fireSearch(final MainActivity a, String q) {
        EditText et = (EditText) a.findViewById(R.id.et_search);
        et.setText(q);
        // setText alone only changes the field; the editor action with IME_ACTION_SEARCH is what
        // makes the activity run the query at once.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Searches and waits for the first result. */
    private static void search(final MainActivity a, String q, final String firstName) {
        fireSearch(a, q);
        final GridView g = grid(a);
        // Waiting for a specific first name, not just a non-empty grid, keeps rows from an earlier
        // load from passing the check.
        waitFor(() -> g.getCount() > 0 && firstName.equals(item(g, 0).name));
    }

    private Dialog openCard(MainActivity a, int pos) {
        GridView g = grid(a);
        // The position doubles as the item id, and the clicked view is built fresh by the adapter.
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
        // The card is recognised as the dialog that contains card_name.
        return dialogWith(R.id.card_name);
    }

    @Test
    public void browseShowsFirstPageWhenRandomPageIsEmpty() {
        MainActivity a = startHome();
        final GridView g = grid(a);
        waitFor(() -> g.getCount() > 0);
        // The catalogue has 4 pages of 12: a random page past them falls back to page 1, so the
        // grid always starts on a page boundary (c01, or c13/c25/c37 when 2..4 was drawn).
        int first = Integer.parseInt(item(g, 0).characterId.substring(1)) - 1;
        assertEquals(0, first % 12);
        final View cell = g.getChildAt(0);
        RemoteApi.RemoteCharacter rc = item(g, 0);
        assertEquals(rc.name, text(cell, R.id.g_name));
        assertEquals(rc.title, text(cell, R.id.g_title));
        // The message count is shown as formatCount's output after a speech-bubble emoji and a
        // space.
        assertEquals("💬 " + RemoteApi.formatCount(rc.numMessages), text(cell, R.id.g_messages));
        assertEquals("@" + rc.creator, text(cell, R.id.g_creator));
        // The spinner is hidden once the image load ends; g_broken staying hidden shows the load
        // did not fail.
        waitFor(() -> cell.findViewById(R.id.g_progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, cell.findViewById(R.id.g_broken).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void searchByTypingAndBySearchAction() {
        MainActivity a = startHome();
        final GridView g = grid(a);
        // Searching while the first page still loads shows the search's results.
        search(a, "narrator", "The Narrator");
        assertEquals(1, g.getCount());
        ((EditText) a.findViewById(R.id.et_search)).setText("frost");
        // No search action here: the test expects the typed query to be searched once the main
        // looper has run 600 ms of pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> g.getCount() == 1 && "Luna Frost".equals(item(g, 0).name));
        // A search with no match empties the grid and shows the empty text.
        fireSearch(a, "xylophone");
        waitFor(() -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, g.getCount());
    }

    @Test
    public void emptyResultShowsEmptyText() {
        // Saved before start, so the first load already uses this category pair, which the test
        // catalogue has no match for.
        Prefs.setCats(ctx, Arrays.asList("Gentle Dom", "LGBTQ+"));
        MainActivity a = startHome();
        final View empty = a.findViewById(R.id.tv_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, grid(a).getCount());
    }

    @Test
    public void filterSortAndCategoriesSavedAndReloaded() {
        MainActivity a = startHome();
        final GridView g = grid(a);
        waitFor(() -> g.getCount() > 0);
        a.findViewById(R.id.btn_filter).performClick();
        // Waiting for flow_cats identifies the filter dialog among any others.
        Dialog d = dialogWith(R.id.flow_cats);
        // A 6th category is ignored; Reset clears the choice.
        for (String c : new String[]{"Action", "Anime", "Comedy", "Drama", "Horror", "Magic"}) {
            child(d, R.id.flow_cats, c).performClick();
        }
        // Six clicks but a count of 5: the sixth category is not added.
        assertEquals("5 / 5 dipilih", text(d, R.id.tv_cat_count));
        d.findViewById(R.id.btn_reset_filter).performClick();
        assertEquals("0 / 5 dipilih", text(d, R.id.tv_cat_count));
        // Reset also cleared the sort, so the sort and category picked here are the whole new
        // filter.
        child(d, R.id.flow_sort, "Top Rated").performClick();
        child(d, R.id.flow_cats, "Female").performClick();
        d.findViewById(R.id.btn_apply).performClick();
        // Apply closes the dialog and saves the choice to Prefs at once.
        assertFalse(d.isShowing());
        assertEquals("top_rated", Prefs.getSort(ctx));
        assertEquals(Arrays.asList("Female"), Prefs.getCats(ctx));
        // filter_dot becomes visible while a sort or category is active.
        assertEquals(View.VISIBLE, a.findViewById(R.id.filter_dot).getVisibility());
        // "Sakura Ito" comes first under the Top Rated sort within the Female category.
        waitFor(() -> g.getCount() > 0 && "Sakura Ito".equals(item(g, 0).name));
        // Scrolling near the end loads the next page (18 Female characters: 12 + 6).
        g.setSelection(g.getCount() - 1);
        waitFor(() -> g.getCount() == 18);
        // Categories only: a random page within the total, never an empty one.
        a.findViewById(R.id.btn_filter).performClick();
        d = dialogWith(R.id.flow_sort);
        // Tapping the selected "Top Rated" chip again deselects it, so the sort is saved as an
        // empty string.
        child(d, R.id.flow_sort, "Top Rated").performClick();
        d.findViewById(R.id.btn_apply).performClick();
        assertEquals("", Prefs.getSort(ctx));
        final View more = a.findViewById(R.id.loading_more);
        // Waits for the page-loading indicator to hide before checking that every loaded row
        // carries the "Female" tag.
        waitFor(() -> more.getVisibility() == View.GONE);
        assertTrue(g.getCount() > 0);
        for (int i = 0; i < g.getCount(); i++) assertTrue(item(g, i).tags.contains("Female"));
    }

    @Test
    public void titlesTranslatedOnceAndCached() {
        // With lang "id", the test translator marks titles with an "[id] " prefix, which the
        // asserts below rely on.
        Prefs.setLang(ctx, "id");
        MainActivity a = startHome();
        final GridView g = grid(a);
        waitFor(() -> g.getCount() > 0);
        final RemoteApi.RemoteCharacter rc = item(g, 0);
        final View cell = g.getAdapter().getView(0, null, g);
        // The first binding shows the title untranslated, then updates it once the translation
        // arrives.
        waitFor(() -> ("[id] " + rc.title).equals(text(cell, R.id.g_title)));
        // The cache is keyed by characterId and holds the translated text.
        assertEquals("[id] " + rc.title, TitleCache.get(ctx, rc.characterId));
        // A new binding reads the cache first: the translated title shows at once.
        assertEquals("[id] " + rc.title, text(g.getAdapter().getView(0, null, g), R.id.g_title));
    }

    @Test
    public void cardShowsDetailsSharesAndCancels() {
        Prefs.setLang(ctx, "id");
        MainActivity a = startHome();
        waitFor(() -> grid(a).getCount() > 0);
        search(a, "narrator", "The Narrator");
        // Waiting for c34's cached title makes the card's tagline translated as soon as it opens.
        waitFor(() -> TitleCache.get(ctx, "c34") != null);
        Dialog d = openCard(a, 0);
        assertEquals("The Narrator", text(d, R.id.card_name));
        assertEquals("[id] Runs a scenario of your choosing", text(d, R.id.card_tagline));
        // The card builds one child view per tag; The Narrator has six.
        assertEquals(6, ((ViewGroup) d.findViewById(R.id.card_tags)).getChildCount());
        // Both numbers use a comma decimal separator, matching lang "id", and the message count is
        // compacted through num_compact_k.
        assertEquals(ctx.getString(R.string.card_stats, "4,8", ctx.getString(R.string.num_compact_k, "19,2")),
                text(d, R.id.card_stats));
        d.findViewById(R.id.card_share).performClick();
        // Share starts a chooser; the real share intent is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text ends with the server's share URL, carrying the character id and the
        // current language.
        assertTrue(shared, shared.endsWith(server.base() + "/api/share.php?id=c34&lang=id"));
        d.findViewById(R.id.card_btn_cancel).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void startChatSendsGuestToLoginAndOpensChatWithTranslatedGreeting() throws Exception {
        MainActivity guest = startHome();
        waitFor(() -> grid(guest).getCount() > 0);
        openCard(guest, 0).findViewById(R.id.card_btn_chat).performClick();
        // With no session, Chat on the card leads to LoginActivity instead of a chat.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        Supabase.signUp(ctx, "someone@test.example", "secret123");
        Prefs.setLang(ctx, "id");
        final MainActivity a = startHome();
        waitFor(() -> grid(a).getCount() > 0);
        String remoteId = item(grid(a), 0).characterId;
        openCard(a, 0).findViewById(R.id.card_btn_chat).performClick();
        // peekNextStartedActivity waits without consuming the intent, so the next line can still
        // take it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Starting a chat stores the remote character in the local database and passes its local
        // id in EXTRA_CHAR_ID.
        Character ch = ChatDbHelper.forCurrentUser(ctx).getCharacter(chat.getLongExtra(MainActivity.EXTRA_CHAR_ID, -1));
        assertEquals(remoteId, ch.remoteId);
        // The stored greeting has the user's name from Prefs filled in.
        assertTrue(ch.greeting, ch.greeting.contains("Hello, " + Prefs.getUserName(ctx) + "."));
        // greetingId holds the translated greeting, built by the test translator's prefix.
        assertEquals("[id] " + ch.greeting, ch.greetingId);
    }

    @Test
    public void failedGreetingTranslationShowsRetryDialog() throws Exception {
        Supabase.signUp(ctx, "someone@test.example", "secret123");
        Prefs.setLang(ctx, "xx"); // a language the translator refuses
        final MainActivity a = startHome();
        waitFor(() -> grid(a).getCount() > 0);
        openCard(a, 0).findViewById(R.id.card_btn_chat).performClick();
        // dlg_title identifies the translation-failure dialog.
        Dialog d = dialogWith(R.id.dlg_title);
        assertEquals(ctx.getString(R.string.translate_failed_title), text(d, R.id.dlg_title));
        // No chat is started while the greeting translation has failed.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void deepLinkOpensCard() {
        // Path form of the deep link: the character id is the path segment after "chat".
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("pelsaria://chat/c03")));
        Dialog d = dialogWith(R.id.card_name);
        assertEquals("Luna Frost", text(d, R.id.card_name));
    }

    @Test
    public void deepLinkWithUnknownIdShowsNetworkError() {
        // Query form of the deep link: the id comes from the "id" parameter, and "nope" is unknown
        // to the server.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("pelsaria://chat?id=nope")));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ctx.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog());
        // A dialog was created for the link, but it is no longer showing after the failed lookup.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
