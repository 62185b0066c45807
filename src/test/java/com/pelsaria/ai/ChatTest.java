package com.pelsaria.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 21-29: chatting with a remote character in ChatActivity. */
public class ChatTest extends AppTestBase {
    private Supabase.Session session;
    private ChatDbHelper db;
    private Character ch;

    @Before
    public void english() {
        Prefs.setLang(ctx, "en");
    }

    /** Signs a user up and saves the first catalogue character locally, as MainActivity does. */
    private void signInAndSaveCharacter() throws Exception {
        session = Supabase.signUp(ctx, "chat@test.example", "secret123");
        saveCharacter();
    }

    private void saveCharacter() throws Exception {
        String api = Prefs.getCharApi(ctx);
        RemoteApi.RemoteCharacter rc = RemoteApi.fetchCharacters(api, 1, null, null, null).get(0);
        RemoteApi.RemoteCharacterDetail d = RemoteApi.fetchDetail(RemoteApi.authToken(ctx), api, rc.characterId, "User");
        ch = new Character();
        ch.remoteId = rc.characterId;
        ch.name = d.name;
        ch.tagline = d.title;
        ch.avatarUrl = rc.avatarUrl;
        ch.greeting = d.greeting;
        ch.tags = String.join(", ", d.tags);
        ch.numMessages = d.numMessages;
        ch.rating = rc.rating;
        ch.greetUser = "User";
        db = ChatDbHelper.forCurrentUser(ctx);
        ch.id = db.insertCharacter(ch);
    }

    /** Opens the chat with the intent MainActivity and HistoryActivity send. */
    private ChatActivity open() {
        Intent i = new Intent(ctx, ChatActivity.class).putExtra(MainActivity.EXTRA_CHAR_ID, ch.id);
        return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
    }

    /** Opens the chat and waits until the greeting is its first message. */
    private ChatActivity openGreeted() {
        ChatActivity a = open();
        waitFor(() -> list(a).getAdapter().getCount() == 1);
        return a;
    }

    private List<ChatMessage> local() {
        return db.getMessages(ch.id);
    }

    private List<ChatMessage> cloud() {
        try {
            return Supabase.getChatMessages(session, ch.remoteId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static ListView list(ChatActivity a) {
        return (ListView) a.findViewById(R.id.list_messages);
    }

    /** The row the list shows for a message. */
    private static View row(ChatActivity a, int pos) {
        ListView lv = list(a);
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static void send(ChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.et_input)).setText(text);
        a.findViewById(R.id.btn_send).performClick();
    }

    /** Sends a message and waits for the reply. */
    private void sendAndWait(ChatActivity a, String text) {
        int n = local().size();
        send(a, text);
        waitFor(() -> local().size() == n + 2 && list(a).getAdapter().getCount() == n + 2);
    }

    /** The translation the stand-in gives. */
    private String translated(String text, String lang) throws Exception {
        return RemoteApi.request("POST", RemoteApi.script(Prefs.getCharApi(ctx), "translate.php"), null,
                new org.json.JSONObject().put("text", text).put("target", lang)).getString("translated");
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text a bubble shows for a character's message. */
    private static String shown(String raw) {
        return RichText.format(raw).toString();
    }

    private static String str(View v) {
        return ((TextView) v).getText().toString();
    }

    private Intent nextStarted(ChatActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    // Job 21
    @Test
    public void openingShowsTheGreetingFirst() throws Exception {
        signInAndSaveCharacter();
        ChatActivity a = openGreeted();
        assertEquals(ch.name, str(a.findViewById(R.id.tv_char_name)));
        assertEquals(1, local().size());
        assertEquals("assistant", local().get(0).role);
        assertEquals(ch.greeting, local().get(0).content);
        assertEquals(shown(ch.greeting), str(row(a, 0).findViewById(R.id.msg_text)));
    }

    // Job 21: an empty local history is pulled from the cloud; a local history is kept as it is.
    @Test
    public void openingRestoresCloudHistoryElseShowsLocal() throws Exception {
        signInAndSaveCharacter();
        Supabase.insertChatMessage(session, ch.remoteId, "assistant", "Hello from before", 1000);
        Supabase.insertChatMessage(session, ch.remoteId, "user", "Hi again", 2000);
        ChatActivity a = open();
        waitFor(() -> list(a).getAdapter().getCount() == 2);
        assertEquals("Hello from before", local().get(0).content);
        assertEquals("Hi again", local().get(1).content);
        assertEquals("Hi again", str(row(a, 1).findViewById(R.id.msg_text)));

        Supabase.deleteChatMessages(session, ch.remoteId);
        ChatActivity b = open();
        waitFor(() -> list(b).getAdapter().getCount() == 2);
        assertEquals(2, local().size());
        assertEquals("Hi again", str(row(b, 1).findViewById(R.id.msg_text)));
    }

    // Job 21: without a session the chat sends the user to login.
    @Test
    public void openingWithoutSessionGoesToLogin() throws Exception {
        saveCharacter();
        ChatActivity a = open();
        waitFor(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    // Job 21: for another language the greeting is translated and the translation kept.
    @Test
    public void greetingIsTranslatedForOtherLanguage() throws Exception {
        signInAndSaveCharacter();
        Prefs.setLang(ctx, "id");
        String expected = translated(ch.greeting, "id");
        ChatActivity a = open();
        waitFor(() -> list(a).getAdapter().getCount() == 1 && expected.equals(local().get(0).content)
                && shown(expected).equals(str(row(a, 0).findViewById(R.id.msg_text))));
        waitFor(() -> "id".equals(db.getCharacter(ch.id).transLang));
        assertEquals(expected, db.getCharacter(ch.id).greetingId);
    }

    // Job 22
    @Test
    public void sendingStoresSyncsAndShowsTheReply() throws Exception {
        signInAndSaveCharacter();
        Supabase.upsertProfile(session, "Rina", "a quiet painter", "Female");
        db.updateEngine(ch.id, "stheno-8b");
        ChatActivity a = openGreeted();

        send(a, "Hello there");
        assertEquals(View.VISIBLE, a.findViewById(R.id.typing_bar).getVisibility());
        assertFalse(a.findViewById(R.id.btn_send).isEnabled());
        assertEquals("", str(a.findViewById(R.id.et_input)));
        assertEquals("Hello there", local().get(1).content);
        waitFor(() -> local().size() == 3 && list(a).getAdapter().getCount() == 3);

        ChatMessage reply = local().get(2);
        assertEquals("assistant", reply.role);
        assertEquals(ch.name + " (to Rina): you said \"Hello there\"", reply.content);
        assertEquals(shown(reply.content), str(row(a, 2).findViewById(R.id.msg_text)));
        assertEquals(View.GONE, a.findViewById(R.id.typing_bar).getVisibility());
        assertTrue(a.findViewById(R.id.btn_send).isEnabled());

        // Cloud: greeting first, then the user's message and the reply; the chat session is registered.
        waitFor(() -> cloud().size() == 3);
        assertEquals(ch.greeting, cloud().get(0).content);
        assertEquals("Hello there", cloud().get(1).content);
        assertEquals(reply.content, cloud().get(2).content);
        List<Supabase.ChatSession> sessions = Supabase.getChatSessions(session);
        assertEquals(1, sessions.size());
        assertEquals(ch.remoteId, sessions.get(0).characterId);
        assertNotNull(Supabase.findConversationId(session, ch.remoteId));
    }

    // Job 22: empty input sends nothing; an error shows a toast; "unauthorized" ends the session.
    @Test
    public void sendingBranches() throws Exception {
        signInAndSaveCharacter();
        ChatActivity a = openGreeted();

        send(a, "   ");
        assertEquals(1, local().size());
        assertTrue(a.findViewById(R.id.btn_send).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.typing_bar).getVisibility());

        String api = Prefs.getCharApi(ctx);
        Prefs.setCharApi(ctx, server.base() + "/missing/get_characters.php");
        send(a, "Anyone?");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(a.findViewById(R.id.btn_send).isEnabled());
        assertEquals(2, local().size());
        assertNotNull(Supabase.loadSession(ctx));
        assertFalse(a.isFinishing());

        Prefs.setCharApi(ctx, api);
        server.accounts.revokeTokens(session.userId); // signed out at the backend; the app still holds the token
        send(a, "Still there?");
        waitFor(a::isFinishing);
        assertNull(Supabase.loadSession(ctx));
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    // Job 23
    @Test
    public void continueAddsAReply() throws Exception {
        signInAndSaveCharacter();
        ChatActivity a = openGreeted();
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.btn_continue_row).getVisibility());
        sendAndWait(a, "Tell me a story");

        View cont = row(a, 2).findViewById(R.id.btn_continue_row);
        assertEquals(View.VISIBLE, cont.getVisibility());
        cont.performClick();
        waitFor(() -> local().size() == 4 && list(a).getAdapter().getCount() == 4);
        assertEquals("assistant", local().get(3).role);
        assertEquals(ch.name + " continues (2 messages so far).", local().get(3).content);
    }

    // Job 24
    @Test
    public void suggestFillsTheInput() throws Exception {
        signInAndSaveCharacter();
        ChatActivity a = openGreeted();
        View btn = a.findViewById(R.id.btn_suggest);
        assertFalse(btn.isEnabled());
        sendAndWait(a, "What now?");
        assertTrue(btn.isEnabled());
        btn.performClick();
        waitFor(() -> str(a.findViewById(R.id.et_input)).length() > 0);
        assertEquals("Tell me more about: " + local().get(2).content, str(a.findViewById(R.id.et_input)));
        assertEquals(3, local().size());
    }

    // Job 25
    @Test
    public void enginePickerSavesTheChoice() throws Exception {
        signInAndSaveCharacter();
        ChatActivity a = openGreeted();
        a.findViewById(R.id.tv_engine).performClick();
        Dialog d = latestDialog();
        LinearLayout rows = (LinearLayout) d.findViewById(R.id.dlg_list);
        assertEquals(23, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.opt_check).getVisibility());
        assertEquals("Stheno 8B", str(rows.getChildAt(2).findViewById(R.id.opt_label)));
        rows.getChildAt(2).performClick();
        assertFalse(d.isShowing());
        assertEquals("stheno-8b", db.getCharacter(ch.id).engine);
        assertTrue(str(a.findViewById(R.id.tv_engine)).startsWith("Stheno 8B"));

        a.findViewById(R.id.tv_engine).performClick();
        rows = (LinearLayout) latestDialog().findViewById(R.id.dlg_list);
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.opt_check).getVisibility());
    }

    // Job 26
    @Test
    public void newChatStartsAgainWithTheGreeting() throws Exception {
        signInAndSaveCharacter();
        ChatActivity a = openGreeted();
        sendAndWait(a, "Hello");
        waitFor(() -> cloud().size() == 3);

        a.findViewById(R.id.btn_new_chat).performClick();
        latestDialog().findViewById(R.id.dlg_btn_ok).performClick();
        waitFor(() -> a.getString(R.string.new_chat_started).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, local().size());
        assertEquals(ch.greeting, local().get(0).content);
        assertEquals(1, list(a).getAdapter().getCount());
        assertEquals(1, cloud().size());
        assertEquals(ch.greeting, cloud().get(0).content);
        assertTrue(Supabase.getChatSessions(session).isEmpty());
        assertFalse(a.findViewById(R.id.btn_suggest).isEnabled());
    }

    // Job 27
    @Test
    public void longPressCopiesTheFormattedText() throws Exception {
        signInAndSaveCharacter();
        ChatMessage m = new ChatMessage();
        m.charId = ch.id;
        m.content = "*smiles* \"Hi __you__\"";
        db.insertMessage(m);
        ChatActivity a = open();
        waitFor(() -> list(a).getAdapter().getCount() == 1);

        row(a, 0).performLongClick();
        LinearLayout rows = (LinearLayout) latestDialog().findViewById(R.id.dlg_list);
        rows.getChildAt(0).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("smiles \"Hi you\"", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
    }

    // Job 28
    @Test
    public void avatarShowsTheCardAndSharesTheChat() throws Exception {
        signInAndSaveCharacter();
        Prefs.setLang(ctx, "id");
        String tagline = translated(ch.tagline, "id");
        ChatActivity a = openGreeted();
        waitFor(() -> "id".equals(db.getCharacter(ch.id).transLang)); // the greeting's translation is saved

        a.findViewById(R.id.avatar_wrap).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.card_name) != null);
        Dialog card = latestDialog();
        assertEquals(ch.name, str(card.findViewById(R.id.card_name)));
        assertEquals(tagline, str(card.findViewById(R.id.card_tagline)));
        assertEquals(View.GONE, card.findViewById(R.id.card_btn_cancel).getVisibility());
        // The card is shown whole: its window takes most of the screen's width.
        assertTrue(card.getWindow().getAttributes().width > a.getResources().getDisplayMetrics().widthPixels * 8 / 10);

        card.findViewById(R.id.card_btn_chat).performClick();
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("/api/share.php?id=" + ch.remoteId + "&lang=id"));
        waitFor(() -> tagline.equals(db.getCharacter(ch.id).taglineId));
    }

    // Job 29
    @Test
    public void backAsksBeforeLeaving() throws Exception {
        signInAndSaveCharacter();
        ChatActivity a = openGreeted();
        a.onBackPressed();
        Dialog d = latestDialog();
        assertEquals(a.getString(R.string.exit_chat_title), str(d.findViewById(R.id.dlg_title)));
        assertFalse(a.isFinishing());
        d.findViewById(R.id.dlg_btn_ok).performClick();
        assertTrue(a.isFinishing());
    }
}
