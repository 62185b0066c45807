/*
 * Tests of HistoryActivity under Robolectric, on top of AppTestBase's fixtures. signIn creates a
 * fresh user before each test, and chat() seeds that user's local database. Some tests also seed
 * the Supabase backend through the same session. Each test opens the screen with open() and waits
 * on the list adapter's count, since loading is asynchronous. Rows are then checked through row(),
 * and the result is compared with both the local database and the cloud. One test resets a static
 * flag of the activity by reflection, so it does not depend on which tests ran earlier in the same
 * JVM.
 */
package com.pelsaria.ai;

import static com.pelsaria.ai.AccountsTest.confirm;
import static com.pelsaria.ai.AccountsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Jobs 31-33: the history list, select and delete, restore from the cloud. */
public class HistoryTest extends AppTestBase {
    /**
     * Session returned by signUp; every Supabase insert and query in these tests passes it, so
     * cloud rows belong to the same user the activity sees.
     */
    private Supabase.Session s;
    private ChatDbHelper db;

    @Before
    public void signIn() throws Exception {
        s = Supabase.signUp(ctx, "hist@test.example", "secret123");
        // Opened only after signUp, so it targets the signed-in user's database, the one
        // HistoryActivity reads.
        db = ChatDbHelper.forCurrentUser(ctx);
    }

    /** A remote character with messages given as role, content pairs, one millisecond apart from ts. */
    private Character chat(String remoteId, String name, long ts, String... roleContent) {
        Character c = new Character();
        c.remoteId = remoteId;
        c.name = name;
        // insertCharacter returns the new row id; it is stored on c so messages link to it and
        // tests can compare it with intent extras.
        c.id = db.insertCharacter(c);
        // roleContent must hold role and content in pairs; an odd count makes roleContent[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < roleContent.length; i += 2) {
            ChatMessage m = new ChatMessage();
            m.charId = c.id;
            m.role = roleContent[i];
            m.content = roleContent[i + 1];
            // The offset is the array index, which grows by two, so messages get ts, ts+2, ts+4
            // and their order follows the argument order.
            m.ts = ts + i;
            db.insertMessage(m);
        }
        return c;
    }

    /** Opens the history as the bottom bar does. */
    private HistoryActivity open() {
        // setup() runs the create, start and resume steps, so the activity's first load has begun
        // when this returns; the intent carries no extras.
        return Robolectric.buildActivity(HistoryActivity.class, new Intent(ctx, HistoryActivity.class)).setup().get();
    }

    private static ListView list(HistoryActivity a) {
        return (ListView) a.findViewById(R.id.list_history);
    }

    private static View row(ListView lv, int pos) {
        // A null convertView makes the adapter build a new row each call, so the texts reflect
        // current data even for rows not on screen.
        return lv.getAdapter().getView(pos, null, lv);
    }

    @Test
    public void listShowsChatsWithAUserMessageNewestFirstAndOpensThem() {
        chat("c01", "Aria", 1000, "assistant", "Halo", "user", "Hai Aria");
        Character kenji = chat("c02", "Kenji", 5000, "user", "Apa kabar?", "assistant", "Baik");
        // Luna has only an assistant greeting and no user message, so the list is expected to
        // leave it out and show just two chats.
        chat("c03", "Luna", 9000, "assistant", "Sapaan saja");
        // Set before opening so the prefix on a user's last message comes out in Indonesian.
        Prefs.setLang(ctx, "id");
        HistoryActivity a = open();
        ListView lv = list(a);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // Kenji's messages start at 5000, later than Aria's at 1000, so Kenji is first; his last
        // message is the assistant's "Baik" and shows with no prefix.
        assertEquals("Kenji", text(row(lv, 0), R.id.tv_hist_name));
        assertEquals("Baik", text(row(lv, 0), R.id.tv_hist_snippet));
        assertEquals("Aria", text(row(lv, 1), R.id.tv_hist_name));
        // Aria's last message is from the user, so the snippet gets the "Kamu: " prefix.
        assertEquals("Kamu: Hai Aria", text(row(lv, 1), R.id.tv_hist_snippet));

        // Tapping a row starts ChatActivity with the character's local id in the "char_id" extra.
        lv.performItemClick(row(lv, 0), 0, lv.getAdapter().getItemId(0));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(kenji.id, i.getLongExtra("char_id", -1));
    }

    @Test
    public void moreChatsLoadOnScroll() {
        // Timestamps run from 1000 to 17000, so "Karakter 16" is newest and "Karakter 0" oldest.
        for (int n = 0; n < 17; n++) chat("r" + n, "Karakter " + n, 1000 * (n + 1), "user", "Hai " + n);
        HistoryActivity a = open();
        ListView lv = list(a);
        // Waits for at least 15 rows rather than an exact count, leaving the first page size to
        // the activity.
        waitFor(() -> lv.getAdapter().getCount() >= 15);
        assertEquals("Karakter 16", text(row(lv, 0), R.id.tv_hist_name));
        // Scrolling to position 14 reaches the end of what is loaded, and the test expects the
        // remaining chats to arrive.
        lv.setSelection(14);
        waitFor(() -> lv.getAdapter().getCount() == 17);
        assertEquals("Karakter 0", text(row(lv, 16), R.id.tv_hist_name));
    }

    @Test
    public void selectAllTogglesAndDeleteRemovesChatsLocallyAndInCloud() throws Exception {
        chat("c01", "Aria", 1000, "user", "Hai");
        chat("c02", "Kenji", 2000, "user", "Halo");
        // Each local chat gets a matching cloud session and message, so deletion can be checked on
        // both sides.
        Supabase.insertChatSession(s, "c01", "conv1", "Aria", "");
        Supabase.insertChatMessage(s, "c01", "user", "Hai", 1000);
        Supabase.insertChatSession(s, "c02", "conv2", "Kenji", "");
        Supabase.insertChatMessage(s, "c02", "user", "Halo", 2000);
        HistoryActivity a = open();
        waitFor(() -> list(a).getAdapter().getCount() == 2);

        // Enters selection mode; the select-all and delete buttons are used after it.
        a.findViewById(R.id.btn_select_hist).performClick();
        a.findViewById(R.id.btn_select_all_hist).performClick();
        // A second select-all click clears the selection again, so with nothing selected the
        // delete button must be disabled.
        a.findViewById(R.id.btn_select_all_hist).performClick();
        assertFalse(a.findViewById(R.id.btn_delete_selected_hist).isEnabled());
        // The third click selects both chats, so the counter is formatted with 2.
        a.findViewById(R.id.btn_select_all_hist).performClick();
        assertEquals(a.getString(R.string.selected_count, 2), text(a.getWindow().getDecorView(), R.id.tv_selected_count));
        a.findViewById(R.id.btn_delete_selected_hist).performClick();
        // confirm() accepts the confirmation dialog; deletion runs only after it.
        confirm();
        waitFor(() -> list(a).getAdapter().getCount() == 0);
        assertEquals(0, db.chatHistoryCount());
        // Deletion must also remove the cloud sessions and the messages under both remote ids.
        assertTrue(Supabase.getChatSessions(s).isEmpty());
        assertTrue(Supabase.getChatMessages(s, "c01").isEmpty());
        assertTrue(Supabase.getChatMessages(s, "c02").isEmpty());
    }

    @Test
    public void emptyHistoryIsRestoredFromTheCloud() throws Exception {
        // Locally only the greeting exists, so the history is empty.
        Character aria = chat("c01", "Aria Vale", 1000, "assistant", "Halo");
        Supabase.insertChatSession(s, "c01", "conv1", "Aria Vale", "");
        Supabase.insertChatMessage(s, "c01", "assistant", "Halo", 1000);
        Supabase.insertChatMessage(s, "c01", "user", "Hai", 2000);
        Supabase.insertChatMessage(s, "c01", "assistant", "Senang bertemu", 3000);
        Supabase.insertChatSession(s, "c02", "conv2", "Kenji Mori", "");
        Supabase.insertChatMessage(s, "c02", "assistant", "Sapaan saja", 1000);
        // autoRestoreTried is static (set on null); forcing it false makes the restore run even if
        // an earlier test in this JVM already triggered it.
        Field tried = HistoryActivity.class.getDeclaredField("autoRestoreTried");
        tried.setAccessible(true);
        tried.set(null, false);

        HistoryActivity a = open();
        // Only c01 has a user message after the restore, so exactly one row is expected; c02 holds
        // only a greeting.
        waitFor(() -> list(a).getAdapter().getCount() == 1);
        // The local greeting and the cloud "Halo" share text and time 1000, and the result is 3
        // messages, not 4, so the duplicate is merged.
        assertEquals(3, db.getMessages(aria.id).size());
        // The greeting-only cloud session c02 is not created locally.
        assertNull(db.getByRemoteId("c02"));
        // The restore also sets an avatar URL, both on the local character and on the cloud
        // session.
        assertTrue(db.getByRemoteId("c01").avatarUrl.endsWith("avatars/c01.png"));
        assertTrue(Supabase.getChatSessions(s).get(0).avatarUrl.endsWith("avatars/c01.png"));
        // The expected toast is restore_result formatted with 1 and 2, then a space, then
        // restore_avatars formatted with 1.
        assertEquals(a.getString(R.string.restore_result, 1, 2) + " " + a.getString(R.string.restore_avatars, 1),
                ShadowToast.getTextOfLatestToast());
    }
}
