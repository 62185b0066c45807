/*
 * Tests of characters created or edited in EditCharacterActivity and then chatted with in
 * ChatActivity. The server at the endpoint in Prefs replies to these chats, and the personality
 * drives the reply. Before each test the language is set to English and a fresh user signs up, and
 * the test uses that user's local database. save() fills the editor and returns the intent it
 * started, or null when Save was refused. chatAndSend() opens that chat, waits for the greeting
 * row, then sends one message. Tests then wait on the database's message count, since replies
 * arrive asynchronously.
 */
package com.pelsaria.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 30: local characters made in EditCharacterActivity, chatting through the OpenAI-compatible endpoint. */
public class LocalChatTest extends AppTestBase {
    private ChatDbHelper db;

    @Before
    public void signedIn() throws Exception {
        Prefs.setLang(ctx, "en");
        Supabase.signUp(ctx, "local@test.example", "secret123");
        // Opened after signUp so it is the database of the user the activities write to.
        db = ChatDbHelper.forCurrentUser(ctx);
    }

    /** Fills the editor started with the given intent, taps Save and returns what it started (or null). */
    private Intent save(Intent editor, String name, String personality) {
        // Any "char_id" extra on the editor intent decides whether an existing character is
        // edited.
        Activity a = Robolectric.buildActivity(EditCharacterActivity.class, editor).setup().get();
        ((EditText) a.findViewById(R.id.et_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_personality)).setText(personality);
        ((EditText) a.findViewById(R.id.et_greeting)).setText("Hai!");
        a.findViewById(R.id.btn_save).performClick();
        // Returns null when nothing was started, which is how a refused save shows up.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Opens the chat the editor started, waits for the greeting, sends a message. */
    private ChatActivity chatAndSend(Intent chat, final long id, String text) {
        ChatActivity c = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        // Sending only after the greeting row exists keeps message order predictable: greeting,
        // user, reply.
        waitFor(() -> db.messageCount(id) == 1);
        ((EditText) c.findViewById(R.id.et_input)).setText(text);
        c.findViewById(R.id.btn_send).performClick();
        return c;
    }

    @Test
    public void createdCharacterChatsWithItsPersonalityAsSystemPrompt() {
        Intent chat = save(new Intent(ctx, EditCharacterActivity.class), "Luna", "Kamu Luna si penyihir.");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        final long id = chat.getLongExtra("char_id", -1);
        assertEquals("Luna", db.getCharacter(id).name);

        ChatActivity c = chatAndSend(chat, id, "Halo Luna");
        // Three rows: greeting, the user's message and the assistant reply.
        waitFor(() -> db.messageCount(id) == 3);
        List<ChatMessage> msgs = db.getMessages(id);
        assertEquals("assistant", msgs.get(2).role);
        // The reply holds the personality in brackets followed by the user's text, showing the
        // personality was sent as the system prompt.
        assertEquals("[Kamu Luna si penyihir.] Halo Luna", msgs.get(2).content);
        assertEquals(3, ((ListView) c.findViewById(R.id.list_messages)).getAdapter().getCount());
    }

    @Test
    public void blankNameOrPersonalityIsRefused() {
        int before = db.characterCount();
        // A name of only whitespace counts as blank.
        assertNull(save(new Intent(ctx, EditCharacterActivity.class), " ", "Kamu siapa saja."));
        assertEquals("Isi nama karakter dulu", ShadowToast.getTextOfLatestToast());
        assertNull(save(new Intent(ctx, EditCharacterActivity.class), "Luna", ""));
        assertEquals("Isi kepribadian AI dulu", ShadowToast.getTextOfLatestToast());
        // Neither refused save may add a character.
        assertEquals(before, db.characterCount());
    }

    @Test
    public void editingKeepsTheCharactersId() {
        long id = save(new Intent(ctx, EditCharacterActivity.class), "Luna", "Kamu Luna.").getLongExtra("char_id", -1);
        int count = db.characterCount();
        // Passing the saved id opens the editor on that character; the default of -2 below makes a
        // missing extra fail instead of matching.
        Intent chat = save(new Intent(ctx, EditCharacterActivity.class).putExtra("char_id", id), "Luna Baru", "Kamu Luna baru.");
        assertEquals(id, chat.getLongExtra("char_id", -2));
        // Editing updates the existing row rather than inserting another.
        assertEquals(count, db.characterCount());
        assertEquals("Luna Baru", db.getCharacter(id).name);
        assertEquals("Kamu Luna baru.", db.getCharacter(id).personality);
    }

    @Test
    public void unreachableEndpointShowsTheErrorToast() {
        // Port 1 on the loopback address is not expected to accept connections, so the send fails
        // with a network error.
        Prefs.setEndpoint(ctx, "http://127.0.0.1:1/v1");
        Intent chat = save(new Intent(ctx, EditCharacterActivity.class), "Luna", "Kamu Luna.");
        final long id = chat.getLongExtra("char_id", -1);
        chatAndSend(chat, id, "Halo");
        String expected = ctx.getString(R.string.failed_format, ctx.getString(R.string.error_network));
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Two rows remain, the greeting and the user's message; no assistant reply is stored when
        // the request fails.
        assertEquals(2, db.messageCount(id));
    }
}
