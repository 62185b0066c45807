package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends Activity {
    private static final int PAGE_SIZE = 15;
    private static boolean autoRestoreTried = false;
    private ChatDbHelper db;
    private ListView listView;
    private TextView tvEmpty;
    private boolean appliedDark;
    private boolean selectionMode = false;
    private Map<Long, HistItem> selectedItems = new HashMap<Long, HistItem>();
    private HistAdapter adapter;
    private View emptyWrap;
    private LinearLayout paginationBar;
    private boolean loading = false;
    private int loadSeq = 0; // the latest loadRange call; older results are ignored
    private boolean hasMore = true;

    @Override protected void onCreate(Bundle b) {
        ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");Prefs.applyTheme(this); appliedDark = Prefs.isDark(this);
        super.onCreate(b);
        setContentView(R.layout.activity_history);
        BottomNavHelper.setup(this, BottomNavHelper.TAB_HISTORY);
        db = ChatDbHelper.forCurrentUser(this);
        final ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back_history);
        backBtn.setImageTintList(ColorStateList.valueOf(Prefs.attrColor(this, R.attr.colorTextPrimary)));
        backBtn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) {
            if (selectionMode) exitSelectionMode();
            else finish();
        }});
        
        // Set up selection mode button
        ImageButton selectHistBtn = (ImageButton) findViewById(R.id.btn_select_hist);
        if (selectHistBtn != null) {
            selectHistBtn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) {
                if (selectionMode) {
                    exitSelectionMode();
                } else {
                    enterSelectionMode();
                }
            }});
        }
        
        // Set up selection mode controls
        View selectAllBtn = findViewById(R.id.btn_select_all_hist);
        if (selectAllBtn != null) {
            selectAllBtn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) {
                selectAll();
            }});
        }
        
        View deleteSelectedBtn = findViewById(R.id.btn_delete_selected_hist);
        if (deleteSelectedBtn != null) {
            deleteSelectedBtn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) {
                deleteSelected();
            }});
        }
        listView = (ListView) findViewById(R.id.list_history);
        tvEmpty = (TextView) findViewById(R.id.tv_empty_history);
        emptyWrap = findViewById(R.id.empty_wrap_history);
        paginationBar = (LinearLayout) findViewById(R.id.hist_pagination_bar);
        if (paginationBar != null) paginationBar.setVisibility(View.GONE);
        adapter = new HistAdapter(new ArrayList<HistItem>());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                if (loading || !hasMore || totalCount <= 0) return;
                if (firstVisible + visibleCount >= totalCount - 4) loadMore();
            }
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
        });
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() { public void onItemClick(android.widget.AdapterView<?> p, View v, int pos, long id) {
            HistItem hi = (HistItem) adapter.getItem(pos);
            if (selectionMode) {
                toggleSelection(hi);
            } else {
                Intent i = new Intent(HistoryActivity.this, ChatActivity.class);
                i.putExtra("char_id", hi.character.id);
                startActivity(i);
            }
        }});
        listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() { public boolean onItemLongClick(android.widget.AdapterView<?> p, View v, int pos, long id) {
            HistItem hi = (HistItem) adapter.getItem(pos);
            if (!selectionMode) {
                enterSelectionMode();
            }
            toggleSelection(hi);
            return true;
        }});
        loadInitial();
        // Auto-recover: if the local DB is empty, try once per process
        // to pull the history down from Supabase.
        if (!autoRestoreTried) {
            autoRestoreTried = true;
            new Thread(new Runnable() { public void run() {
                boolean empty = db.chatHistoryCount() == 0;
                if (empty) runOnUiThread(new Runnable() { public void run() { restoreFromCloud(); }});
            }}).start();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        Prefs.applyLocale(this);
        if (Prefs.isDark(this) != appliedDark) recreate();
        else refreshCurrent();
    }
    
    private void enterSelectionMode() {
        selectionMode = true;
        selectedItems.clear();
        View selectActionBar = findViewById(R.id.select_action_bar);
        if (selectActionBar != null) selectActionBar.setVisibility(View.VISIBLE);
        
        // Change title to indicate selection mode
        TextView tvTitle = (TextView) findViewById(R.id.tv_hist_title);
        if (tvTitle != null) tvTitle.setText(R.string.select);
        
        if (adapter != null) adapter.notifyDataSetChanged();
        updateSelectedCount();
    }
    
    private void exitSelectionMode() {
        selectionMode = false;
        selectedItems.clear();
        View selectActionBar = findViewById(R.id.select_action_bar);
        if (selectActionBar != null) selectActionBar.setVisibility(View.GONE);
        
        // Restore title
        TextView tvTitle = (TextView) findViewById(R.id.tv_hist_title);
        if (tvTitle != null) tvTitle.setText(R.string.history_title);
        
        if (adapter != null) adapter.notifyDataSetChanged();
    }
    
    private void toggleSelection(HistItem hi) {
        if (selectedItems.containsKey(hi.character.id)) {
            selectedItems.remove(hi.character.id);
        } else {
            selectedItems.put(hi.character.id, hi);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        updateSelectedCount();
    }
    
    private void updateSelectedCount() {
        TextView tvCount = (TextView) findViewById(R.id.tv_selected_count);
        if (tvCount != null) {
            tvCount.setText(getString(R.string.selected_count, selectedItems.size()));
        }
        
        View deleteBtn = findViewById(R.id.btn_delete_selected_hist);
        if (deleteBtn != null) {
            deleteBtn.setEnabled(!selectedItems.isEmpty());
        }
    }
    
    private void selectAll() {
        if (adapter != null) {
            // Check if all are selected
            boolean allSelected = true;
            for (int i = 0; i < adapter.getCount(); i++) {
                HistItem hi = (HistItem) adapter.getItem(i);
                if (!selectedItems.containsKey(hi.character.id)) {
                    allSelected = false;
                    break;
                }
            }
            
            // Toggle all
            selectedItems.clear();
            if (!allSelected) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    HistItem hi = (HistItem) adapter.getItem(i);
                    selectedItems.put(hi.character.id, hi);
                }
            }
            
            adapter.notifyDataSetChanged();
            updateSelectedCount();
        }
    }
    
    private void deleteSelected() {
        if (selectedItems.isEmpty()) return;
        
        final int count = selectedItems.size();
        Ui.confirmDialog(this, getString(R.string.delete), 
            getString(R.string.delete_selected_confirm, count),
            getString(R.string.yes_delete), new Runnable() {
                public void run() {
                    // Copy selected items
                    final ArrayList<HistItem> toDelete = new ArrayList<HistItem>(selectedItems.values());
                    
                    // Exit selection mode immediately
                    exitSelectionMode();
                    
                    // Show progress
                    final ProgressDialog dialog = new ProgressDialog(HistoryActivity.this);
                    dialog.setMessage(getString(R.string.deleting));
                    dialog.setCancelable(false);
                    dialog.show();
                    
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Supabase.Session s = Supabase.ensureSession(HistoryActivity.this);
                                
                                for (Iterator<HistItem> it = toDelete.iterator(); it.hasNext(); ) {
                                    HistItem hi = it.next();
                                    // Delete local messages and character
                                    try {
                                        db.deleteMessages(hi.character.id);
                                        db.deleteCharacter(hi.character.id);
                                    } catch (Exception ignored) { }
                                    
                                    // Delete from remote if applicable
                                    if (s != null && hi.character.isRemote() && hi.character.remoteId != null) {
                                        try { 
                                            Supabase.deleteChatMessages(s, hi.character.remoteId); 
                                        } catch (Exception e) { 
                                            Ui.sanitizeError(HistoryActivity.this, e.getMessage());
                                        }
                                        try { 
                                            Supabase.deleteChatSession(s, hi.character.remoteId); 
                                        } catch (Exception e) { 
                                            Ui.sanitizeError(HistoryActivity.this, e.getMessage());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Ui.sanitizeError(HistoryActivity.this, e.getMessage());
                            }
                            
                            runOnUiThread(new Runnable() { public void run() {
                                try { dialog.dismiss(); } catch (Exception ignored) { }
                                loadInitial();
                            }});
                        }
                    }).start();
                }
            }).show();
    }

    private void deleteHistory(final HistItem hi) {
        new Thread(new Runnable() { public void run() {
            db.deleteMessages(hi.character.id);
            try {
                Supabase.Session s = Supabase.ensureSession(HistoryActivity.this);
                if (s != null && hi.character.isRemote()) {
                    try { Supabase.deleteChatMessages(s, hi.character.remoteId); } catch (Exception ignored) { }
                    try { Supabase.deleteChatSession(s, hi.character.remoteId); } catch (Exception ignored) { }
                }
            } catch (Exception ignored) { }
            runOnUiThread(new Runnable() { public void run() { loadInitial(); }});
        }}).start();
    }

    private void restoreFromCloud() {
        Prefs.applyLocale(this);
        final Dialog wait = Ui.loadingDialog(this, getString(R.string.restore_loading));
        wait.setCancelable(false);
        wait.show();
        new Thread(new Runnable() { public void run() {
            int restoredChars = 0, restoredMsgs = 0, filledAvatars = 0;
            String error = null;
            try {
                Supabase.Session s = Supabase.ensureSession(HistoryActivity.this);
                if (s == null) { error = "session"; throw new Exception("no session"); }
                List<Supabase.ChatSession> sessions = Supabase.getChatSessions(s);
                String api = Prefs.getCharApi(HistoryActivity.this);
                String userName = Prefs.getUserName(HistoryActivity.this);
                java.util.List<Character> needAvatar = new java.util.ArrayList<Character>();
                for (Iterator<Supabase.ChatSession> it = sessions.iterator(); it.hasNext(); ) {
                    Supabase.ChatSession ses = it.next();
                    try {
                        List<ChatMessage> msgs;
                        try { msgs = Supabase.getChatMessages(s, ses.characterId); } catch (Exception e) { continue; }
                        if (msgs.isEmpty()) continue;
                        // only bring back real conversations: at least one message YOU sent
                        boolean hasUser = false;
                        for (Iterator<ChatMessage> mi = msgs.iterator(); mi.hasNext(); ) {
                            ChatMessage m = mi.next();
                            if (m.isUser()) { hasUser = true; break; }
                        }
                        if (!hasUser) continue;
                        // reuse the chat's EXISTING local Character.id if we already have it,
                        // so local + cloud messages stay in one conversation
                        Character ch = db.getByRemoteId(ses.characterId);
                        if (ch == null) ch = buildPlaceholder(api, ses, userName);
                        else {
                            // repair a bad name ("null"/empty/raw id) from real data or the API
                            boolean changed = false;
                            if (isBadName(ch.name, ses.characterId)) {
                                if (ses.characterName.length() > 0) { ch.name = ses.characterName; changed = true; }
                                else {
                                    try {
                                        RemoteApi.RemoteCharacterDetail d = RemoteApi.fetchDetail(RemoteApi.authToken(HistoryActivity.this), api, ses.characterId, userName);
                                        if (d != null && d.name.length() > 0) { ch.name = d.name; changed = true; }
                                    } catch (Exception ignored) { }
                                }
                            }
                            if ((ch.avatarUrl == null || ch.avatarUrl.length() == 0 || "null".equals(ch.avatarUrl)) && ses.avatarUrl.length() > 0) { ch.avatarUrl = ses.avatarUrl; changed = true; }
                            // clean up any previously-saved literal "null" avatar
                            if ("null".equals(ch.avatarUrl)) { ch.avatarUrl = ""; changed = true; }
                            if (changed) db.updateCharacter(ch);
                        }
                        if (ch.avatarUrl == null || ch.avatarUrl.length() == 0 || "null".equals(ch.avatarUrl)) {
                            if ("null".equals(ch.avatarUrl)) { ch.avatarUrl = ""; db.updateCharacter(ch); }
                            needAvatar.add(ch);
                        }
                        // merge all missing messages (deduped by role+ts+content),
                        // so the conversation shows everything, local and cloud
                        java.util.Set<String> keys = new java.util.HashSet<String>();
                        for (ChatMessage em : db.getMessages(ch.id)) keys.add(msgKey(em));
                        int added = 0;
                        for (ChatMessage m : msgs) {
                            if (m.content == null) m.content = "";
                            if (keys.contains(msgKey(m))) continue;
                            m.charId = ch.id;
                            db.insertMessage(m);
                            added++;
                        }
                        if (added > 0) restoredMsgs += added;
                        restoredChars++;
                    } catch (Exception ignored) { }
                }
                // Second pass: fill missing avatars directly from the API
                filledAvatars = fillMissingAvatars(s, api, needAvatar, userName);
            } catch (Exception e) { if (error == null) error = "fail"; }
            final String errKey = error; final int chars = restoredChars, msgs = restoredMsgs, avatars = filledAvatars;
            runOnUiThread(new Runnable() { public void run() {
                try { wait.dismiss(); } catch (Exception ignored) { }
                if ("session".equals(errKey)) {
                    Intent i = new Intent(HistoryActivity.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i); finish();
                } else if (!"fail".equals(errKey)) {
                    if (chars != 0) {
                        String res = getString(R.string.restore_result, chars, msgs);
                        if (avatars > 0) res += " " + getString(R.string.restore_avatars, avatars);
                        Toast.makeText(HistoryActivity.this, res, Toast.LENGTH_LONG).show();
                    }
                    loadInitial();
                }
            }});
        }}).start();
    }

    private String msgKey(ChatMessage m) {
        return m.role + "\u0000" + m.ts + "\u0000" + (m.content == null ? "" : m.content);
    }

    // A name that needs repair: null, empty, literal "null", or just the id.
    private boolean isBadName(String name, String id) {
        return name == null || name.length() == 0 || "null".equals(name) || name.equals(id);
    }

    // Build a placeholder Character for a remote conversation, filled from the
    // session row first, falling back to one API call.
    // Persist immediately so the reused-by-remoteId merge can find it.
    private Character buildPlaceholder(String api, Supabase.ChatSession ses, String userName) {
        Character ch = new Character();
        ch.remoteId = ses.characterId;
        ch.name = ses.characterId;            // fallback, repaired below
        ch.emoji = "\uD83D\uDCAC";
        ch.greetUser = userName == null ? "" : userName;
        if (ses.characterName.length() > 0) ch.name = ses.characterName;
        if (ses.avatarUrl.length() > 0) ch.avatarUrl = ses.avatarUrl;
        // only hit the API if we couldn't get a real name from the session row
        if (ch.name.equals(ses.characterId)) {
            try {
                RemoteApi.RemoteCharacterDetail d = RemoteApi.fetchDetail(RemoteApi.authToken(this), api, ses.characterId, userName);
                if (d != null) {
                    if (d.name.length() > 0) ch.name = d.name;
                    if (d.avatarUrl.length() > 0) ch.avatarUrl = d.avatarUrl;
                    if (d.greeting.length() > 0) ch.greeting = d.greeting;
                    if (d.title.length() > 0) ch.tagline = d.title;
                    if (!d.tags.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (int t = 0; t < d.tags.size(); t++) { if (t > 0) sb.append(", "); sb.append(d.tags.get(t)); }
                        ch.tags = sb.toString();
                    }
                    ch.numMessages = d.numMessages;
                }
            } catch (Exception ignored) { }
        }
        ch.id = db.insertCharacter(ch);
        return ch;
    }

    // Fetches each character's details from the API to fill a missing avatar (and name),
    // saving changes locally and to the chat session. Returns how many avatars were filled.
    private int fillMissingAvatars(Supabase.Session s, String api, java.util.List<Character> chars, String userName) {
        int fixed = 0;
        if (api == null || api.length() == 0 || chars == null) return 0;
        for (Iterator<Character> it = chars.iterator(); it.hasNext(); ) {
            Character ch = it.next();
            if (ch.remoteId == null || ch.remoteId.length() == 0) continue;
            try {
                RemoteApi.RemoteCharacterDetail d = RemoteApi.fetchDetail(RemoteApi.authToken(HistoryActivity.this), api, ch.remoteId, userName);
                if (d == null) continue;
                boolean changed = false;
                if (d.avatarUrl != null && d.avatarUrl.length() > 0 && !"null".equals(d.avatarUrl)) {
                    ch.avatarUrl = RemoteApi.resolveUrl(api, d.avatarUrl);
                    changed = true;
                    fixed++;
                }
                // take the API's name when it is valid and differs from the stored one
                if (d.name != null && d.name.length() > 0 && !"null".equals(d.name) && !d.name.equals(ch.name)) {
                    ch.name = d.name;
                    changed = true;
                }
                if (changed) {
                    db.updateCharacter(ch);
                    Supabase.updateChatSessionMeta(s, ch.remoteId, ch.name, ch.avatarUrl);
                }
            } catch (Exception ignored) { }
        }
        return fixed;
    }

    private void loadInitial() { hasMore = true; loadRange(0, PAGE_SIZE, false); }
    private void loadMore() { if (loading || !hasMore) return; loadRange(adapter.getCount(), PAGE_SIZE, true); }

    private void refreshCurrent() {
        int count = adapter.getCount();
        if (count == 0) { loadInitial(); return; }
        hasMore = true;
        loadRange(0, count, false);
    }

    private void loadRange(final int offset, final int limit, final boolean append) {
        // A page from scrolling waits for a running load; a refresh replaces it.
        if (loading && append) return;
        loading = true;
        final int seq = ++loadSeq;
        new Thread(new Runnable() { public void run() {
            List<Character> chars = db.getChatHistory(limit, offset);
            final List<HistItem> items = new ArrayList<HistItem>();
            for (Iterator<Character> it = chars.iterator(); it.hasNext(); ) {
                Character c = it.next();
                HistItem hi = new HistItem();
                hi.character = c;
                hi.last = db.getLastMessage(c.id);
                items.add(hi);
            }
            final boolean more = chars.size() >= limit;
            runOnUiThread(new Runnable() { public void run() {
                if (seq != loadSeq) return;
                loading = false;
                hasMore = more;
                if (append) adapter.addItems(items); else adapter.setItems(items);
                boolean empty = adapter.getCount() == 0;
                emptyWrap.setVisibility(empty ? View.VISIBLE : View.GONE);
                listView.setVisibility(empty ? View.GONE : View.VISIBLE);
            }});
        }}).start();
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private String timeAgo(long ts) {
        long diff = System.currentTimeMillis() - ts;
        if (diff < 0) diff = 0;
        long min = diff / 60000;
        if (min < 1) return "baru saja";
        if (min < 60) return min + " mnt lalu";
        long h = min / 60;
        if (h < 24) return h + " jam lalu";
        long d = h / 24;
        if (d == 1) return "kemarin";
        if (d < 7) return d + " hari lalu";
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("d MMM yyyy", new java.util.Locale("id"));
        return f.format(new java.util.Date(ts));
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    private static class HistItem { Character character; ChatMessage last; }

    private class HistAdapter extends BaseAdapter {
        private final HistoryActivity activity = HistoryActivity.this;
        private final List<HistItem> items; private final android.view.LayoutInflater inf;
        HistAdapter(List<HistItem> items) { this.items = items; this.inf = android.view.LayoutInflater.from(activity); }
        void setItems(List<HistItem> src) { items.clear(); items.addAll(src); notifyDataSetChanged(); }
        void addItems(List<HistItem> src) { items.addAll(src); notifyDataSetChanged(); }
        public int getCount() { return items.size(); }
        public Object getItem(int i) { return items.get(i); }
        public long getItemId(int i) { return items.get(i).character.id; }
        public View getView(int pos, View convertView, final android.view.ViewGroup parent) {
            HistItem hi = items.get(pos);
            if (convertView == null) convertView = inf.inflate(R.layout.item_history, parent, false);
            
            // Setup checkbox for selection mode
            final CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select_hist);
            if (cbSelect != null) {
                if (activity.selectionMode) {
                    cbSelect.setVisibility(View.VISIBLE);
                    cbSelect.setChecked(activity.selectedItems.containsKey(hi.character.id));
                } else {
                    cbSelect.setVisibility(View.GONE);
                }
            }
            
            // Highlight selected items
            if (activity.selectionMode && activity.selectedItems.containsKey(hi.character.id)) {
                convertView.setBackgroundColor(Prefs.attrColor(activity, R.attr.colorHistSelectedBg));
            } else {
                android.util.TypedValue tv = new android.util.TypedValue();
                activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
                convertView.setBackgroundResource(tv.resourceId);
            }
            
            final TextView tvName = (TextView) convertView.findViewById(R.id.tv_hist_name);
            TextView tvSnip = (TextView) convertView.findViewById(R.id.tv_hist_snippet);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_hist_time);
            final ImageView iv = (ImageView) convertView.findViewById(R.id.iv_hist_avatar);
            final TextView tvEmoji = (TextView) convertView.findViewById(R.id.tv_hist_emoji);
            tvName.setText(hi.character.name);
            if (hi.last != null) {
                String snip = hi.last.content == null ? "" : hi.last.content;
                snip = snip.replace("*", "").replace("_", "").replace("~", "");
                if (hi.last.isUser()) snip = activity.getString(R.string.you_prefix) + snip;
                if (snip.length() > 90) snip = snip.substring(0, 90) + "\u2026";
                tvSnip.setText(snip);
                tvTime.setText(activity.timeAgo(hi.last.ts));
            } else { tvSnip.setText(""); tvTime.setText(""); }
            final Character ch = hi.character;
            if (ch.avatarUrl != null && ch.avatarUrl.length() > 0 && ch.isRemote()) {
                iv.setVisibility(View.VISIBLE); tvEmoji.setVisibility(View.GONE);
                iv.setImageDrawable(null);
                final String url = RemoteApi.resolveUrl(Prefs.getCharApi(activity), ch.avatarUrl);
                iv.setTag(url);
                ImageLoader.get().load(url, iv, new ImageLoader.LoadListener() {
                    public void onComplete(boolean ok) {
                        if (!url.equals(iv.getTag())) return;
                        if (ok) return;
                        iv.setVisibility(View.GONE); tvEmoji.setVisibility(View.VISIBLE);
                        tvEmoji.setText(ch.emoji);
                    }
                });
            } else {
                iv.setVisibility(View.GONE); tvEmoji.setVisibility(View.VISIBLE);
                tvEmoji.setText(ch.emoji);
            }
            return convertView;
        }
    }
}
