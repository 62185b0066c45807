/*
 * Runs the chat screen for one character loaded from the local database by the "char_id" intent
 * extra, keeping messages in local storage and showing them through ChatAdapter. A send first
 * stores the user's message, then goes either to the remote backend through RemoteApi (remote
 * characters, which also mirror each message to Supabase) or to OpenAiCompatProvider (local
 * characters), and the reply is stored and the list reloaded. Network, database and translation
 * work run on plain background threads and hand results back with runOnUiThread. The waiting flag
 * blocks overlapping sends, currentConversationId gates the continue and suggestion actions, and
 * initLock with initDone makes a backend send wait until the startup thread has set the session
 * and profile fields.
 */
package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ChatActivity extends Activity {
	/**
	 * Display names for the engine picker, matched to ENGINE_VALUES by position; both arrays hold
	 * 23 entries, and index 0 is the fallback for any unknown value.
	 */
	private static final String[] ENGINE_LABELS = {
		"Default (SpicyChat)",
		"Zeta 26B", "Stheno 8B", "Lyra Spiced 12B", "Squelching Fantasies 8B",
		"Spiced Q3 A3B", "Lyra 12B V4", "Magnum 12B", "Codex 24B", "Shimizu 24B",
		"SpicyXL 132B",
		"Qwen3 235B", "Qwen3 235B Wildcard", "Qwen Plus Character",
		"Skyli Seed Pro", "Glam Arcturus 355B", "Glam 4.6 355B",
		"Minimax Text 01 456B", "Deepseek V3 671B", "Deepseek V3 Wildcard 671B",
		"Glam 5.1 744B", "Kimi K2 1024B", "Deepseek V4 Pro"
	};
	/**
	 * Backend identifiers sent with each request and stored per character; entry i must describe
	 * the same engine as ENGINE_LABELS[i], because the picker and the label lookup both rely only
	 * on the shared index.
	 */
	private static String[] ENGINE_VALUES = {
		"default",                    // biarkan SpicyChat memilih modelnya
		"zeta-26b", "stheno-8b", "lyraspiced-12b", "squelching_fantasies_8b",
		"spicedq3_a3b", "lyra-12b", "magnum-12b", "codex-24b", "shimizu-24b",
		"spicyxl-132b",
		"qwen3-235b-a22b", "qwen3-235b-a22b-xtc", "qwenplus-character",
		"skylarkpro", "glm-arcturus", "glm45", "minimax-text-01",
		"deepseek_v3", "deepseek_v3_xtc", "glm51", "kimi-k2", "deepseek-v4pro"
	};
	/**
	 * Scans ENGINE_VALUES for an exact match and returns the label at the same index; a value at
	 * index 7 yields ENGINE_LABELS[7], while null or an unrecognised value yields the label at
	 * index 0.
	 */
	private static String engineLabel(String value) {
		for (int i = 0; i < ENGINE_VALUES.length; i++) {
			if (ENGINE_VALUES[i].equals(value)) return ENGINE_LABELS[i];
		}
		return ENGINE_LABELS[0];
	}
	/**
	 * Same scan as engineLabel but returns the position, so the picker can highlight the current
	 * row; an unknown or null value highlights the first row.
	 */
	private static int engineIndex(String value) {
		for (int i = 0; i < ENGINE_VALUES.length; i++) {
			if (ENGINE_VALUES[i].equals(value)) return i;
		}
		return 0;
	}

	private ListView listView;
	private View typingBar;

	/**
	 * Makes the typing indicator visible and enlarges the list's bottom padding so the newest
	 * bubble is not hidden under it; at a density of 2.75 the 88 dp padding becomes 242 px.
	 * Returns early when onCreate finished before wiring the views.
	 */
	private void showTypingBar() {
		if (typingBar == null) return;
		typingBar.setVisibility(View.VISIBLE);
		if (listView != null) {
			float d = getResources().getDisplayMetrics().density;
			int b = (int) (88 * d); // beri ruang di bawah daftar untuk indikator mengetik
			listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(),
				listView.getPaddingRight(), b);
		}
	}

	/**
	 * Reverses showTypingBar, restoring the smaller 14 dp bottom padding (28 px at density 2.0).
	 */
	private void hideTypingBar() {
		if (typingBar == null) return;
		typingBar.setVisibility(View.GONE);
		if (listView != null) {
			float d = getResources().getDisplayMetrics().density;
			int b = (int) (14 * d);
			listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(),
				listView.getPaddingRight(), b);
		}
	}

	private EditText etInput;
	private ImageButton btnSend;
	private ImageButton btnSuggest;
	private ProgressBar suggestProgress;
	private View suggestWrap;
	// Mencegah request saran ganda selagi permintaan belum selesai.
	private boolean suggesting = false;
	// Kunci pengiriman pesan agar tidak bisa di-spam.
	private boolean waiting = false;
	private ChatAdapter adapter;
	private ChatDbHelper db;
	private Character character;
	/**
	 * Set on the UI thread once the startup thread has a session, and refreshed by sendViaBackend;
	 * sendViaBackend reads it after waiting on initLock.
	 */
	private Supabase.Session session;
	// Conversation ID yang sedang aktif di backend SpicyChat; null = chat baru.
	private String currentConversationId = null;
	// Engine AI yang dipilih, berupa value backend. default = biarkan SpicyChat memilih modelnya.
	private String selectedEngine = "default";
	private TextView tvEngine;

	// Nama, persona, dan gender user dari profil Supabase.
	// Dimuat sekali saat chat dibuka. Dikirim ke backend tiap pesan supaya AI tahu nama
	// dan persona user, bukan placeholder default.
	private String profileName = "User";
	/**
	 * These defaults remain in use whenever the character is local, the profile request fails, or
	 * no session exists.
	 */
	private String profilePersona = "Seseorang yang misterius";
	private String profileGender = "Male";

	// Kunci untuk menunggu inisialisasi sesi selesai sebelum pesan dikirim ke backend.
	private Object initLock = new Object();
	/**
	 * Guarded by initLock; set true on both outcomes of the startup thread, with or without a
	 * session, so a waiting sendViaBackend thread is always released once startup reaches the UI
	 * thread.
	 */
	private boolean initDone = false;

	// Referensi gambar avatar yang sedang tampil, dipakai ulang untuk popup foto full-screen.
	private String avatarUrl = "";

	// Tombol "lanjutkan" di baris pesan AI terakhir.
	private View.OnClickListener continueClick = new View.OnClickListener() {
		// One shared listener for every AI row; because requestContinue always works from the last
		// message in the adapter, which row's button was tapped does not matter.
		public void onClick(View v) { requestContinue(); }
	};

	/**
	 * Loads the character and finishes at once if it is missing, wires the header, engine picker,
	 * theme toggle, new-chat, send and suggestion controls, shows stored messages, then starts the
	 * background startup that restores the session, conversation id and profile.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");
		// Runs before super.onCreate and setContentView so the layout is inflated with whatever
		// theme this applies.
		Prefs.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// Recorded so onResume can tell whether the theme mode changed while this screen was in
		// the background.
		appliedDark = Prefs.isDark(this);

		long characterId = getIntent().getLongExtra("char_id", -1);
		db = ChatDbHelper.forCurrentUser(this);
		character = db.getCharacter(characterId);
		// A missing extra gives id -1; if no character is found the activity closes before any
		// view or field is set up.
		if (character == null) { finish(); return; }

		// Multi-bahasa: greeting karakter remote diterjemahkan ke bahasa terpilih dan
		// hasilnya disimpan di DB lokal beserta bahasanya, supaya tidak diterjemahkan ulang
		// selama bahasa yang dipilih masih sama.
		String lang = Prefs.getLang(this);
		// Translation is needed only for a remote character, a non-English language, a stored
		// translation in a different language, and a non-empty greeting. For example, lang "id"
		// with transLang null translates; lang "id" with transLang "id" reuses greetingId instead.
		boolean wantTranslateGreeting = !"en".equals(lang) && character.isRemote()
			&& !lang.equals(character.transLang)
			&& character.greeting != null && character.greeting.length() > 0;
		if (wantTranslateGreeting) {
			// The translation is saved to the database off the UI thread; the in-memory greeting
			// and the first stored message are updated afterwards on the UI thread through
			// autoUpdateGreeting.
			TranslatorUtil.translate(this, character.greeting, lang, new TranslatorUtil.Callback() {
				public void onResult(final String translated) {
					Runnable save = new Runnable() {
						public void run() {
							try {
								character.greetingId = translated;
								character.transLang = lang;
								db.updateTranslations(character.id, character.taglineId, translated, lang);
							} catch (Exception ignored) {}
							runOnUiThread(new Runnable() {
								public void run() { character.greeting = translated; autoUpdateGreeting(translated); }
							});
						}
					};
					new Thread(save).start();
				}
			});
		} else {
			// Pakai terjemahan greeting yang sudah tersimpan untuk bahasa ini jika ada.
			if (!"en".equals(lang) && lang.equals(character.transLang) && character.greetingId != null && character.greetingId.length() > 0) {
				character.greeting = character.greetingId;
			}
			// Called even without a fresh translation, so a first assistant message that differs
			// from the current greeting text is rewritten to match it.
			autoUpdateGreeting(character.greeting);
		}

		((TextView) findViewById(R.id.tv_char_name)).setText(character.name);

		// An empty or missing stored engine falls back to "default", which is index 0 in both
		// engine arrays.
		selectedEngine = character.engine != null && character.engine.length() > 0 ?
			character.engine : "default";
		tvEngine = (TextView) findViewById(R.id.tv_engine);
		updateEngineLabel();
		tvEngine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showEnginePicker(); }
		});

		TextView emoji = (TextView) findViewById(R.id.tv_char_emoji);
		final android.widget.ImageView headerAvatar = (android.widget.ImageView) findViewById(R.id.iv_char_avatar);
		// The resolved URL is also kept in the avatarUrl field, which the adapter uses for AI
		// bubble avatars and showPhotoPopup needs; local characters keep it empty, so the emoji is
		// shown instead.
		if (character.isRemote() && character.avatarUrl.length() > 0) {
			emoji.setVisibility(View.GONE);
			headerAvatar.setVisibility(View.VISIBLE);
			avatarUrl = RemoteApi.resolveUrl(Prefs.getCharApi(this), character.avatarUrl);
			final String avatarUrl = this.avatarUrl;
			ImageLoader.get().load(avatarUrl, headerAvatar, new ImageLoader.LoadListener() {
				public void onComplete(boolean ok) {
					// A failed load gets exactly one retry after 1500 ms; the retry passes no
					// listener, so a second failure is not retried again.
					if (!ok) new Handler().postDelayed(new Runnable() {
						public void run() { ImageLoader.get().load(avatarUrl, headerAvatar); }
					}, 1500);
				}
			});
		} else {
			headerAvatar.setVisibility(View.GONE);
			emoji.setVisibility(View.VISIBLE);
			emoji.setText(character.emoji);
		}
		// Ketuk avatar untuk membuka info karakter.
		findViewById(R.id.avatar_wrap).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCharacterCard();
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setImageTintList(ColorStateList.valueOf(Prefs.attrColor(this, R.attr.colorTextPrimary)));
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});

		ImageButton btnTheme = (ImageButton) findViewById(R.id.btn_theme_chat);
		if (btnTheme != null) {
			updateChatThemeIcon(btnTheme);
			btnTheme.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Flips between "light" and "dark", then repaints the current views with
					// refreshChatTheme instead of recreating the activity, keeping appliedDark in
					// step so onResume does not repaint a second time.
					boolean dark = Prefs.isDark(ChatActivity.this);
					Prefs.setThemeMode(ChatActivity.this, dark ? "light" : "dark");
					appliedDark = Prefs.isDark(ChatActivity.this);
					setTheme(appliedDark ? R.style.AppTheme_Dark : R.style.AppTheme);
					refreshChatTheme();
				}
			});
		}

		((ImageButton) findViewById(R.id.btn_new_chat)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new chat cannot start while a reply, continuation or earlier reset is in
				// progress, because each of those holds the waiting flag.
				if (!waiting) Ui.confirmDialog(ChatActivity.this,
					getString(R.string.new_chat),
					getString(R.string.new_chat_confirm),
					getString(R.string.new_chat_yes),
					new Runnable() { public void run() { startNewChat(); } }).show();
			}
		});

		listView = (ListView) findViewById(R.id.list_messages);
		// The adapter owns this list; setItems later replaces its contents in place, so the list
		// instance never changes.
		adapter = new ChatAdapter(new ArrayList<ChatMessage>());
		listView.setAdapter(adapter);

		typingBar = findViewById(R.id.typing_bar);
		((TextView) findViewById(R.id.tv_typing)).setText(
			character.name + " " + getString(R.string.typing));
		etInput = (EditText) findViewById(R.id.et_input);
		btnSend = (ImageButton) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { sendMessage(); }
		});

		suggestWrap = findViewById(R.id.suggest_wrap);
		btnSuggest = (ImageButton) findViewById(R.id.btn_suggest);
		suggestProgress = (ProgressBar) findViewById(R.id.suggest_progress);
		btnSuggest.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
		btnSuggest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { requestSuggestion(); }
		});
		// Local characters never get a conversation id, so the suggestion control is hidden for
		// them; updateSuggestButton still runs to put the button into its disabled state until an
		// id arrives.
		if (!character.isRemote()) suggestWrap.setVisibility(View.GONE);
		updateSuggestButton();

		// Shows whatever is stored locally at once, before the session or cloud history has
		// loaded.
		refreshMessages();

		// Muat sesi, conversation id, dan profil user di background, lalu pulihkan riwayat
		// atau tampilkan greeting.
		Runnable init = new Runnable() {
			public void run() {
				final Supabase.Session s = Supabase.ensureSession(ChatActivity.this);
				String cid = null;
				Supabase.Profile p = null;
				if (s != null && character.isRemote()) {
					try { cid = Supabase.findConversationId(s, character.remoteId); }
					catch (Exception ignored) {}

					try { p = Supabase.getProfile(s); }
					catch (Exception ignored) {}
				}
				final String fcid = cid;
				final Supabase.Profile fp = p;
				runOnUiThread(new Runnable() {
					public void run() {
						// Without a session, waiters are released before leaving for the login
						// screen, so a pending sendViaBackend thread wakes, finds session still
						// null, and returns.
						if (s == null) { synchronized (initLock) { initDone = true; initLock.notifyAll(); } goLogin(); return; }
						session = s;
						// An existing conversation id is kept when the lookup found none.
						if (fcid != null) currentConversationId = fcid;
						if (fp != null) {
							profileName = fp.userName;
							profilePersona = fp.persona;
							profileGender = fp.gender;
						}
						updateSuggestButton();
						adapter.notifyDataSetChanged(); // tampilkan tombol lanjutkan setelah conversation id tersedia
						// Restoring history or inserting the greeting is started only here, after
						// the session is known, so both can use it.
						restoreOrGreet(s);
						// With a session, initDone is set only after session and the profile fields
						// are assigned on the UI thread, so a sendViaBackend worker that wakes here
						// sees those values.
						synchronized (initLock) { initDone = true; initLock.notifyAll(); }
					}
				});
			}
		};
		new Thread(init).start();
	}

	private void goLogin() {
		Intent i = new Intent(this, LoginActivity.class);
		// Clearing the task means back navigation from the login screen cannot return to this
		// chat.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	private boolean appliedDark; // mode tema yang sedang dipakai tampilan

	@Override
	protected void onResume() {
		super.onResume();
		// Terapkan ulang tema kalau berubah selagi layar ini tidak aktif.
		if (Prefs.isDark(this) != appliedDark) {
			// Re-reads the mode and repaints only when it differs from what the views were last
			// painted with.
			appliedDark = Prefs.isDark(this);
			setTheme(appliedDark ? R.style.AppTheme_Dark : R.style.AppTheme);
			refreshChatTheme();
		}
	}

	@Override
	public void onBackPressed() {
		// Minta konfirmasi sebelum keluar dari chat.
		Ui.confirmDialog(this, getString(R.string.exit_chat_title), getString(R.string.exit_chat_msg),
			getString(R.string.confirm_exit), new Runnable() {
				// The activity is closed only from the confirm action; dismissing the dialog keeps
				// the chat open.
				public void run() { ChatActivity.super.onBackPressed(); }
			}).show();
	}

	private void refreshMessages() {
		// Reloads the full history from the database rather than appending, then scrolls to the
		// last row.
		adapter.setItems(db.getMessages(character.id));
		listView.setSelection(adapter.getCount() - 1);
	}

	// Setelah sesi tersedia: kalau histori lokal kosong tapi karakter adalah karakter
	// remote SpicyChat, tarik riwayatnya kembali dari cloud.
	// Kalau tetap kosong setelah itu, baru tampilkan greeting bawaan karakter.
	private void restoreOrGreet(final Supabase.Session s) {
		// Cloud history is pulled only for a remote character whose local history is empty;
		// otherwise the greeting check below runs against the existing local rows.
		Runnable work = new Runnable() {
			public void run() {
				boolean restored = false;
				if (character.isRemote() && db.messageCount(character.id) == 0) {
					try {
						List<ChatMessage> cloudMsgs = Supabase.getChatMessages(s, character.remoteId);
						for (ChatMessage m : cloudMsgs) {
							m.charId = character.id;
							db.insertMessage(m);
						}
						// Counts as restored only when the cloud returned at least one message; an
						// empty result or any failure falls through to inserting the greeting.
						restored = !cloudMsgs.isEmpty();
					} catch (Exception ignored) { }
				}
				// If the restored greeting is empty, fetch it from the character API
				// and update DB + Supabase.
				if (restored) {
					try {
						List<ChatMessage> local = db.getMessages(character.id);
						if (!local.isEmpty()) {
							ChatMessage first = local.get(0);
							// A restored first assistant message with empty text is filled from
							// the character details, and the same text is written locally, in the
							// cloud row identified by role and timestamp, and in
							// character.greeting.
							if (!first.isUser() && (first.content == null || first.content.length() == 0)) {
								String api = Prefs.getCharApi(ChatActivity.this);
								String un = profileName != null ? profileName : "User";
								RemoteApi.RemoteCharacterDetail detail = RemoteApi.fetchDetail(RemoteApi.authToken(ChatActivity.this), api,
									character.remoteId, un);
								if (detail != null && detail.greeting != null && detail.greeting.length() > 0) {
									String g = detail.greeting;
									db.updateMessageContent(first.id, g);
									try { Supabase.updateChatMessage(s, character.remoteId, first.role, first.ts, g); } catch (Exception ignored) {}
									character.greeting = g;
								}
							}
						}
					} catch (Exception ignored) {}
				}
				final boolean fRestored = restored;
				runOnUiThread(new Runnable() {
					public void run() {
						// The emptiness check is repeated on the UI thread just before inserting,
						// so the greeting is added only when no message exists. It is stored
						// locally only; syncFirstConversationToCloud pushes it later, together
						// with the first user message.
						if (fRestored) {
							refreshMessages();
						} else if (db.messageCount(character.id) == 0 && character.greeting != null
								&& character.greeting.length() > 0) {
							ChatMessage greeting = new ChatMessage();
							greeting.charId = character.id;
							greeting.role = "assistant";
							greeting.content = character.greeting;
							db.insertMessage(greeting);
							refreshMessages();
						}
						updateSuggestButton();
						adapter.notifyDataSetChanged();
					}
				});
			}
		};
		new Thread(work).start();
	}

	/**
	 * Fire-and-forget mirror of one message for remote characters; it fetches a session on its own
	 * thread and drops any failure, so the local copy stays regardless.
	 */
	private void syncInsertToCloud(final ChatMessage m) {
		if (!character.isRemote()) return;
		Runnable work = new Runnable() {
			public void run() {
				try {
					Supabase.Session s = Supabase.ensureSession(ChatActivity.this);
					if (s != null) Supabase.insertChatMessage(s, character.remoteId,
						m.role, m.content, m.ts);
				} catch (Exception ignored) { }
			}
		};
		new Thread(work).start();
	}

	/**
	 * Dipanggil untuk pesan pertama user di percakapan ini. Kalau cloud masih kosong,
	 * push greeting lokal dulu sebelum push pesan user, supaya urutannya di cloud benar.
	 */
	private void syncFirstConversationToCloud(final ChatMessage firstUserMsg) {
		if (!character.isRemote()) return;
		Runnable work = new Runnable() {
			public void run() {
				try {
					Supabase.Session s = Supabase.ensureSession(ChatActivity.this);
					if (s == null) return;
					List<ChatMessage> cloudMsgs = Supabase.getChatMessages(s, character.remoteId);
					// The user message is already in the local database when this runs, so
					// local.get(0) is the greeting only if one exists; if the user message itself
					// is first, isUser() skips the greeting push and only the user message is
					// sent.
					if (cloudMsgs.isEmpty()) {
						List<ChatMessage> local = db.getMessages(character.id);
						if (!local.isEmpty() && !local.get(0).isUser()) {
							ChatMessage greeting = local.get(0);
							Supabase.insertChatMessage(s, character.remoteId,
								greeting.role, greeting.content, greeting.ts);
						}
					}
					Supabase.insertChatMessage(s, character.remoteId,
						firstUserMsg.role, firstUserMsg.content, firstUserMsg.ts);
				} catch (Exception ignored) { }
			}
		};
		new Thread(work).start();
	}

	/** Pesan terakhir di daftar adapter (greeting atau balasan AI), atau null kalau kosong. */
	private ChatMessage lastMessage() {
		// Reads from the adapter's current list, not the database, so it reflects what is on
		// screen.
		int n = adapter.getCount();
		return n == 0 ? null : (ChatMessage) adapter.getItem(n - 1);
	}

	/** Tombol "lanjutkan" hanya aktif setelah balasan asli dari SpicyChat (conversation id). */
	private boolean continueEnabled() {
		// Checked by the adapter for the last AI row; it turns false while waiting, which is why
		// the button disappears whenever a request is in progress.
		return !waiting && currentConversationId != null
			&& character != null && character.isRemote();
	}

	/** Minta SpicyChat meneruskan cerita dari pesan AI terakhir. */
	private void requestContinue() {
		// Repeats the continueEnabled checks and additionally requires the last message to be an
		// assistant reply, since a continuation extends the bot's last turn.
		if (waiting || currentConversationId == null || !character.isRemote()) return;
		ChatMessage last = lastMessage();
		if (last == null || !"assistant".equals(last.role)) return;

		setSending(true);
		showTypingBar();
		// Rebinding now that waiting is true hides the continue button on the last row.
		adapter.notifyDataSetChanged(); // sembunyikan tombol lanjutkan saat menunggu

		// Values are copied on the UI thread so the worker uses the conversation, engine and user
		// name as they were when the tap happened.
		final String api = Prefs.getCharApi(this);
		final String remoteId = character.remoteId;
		final String cid = currentConversationId;
		final String engine = selectedEngine;
		final String un = profileName;
		Runnable work = new Runnable() {
			public void run() {
				try {
					RemoteApi.ChatResult res = RemoteApi.continueChat(
						RemoteApi.authToken(ChatActivity.this), api, remoteId, cid,
						engine, un, Prefs.getLang(ChatActivity.this));
					// The backend may return a new conversation id; it replaces the stored one for
					// later continue, suggestion and send calls.
					if (res.conversationId != null) currentConversationId = res.conversationId;
					final String botReply = res.botReply;
					TranslatorUtil.translateAuto(ChatActivity.this, botReply, new TranslatorUtil.Callback() {
						public void onResult(String translated) {
							// The continuation is stored as a new assistant message after
							// translation, then mirrored to the cloud, and the list is reloaded so
							// the continue button moves to this new last row.
							ChatMessage reply = new ChatMessage();
							reply.charId = character.id;
							reply.role = "assistant";
							reply.content = translated;
							db.insertMessage(reply);
							syncInsertToCloud(reply);
							setSending(false);
							hideTypingBar();
							refreshMessages(); // hapus indikator, tampilkan balasan + tombol lanjutkan
						}
					});
				} catch (final Exception e) {
					// On failure the sending lock and typing bar are cleared and the list is
					// reloaded so the continue button reappears on the previous last row.
					runOnUiThread(new Runnable() {
						public void run() {
							setSending(false);
							hideTypingBar();
							refreshMessages();
							Toast.makeText(ChatActivity.this, getString(R.string.failed_format,
								Ui.sanitizeError(ChatActivity.this, e.getMessage())),
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		new Thread(work).start();
	}

	/**
	 * Shared lock for sending, continuing and starting a new chat; besides setting the flag it
	 * disables the send button and dims it to 35% opacity.
	 */
	private void setSending(boolean value) {
		waiting = value;
		if (btnSend != null) {
			btnSend.setEnabled(!value);
			btnSend.setAlpha(value ? 0.35f : 1f);
		}
	}

	// Tombol saran aktif hanya saat percakapan sudah punya conversation id.
	private void updateSuggestButton() {
		if (btnSuggest == null) return;
		// Enabled only with a remote character, a known conversation id and no request in flight.
		// While suggesting, the button becomes INVISIBLE rather than GONE, so it keeps its space
		// while the progress spinner takes its place.
		boolean enabled = !suggesting && currentConversationId != null
			&& character != null && character.isRemote();
		btnSuggest.setEnabled(enabled);
		btnSuggest.setAlpha(enabled ? 1f : 0.35f);
		if (suggestProgress != null) suggestProgress.setVisibility(suggesting ? View.VISIBLE : View.GONE);
		btnSuggest.setVisibility(suggesting ? View.INVISIBLE : View.VISIBLE);
	}

	// Ambil saran balasan dari SpicyChat dan taruh ke kolom input.
	private void requestSuggestion() {
		// Only one suggestion request runs at a time; the suggesting flag set here is cleared only
		// after the translation callback or on failure.
		if (suggesting || currentConversationId == null || !character.isRemote()) return;
		suggesting = true;
		updateSuggestButton();
		final String api = Prefs.getCharApi(this);
		final String remoteId = character.remoteId;
		final String cid = currentConversationId;
		final String engine = selectedEngine;
		Runnable work = new Runnable() {
			public void run() {
				try {
					final String suggestion = RemoteApi.getRecommendation(RemoteApi.authToken(ChatActivity.this), api, remoteId, cid, engine,
						Prefs.getLang(ChatActivity.this));
					runOnUiThread(new Runnable() {
						public void run() {
							// The suggestion is translated before it fills the input, with the
							// cursor moved to the end and focus placed on the field so the user
							// can edit and send it.
							TranslatorUtil.translateAuto(ChatActivity.this, suggestion, new TranslatorUtil.Callback() {
								public void onResult(String translated) {
									suggesting = false;
									updateSuggestButton();
									etInput.setText(translated);
									etInput.setSelection(etInput.getText().length());
									etInput.requestFocus();
								}
							});
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							suggesting = false;
							updateSuggestButton();
							Toast.makeText(ChatActivity.this, getString(R.string.failed_format,
								Ui.sanitizeError(ChatActivity.this, e.getMessage())),
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		new Thread(work).start();
	}

	private void updateEngineLabel() {
		tvEngine.setText(engineLabel(selectedEngine) + " \u25be");
	}

	private void showEnginePicker() {
		LayoutInflater inf = LayoutInflater.from(this);
		View view = inf.inflate(R.layout.dialog_list, null);
		((TextView) view.findViewById(R.id.dlg_title)).setText(getString(R.string.ai_engine));
		LinearLayout list = (LinearLayout) view.findViewById(R.id.dlg_list);

		// Bikin dialog dulu (tanpa tampil) supaya bisa ditutup dari dalam listener.
		final Dialog dialog = Ui.roundedDialog(this, view);

		// The current engine's row is coloured, bolded and shown with a check mark; an
		// unrecognised stored value marks row 0.
		int selected = engineIndex(selectedEngine);
		for (int i = 0; i < ENGINE_LABELS.length; i++) {
			final int idx = i;
			View row = inf.inflate(R.layout.item_dialog_option, list, false);
			TextView label = (TextView) row.findViewById(R.id.opt_label);
			label.setText(ENGINE_LABELS[i]);
			if (i == selected) {
				label.setTextColor(0xFF0EA5E9);
				label.setTypeface(label.getTypeface(), Typeface.BOLD);
				row.findViewById(R.id.opt_check).setVisibility(View.VISIBLE);
			}
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The choice is saved for this character in the database and applies to the
					// next request, since each worker reads selectedEngine when it starts.
					selectedEngine = ENGINE_VALUES[idx];
					// Simpan engine per karakter di DB lokal.
					character.engine = selectedEngine;
					db.updateEngine(character.id, selectedEngine);
					updateEngineLabel();
					dialog.dismiss();
				}
			});
			list.addView(row);
		}
		dialog.show();
	}

	/**
	 * Resets the conversation under the sending lock and a loading dialog: cloud session and
	 * messages are deleted on a best-effort basis, then local messages are deleted and the
	 * conversation id is cleared, and finally a fresh greeting is stored locally and in the cloud.
	 */
	private void startNewChat() {
		if (waiting) return;
		setSending(true);
		hideTypingBar();
		final Dialog dlgLoad = Ui.loadingDialog(this, getString(R.string.loading_more));
		dlgLoad.show();
		Runnable work = new Runnable() {
			public void run() {
				try {
					final Supabase.Session s = Supabase.ensureSession(ChatActivity.this);
					// Throwing here routes a missing session to the catch block, which dismisses
					// the loading dialog and releases the lock.
					if (s == null) throw new Exception("Sesi berakhir.");

					// Hapus riwayat di Supabase, best-effort.
					try { Supabase.deleteChatSession(s, character.remoteId); } catch (Exception ignored) { }
					try { Supabase.deleteChatMessages(s, character.remoteId); } catch (Exception ignored) { }

					// Hapus pesan-lokal di SQLite dan reset conversation-id lama.
					db.deleteMessages(character.id);
					// Clearing the id means the next send starts a new backend conversation, and
					// that send records a new chat session.
					currentConversationId = null;

					// Ambil greeting dari API kalau belum ada.
					String greeting = character.greeting;
					// The details request runs only when no greeting is known; a failure leaves
					// the greeting empty, so no greeting message is inserted below.
					if (greeting == null || greeting.length() == 0) {
						try {
							String api = Prefs.getCharApi(ChatActivity.this);
							String un = profileName != null ? profileName : "User";
							RemoteApi.RemoteCharacterDetail detail = RemoteApi.fetchDetail(RemoteApi.authToken(ChatActivity.this), api, character.remoteId, un);
							if (detail != null && detail.greeting != null && detail.greeting.length() > 0) {
								greeting = detail.greeting;
								character.greeting = greeting;
							}
						} catch (Exception ignored) {}
					}

					// Terjemahkan greeting ke bahasa pilihan pengguna.
					if (greeting != null && greeting.length() > 0) {
						String lang = Prefs.getLang(ChatActivity.this);
						if (!"en".equals(lang)) {
							try {
								// The callback-based translation is turned into a blocking wait of
								// at most 10 seconds; on timeout, or with an empty result, tr[0]
								// still holds the untranslated greeting, which is then used as is.
								final CountDownLatch latch = new CountDownLatch(1);
								final String[] tr = new String[]{greeting};
								TranslatorUtil.translate(ChatActivity.this, greeting, lang, new TranslatorUtil.Callback() {
									public void onResult(String result) {
										if (result != null && result.length() > 0) tr[0] = result;
										latch.countDown();
									}
								});
								latch.await(10, TimeUnit.SECONDS);
								greeting = tr[0];
							} catch (Exception ignored) {}
						}
					}

					// Masukkan greeting sebagai pesan pertama di DB lokal dan cloud.
					if (greeting != null && greeting.length() > 0) {
						ChatMessage greetMsg = new ChatMessage();
						greetMsg.charId = character.id;
						greetMsg.role = "assistant";
						greetMsg.content = greeting;
						db.insertMessage(greetMsg);
						// Pushing the greeting here means the cloud is no longer empty when the
						// first user message is synced, so syncFirstConversationToCloud will not
						// push it again.
						try { Supabase.insertChatMessage(s, character.remoteId, greetMsg.role, greetMsg.content, greetMsg.ts); } catch (Exception ignored) {}
					}

					runOnUiThread(new Runnable() {
						public void run() {
							try { dlgLoad.dismiss(); } catch (Exception ignored) {}
							setSending(false);
							// The list reload and suggestion-button refresh reflect the cleared
							// conversation id, so continue and suggestion stay disabled until the
							// next reply.
							refreshMessages();
							updateSuggestButton();
							Toast.makeText(ChatActivity.this, getString(R.string.new_chat_started),
								Toast.LENGTH_SHORT).show();
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							try { dlgLoad.dismiss(); } catch (Exception ignored) {}
							setSending(false);
							Toast.makeText(ChatActivity.this, getString(R.string.failed_format,
								Ui.sanitizeError(ChatActivity.this, e.getMessage())),
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		new Thread(work).start();
	}

	/**
	 * Stores the trimmed text as a user message before any network call, so it stays saved even if
	 * the reply fails; empty input or a send already in progress does nothing.
	 */
	private void sendMessage() {
		if (waiting) return;
		String text = etInput.getText().toString().trim();
		if (text.length() == 0) return;

		ChatMessage userMsg = new ChatMessage();
		userMsg.charId = character.id;
		userMsg.role = "user";
		userMsg.content = text;

		// This must be checked before the insert below; afterwards the new message would always
		// count as an existing user message.
		boolean firstUserMessage = !db.hasUserMessage(character.id);
		db.insertMessage(userMsg);
		if (firstUserMessage) syncFirstConversationToCloud(userMsg);
		else syncInsertToCloud(userMsg);
		etInput.setText("");

		// Tutup keyboard agar pengguna bisa langsung melihat indikator `Sedang ngetik...`.
		try {
			InputMethodManager imm =
				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
		} catch (Exception ignored) {}
		etInput.clearFocus();
		refreshMessages();
		// The lock and typing bar are set only after the list reload, so the new user bubble is
		// visible while the reply is pending.
		setSending(true);
		showTypingBar(); // indikator `karakter sedang ngetik` tampil di atas input

		if (character.isRemote()) {
			sendViaBackend(text);
		} else {
			sendViaOpenAi();
		}
	}

	/** Kirim lewat backend SpicyChat: balasan langsung berasal dari AI karakter itu. */
	private void sendViaBackend(final String text) {
		// Blocks this worker, not the UI thread, until startup has finished; an interrupt abandons
		// the send.
		Runnable work = new Runnable() {
			public void run() {
				synchronized (initLock) {
					while (!initDone) {
						try { initLock.wait(); } catch (InterruptedException e) { return; }
					}
				}
				// Startup ended without a session, and the login screen was already opened then,
				// so there is nothing to send.
				if (session == null) return;
				// Cek ulang sesi, bisa saja sudah kedaluwarsa.
				final Supabase.Session s = Supabase.ensureSession(ChatActivity.this);
				if (s == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							setSending(false);
							hideTypingBar();
							Toast.makeText(ChatActivity.this, "Sesi berakhir, silakan login ulang.", Toast.LENGTH_LONG).show();
							goLogin();
						}
					});
					return;
				}
				session = s;
				final String api = Prefs.getCharApi(ChatActivity.this);
				final String remoteId = character.remoteId;
				// The id captured before the call decides whether this reply began a new
				// conversation; only then is a chat session row recorded in Supabase.
				final String existingConvId = currentConversationId;
				final String un = profileName;
				final String up = profilePersona;
				final String ug = profileGender;
				try {
					final RemoteApi.ChatResult res = RemoteApi.sendMessage(RemoteApi.authToken(ChatActivity.this), api, remoteId, existingConvId,
						text, un, up, selectedEngine, ug, Prefs.getLang(ChatActivity.this));
					final boolean wasNewConversation = existingConvId == null;
					if (res.conversationId != null) {
						currentConversationId = res.conversationId;
						if (wasNewConversation) {
							try { Supabase.insertChatSession(session, remoteId, res.conversationId, character.name, character.avatarUrl); } catch (Exception ignored) {}
						}
					}
					runOnUiThread(new Runnable() {
						public void run() {
							setSending(false);
							// An empty backend reply is replaced by a localised placeholder, so an
							// assistant message is still stored and the turn is completed.
							String raw = res.botReply.length() > 0 ? res.botReply
								: getString(R.string.empty_reply);
							// Terjemahkan balasan AI ke bahasa pilihan pengguna
							TranslatorUtil.translateAuto(ChatActivity.this, raw, new TranslatorUtil.Callback() {
								public void onResult(String translated) {
									hideTypingBar();
									ChatMessage reply = new ChatMessage();
									reply.charId = character.id;
									reply.role = "assistant";
									reply.content = translated;
									db.insertMessage(reply);
									syncInsertToCloud(reply);
									refreshMessages();
									updateSuggestButton();
								}
							});
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							setSending(false);
							hideTypingBar();
							// An error message containing "unauthorized" clears the stored session
							// and returns to login; any other error is only shown as a toast.
							if (e.getMessage() != null && e.getMessage().contains("unauthorized")) {
								Supabase.clearSession(ChatActivity.this);
								goLogin();
							} else {
								Toast.makeText(ChatActivity.this,
									getString(R.string.failed_format,
										Ui.sanitizeError(ChatActivity.this, e.getMessage())),
									Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		};
		new Thread(work).start();
	}

	/** Kirim lewat API OpenAI-compatible memakai kepribadian karakter lokal. */
	private void sendViaOpenAi() {
		// The history read here already contains the user message just inserted by sendMessage, so
		// it goes to the provider together with the character's personality text.
		List<ChatMessage> history = db.getMessages(character.id);
		new OpenAiCompatProvider(Prefs.getEndpoint(this), Prefs.getApiKey(this), Prefs.getModel(this))
			.chat(character.personality, history, new OpenAiCompatProvider.Callback() {
				public void onSuccess(final String reply) {
					runOnUiThread(new Runnable() {
						public void run() {
							setSending(false);
							hideTypingBar();
							ChatMessage r = new ChatMessage();
							r.charId = character.id;
							r.role = "assistant";
							r.content = reply;
							db.insertMessage(r);
							refreshMessages();
						}
					});
				}
				public void onError(final String error) {
					runOnUiThread(new Runnable() {
						public void run() {
							setSending(false);
							hideTypingBar();
							// The provider's "continue_empty" error code is shown as its own
							// localised text; any other error text is sanitised before display.
							String msg = "continue_empty".equals(error)
								? getString(R.string.continue_empty)
								: Ui.sanitizeError(ChatActivity.this, error);
							Toast.makeText(ChatActivity.this,
								getString(R.string.failed_format, msg),
								Toast.LENGTH_LONG).show();
						}
					});
				}
			});
	}
	/** Perbarui pesan greeting pertama di DB lokal (dan Supabase untuk karakter remote)
	 *  kalau isinya berbeda dengan greeting baru, lalu segarkan bubble-nya di ListView. */
	private void autoUpdateGreeting(final String newGreeting) {
		// Acts only when the first stored message is an assistant message whose text differs from
		// the new greeting; empty input, an empty history, or a user message first leaves
		// everything unchanged.
		if (newGreeting == null || newGreeting.length() == 0) return;
		Runnable work = new Runnable() {
			public void run() {
				try {
					List<ChatMessage> local = db.getMessages(character.id);
					if (local.isEmpty()) return;
					final ChatMessage first = local.get(0);
					if (first.isUser()) return;
					if (newGreeting.equals(first.content)) return; // tidak berubah
					// Update greeting lama di DB lokal + Supabase
					db.updateMessageContent(first.id, newGreeting);
					if (character.isRemote()) {
						try {
							Supabase.Session s = Supabase.ensureSession(ChatActivity.this);
							// The cloud copy is found by role and timestamp, the same pair used
							// when the greeting was inserted.
							if (s != null) Supabase.updateChatMessage(s, character.remoteId,
								first.role, first.ts, newGreeting);
						} catch (Exception ignored) { }
					}
					runOnUiThread(new Runnable() {
						public void run() {
							// Update konten pesan lama di adapter
							for (ChatMessage msg : adapter.items) {
								if (msg.id == first.id) {
									msg.content = newGreeting;
									break;
								}
							}
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception ignored) { }
			}
		};
		new Thread(work).start();
	}
	private void showCopyDialog(final ChatMessage msg) {
		// Salin teks yang sudah diformat, bukan teks mentah beserta tanda formatnya.
		final String text = RichText.format(msg.content == null ? "" : msg.content).toString();
		// Text that is empty after formatting, including null content, opens no dialog.
		if (text.length() == 0) return;

		LayoutInflater inf = LayoutInflater.from(this);
		View view = inf.inflate(R.layout.dialog_list, null);
		view.findViewById(R.id.dlg_title).setVisibility(View.GONE);
		LinearLayout list = (LinearLayout) view.findViewById(R.id.dlg_list);

		final Dialog dialog = Ui.roundedDialog(this, view);

		View row = inf.inflate(R.layout.item_dialog_option, list, false);
		((TextView) row.findViewById(R.id.opt_label)).setText(getString(R.string.copy_text));
		ImageView icon = (ImageView) row.findViewById(R.id.opt_icon);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.ic_copy);
		icon.setColorFilter(Prefs.attrColor(this, R.attr.colorTextSecondary));
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// The clip carries the formatted text, with "pesan" as its label.
				cm.setPrimaryClip(ClipData.newPlainText("pesan", text));
				Toast.makeText(ChatActivity.this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		list.addView(row);
		dialog.show();
	}

	/** Perbarui ikon tombol tema berdasarkan mode aktif. */
	private void updateChatThemeIcon(ImageButton btn) {
		if (btn != null) btn.setImageResource(Prefs.isDark(this) ? R.drawable.ic_sun : R.drawable.ic_moon);
	}

	/**
	 * Segarkan tampilan chat agar mengikuti tema yang baru diterapkan (handle onResume).
	 * Mengecat ulang status/navigation bar, elemen header dan input, lalu memperbarui adapter.
	 */
	private void refreshChatTheme() {
		// Reapplies the current theme and then repaints views that were inflated with the old one:
		// window bars, header, input pill and bar, dividers, and the typing bubble.
		Prefs.applyTheme(this);
		appliedDark = Prefs.isDark(this);
		try {
			int bg = Prefs.attrColor(this, R.attr.colorBackground);
			// Inside a try, so a failure to colour the status or navigation bar does not stop the
			// rest of the repaint.
			getWindow().setStatusBarColor(bg);
			getWindow().setNavigationBarColor(bg);
		} catch (Exception ignored) {}

		android.view.View root = findViewById(R.id.root_chat);
		if (root != null) root.setBackgroundColor(Prefs.attrColor(this, R.attr.colorBackground));

		android.view.View header = findViewById(R.id.header_chat);
		if (header != null) header.setBackgroundColor(Prefs.attrColor(this, R.attr.colorChatHeaderBg));

		TextView tvName = (TextView) findViewById(R.id.tv_char_name);
		if (tvName != null) tvName.setTextColor(Prefs.attrColor(this, R.attr.colorChatHeaderTitle));

		TextView engine = (TextView) findViewById(R.id.tv_engine);
		if (engine != null) {
			engine.setBackgroundTintList(ColorStateList.valueOf(Prefs.attrColor(this, R.attr.colorEnginePillBg)));
			engine.setTextColor(Prefs.attrColor(this, R.attr.colorChatHeaderSubtitle));
		}

		int iconColor = Prefs.attrColor(this, R.attr.colorHeaderButtonIcon);

		ImageButton btnTheme = (ImageButton) findViewById(R.id.btn_theme_chat);
		if (btnTheme != null) {
			updateChatThemeIcon(btnTheme);
			btnTheme.setBackground(getResources().getDrawable(R.drawable.btn_circle_solid, getTheme()));
		}
		ImageButton btnNew = (ImageButton) findViewById(R.id.btn_new_chat);
		if (btnNew != null) {
			btnNew.setBackground(getResources().getDrawable(R.drawable.btn_circle_solid, getTheme()));
			btnNew.setImageTintList(ColorStateList.valueOf(iconColor));
		}

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		if (btnBack != null) btnBack.setImageTintList(ColorStateList.valueOf(Prefs.attrColor(this, R.attr.colorTextPrimary)));

		EditText input = (EditText) findViewById(R.id.et_input);
		if (input != null) {
			input.setTextColor(Prefs.attrColor(this, R.attr.colorChatInputText));
			input.setHintTextColor(Prefs.attrColor(this, R.attr.colorChatInputHint));
			try {
				Drawable pill = getResources().getDrawable(R.drawable.chat_input_bg, getTheme());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) input.setBackground(pill);
				else input.setBackgroundDrawable(pill);
			} catch (Exception ignored) {}
			// The input's direct parent is treated as the input bar and gets the bar background
			// colour.
			android.view.View barChild = (android.view.View) input.getParent();
			if (barChild != null) barChild.setBackgroundColor(Prefs.attrColor(this, R.attr.colorChatInputBarBg));
		}

		int divider = Prefs.attrColor(this, R.attr.colorChatDivider);
		android.view.View dh = findViewById(R.id.divider_header);
		if (dh != null) dh.setBackgroundColor(divider);
		android.view.View dv = findViewById(R.id.divider_input);
		if (dv != null) dv.setBackgroundColor(divider);

		TextView tvTyping = (TextView) findViewById(R.id.tv_typing);
		if (tvTyping != null) tvTyping.setTextColor(Prefs.attrColor(this, R.attr.colorTypingText));
		android.view.View tb = findViewById(R.id.typing_bubble);
		if (tb != null) {
			try {
				Drawable aib = getResources().getDrawable(R.drawable.bubble_ai, getTheme());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) tb.setBackground(aib);
				else tb.setBackgroundDrawable(aib);
			} catch (Exception ignored) {}
		}

		// Rebinding every row reapplies the bubble drawables and text colours, since getView sets
		// them on each bind.
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	/** Buka panel info karakter (popup modal) untuk semua karakter termasuk lokal (card, bio, tags). */
	private void showCharacterCard() {
		// Build RemoteCharacter from local character data.
		final RemoteApi.RemoteCharacter card = new RemoteApi.RemoteCharacter();
		// Builds the card from local fields so local characters can be shown too; a null remote id
		// becomes an empty string.
		card.characterId = character.remoteId != null ? character.remoteId : "";
		card.name = character.name;
		card.title = character.tagline;
		card.avatarUrl = character.avatarUrl;
		card.tags = new ArrayList<String>();
		if (character.tags != null && character.tags.length() > 0) {
			// Tags are comma-separated, trimmed, and empty pieces dropped, so "a, ,b" becomes
			// ["a", "b"].
			String[] tarr = character.tags.split(",");
			for (int i = 0; i < tarr.length; i++) {
				String tag = tarr[i].trim();
				if (tag.length() > 0) card.tags.add(tag);
			}
		}
		card.numMessages = character.numMessages;

		// Tagline terjemahan: pakai yang tersimpan, atau terjemahkan dulu sebelum kartu tampil.
		String cardLang = "en";
		try { cardLang = Prefs.getLang(this); } catch (Exception ignored) {}

		final String curLang = cardLang;

		// Pakai taglineId yang tersimpan, fallback ke cache judul lokal.
		String curTaglineId = character.taglineId;
		// Without a stored translated tagline, the title cache is consulted, but only when the
		// language is not English.
		if (curTaglineId == null || curTaglineId.length() == 0) {
			if (!"en".equals(curLang)) {
				try { curTaglineId = TitleCache.get(this, character.remoteId); } catch (Exception ignored) {}
			}
		}
		if (curTaglineId != null && curTaglineId.length() > 0) character.taglineId = curTaglineId;

		// A translation request is made only when the language is not English, no translated
		// tagline was found, and an original tagline exists; otherwise the card opens at once.
		boolean needTaglineTranslate = !"en".equals(curLang)
			&& (character.taglineId == null || character.taglineId.length() == 0)
			&& character.tagline != null && character.tagline.length() > 0;

		if (!needTaglineTranslate) {
			showCharacterCardNow(card);
			return;
		}
		Dialog dlgLoad = null;
		try {
			dlgLoad = Ui.loadingDialog(ChatActivity.this, getString(R.string.loading_more));
			dlgLoad.show();
		} catch (Exception ignored) {}
		final Dialog loading = dlgLoad;

		// The card opens after the callback whether or not translation succeeded; only a non-empty
		// result is kept and saved.
		TranslatorUtil.translate(this, character.tagline, curLang, new TranslatorUtil.Callback() {
			public void onResult(final String tlTag) {
				try { if (loading != null) loading.dismiss(); } catch (Exception ignored) {}
				if (tlTag != null && tlTag.length() > 0) {
					character.taglineId = tlTag;
					character.transLang = curLang;
					Runnable save = new Runnable() { public void run() {
						// Saves the new tagline together with the existing greeting translation,
						// so that value is kept unchanged.
						try { db.updateTranslations(character.id, tlTag, character.greetingId, curLang); } catch (Exception ignored) {}
					}};
					new Thread(save).start();
				}
				showCharacterCardNow(card);
			}
		});
	}

	private void showCharacterCardNow(RemoteApi.RemoteCharacter card) {
		CharacterCardHelper.show(this, character, card, true,
			new CharacterCardHelper.CardActions() {
				// Left empty because the user is already in this character's chat.
				public void onStartChat(RemoteApi.RemoteCharacter c) { /* sudah di chat */ }
				public void onShare(Character ch, RemoteApi.RemoteCharacter rc) {
					CharacterCardHelper.shareCharacter(ChatActivity.this, ch, rc);
				}
			});
	}

	/** Buka foto avatar ukuran penuh di popup yang bisa di-zoom/pan. */
	private void showPhotoPopup() {
		// With no avatar URL, as for local characters, there is nothing to show.
		if (avatarUrl.length() == 0) return;
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		float dp = getResources().getDisplayMetrics().density;
		final int pad = (int) (20 * dp);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable cardBg = new GradientDrawable();
		cardBg.setColor(Prefs.attrColor(this, R.attr.colorCard));
		cardBg.setCornerRadius(24 * dp);
		root.setBackground(cardBg);
		int cardPad = (int) (16 * dp);
		root.setPadding(cardPad, cardPad, cardPad, cardPad);

		// Header dialog: judul sebelah kiri (nama char), X di pojokan kanan atas.
		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);

		TextView title = new TextView(this);
		TextView tvHeaderName = (TextView) findViewById(R.id.tv_char_name);
		if (tvHeaderName != null) title.setText(tvHeaderName.getText());
		title.setTextSize(18);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		title.setTextColor(Prefs.attrColor(this, R.attr.colorTextPrimary));
		title.setLayoutParams(new LinearLayout.LayoutParams(0,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		header.addView(title);

		ImageView close = new ImageView(this);
		close.setImageResource(R.drawable.ic_close);
		close.setColorFilter(Prefs.attrColor(this, R.attr.colorTextSecondary));
		int closeSize = (int) (32 * dp);
		close.setLayoutParams(new LinearLayout.LayoutParams(closeSize, closeSize));
		close.setPadding((int) (6 * dp), (int) (6 * dp), (int) (6 * dp), (int) (6 * dp));
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { dlg.dismiss(); }
		});
		header.addView(close);
		root.addView(header);

		// Area gambar dengan ProgressBar overlay, supaya user tahu sedang loading.
		FrameLayout imgWrap = new FrameLayout(this);
		LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, (int) (320 * dp));
		wrapLp.topMargin = (int) (12 * dp);
		imgWrap.setLayoutParams(wrapLp);

		final ZoomableImageView zv = new ZoomableImageView(this);
		zv.setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		GradientDrawable imgBg = new GradientDrawable();
		imgBg.setColor(Prefs.attrColor(this, R.attr.colorInputBg));
		imgBg.setCornerRadius(16 * dp);
		imgWrap.setBackground(imgBg);
		imgWrap.setClipToOutline(true);

		final ProgressBar spinner = new ProgressBar(this);
		spinner.setLayoutParams(new FrameLayout.LayoutParams(
			(int) (48 * dp), (int) (48 * dp), Gravity.CENTER));
		imgWrap.addView(zv);
		imgWrap.addView(spinner);
		root.addView(imgWrap);

		// Teks hint cubit/geser untuk zoom.
		TextView hint = new TextView(this);
		hint.setText(getString(R.string.photo_zoom_hint));
		hint.setTextSize(12);
		hint.setGravity(Gravity.CENTER);
		hint.setTextColor(Prefs.attrColor(this, R.attr.colorTextSecondary));
		LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hintLp.topMargin = (int) (8 * dp);
		hint.setLayoutParams(hintLp);
		root.addView(hint);

		dlg.setContentView(root);

		if (dlg.getWindow() != null) {
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The dialog takes 90% of the screen width; on a 1080 px wide display that is 972 px,
			// with the height wrapping the content.
			int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
			dlg.getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
		}

		// The spinner hides once loading ends; a failed load shows a toast and closes the dialog
		// instead of leaving an empty frame.
		ImageLoader.get().load(avatarUrl, zv, new ImageLoader.LoadListener() {
			public void onComplete(boolean ok) {
				spinner.setVisibility(View.GONE);
				if (!ok) {
					Toast.makeText(ChatActivity.this, getString(R.string.photo_load_failed),
						Toast.LENGTH_SHORT).show();
					dlg.dismiss();
				}
			}
		});

		dlg.show();
	}

	/**
	 * Binds messages to two row layouts, user and AI; reporting two view types makes the list
	 * recycle a row only into a position of the same type.
	 */
	private class ChatAdapter extends BaseAdapter {
		private static final int TYPE_USER = 0;
		private static final int TYPE_AI = 1;

		private final List<ChatMessage> items;
		private final LayoutInflater inflater;

		ChatAdapter(List<ChatMessage> items) {
			this.items = items;
			this.inflater = LayoutInflater.from(ChatActivity.this);
		}

		/**
		 * Replaces the contents of the same list, which autoUpdateGreeting iterates directly
		 * through adapter.items.
		 */
		void setItems(List<ChatMessage> newItems) {
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}

		@Override public int getCount() { return items.size(); }
		@Override public Object getItem(int position) { return items.get(position); }
		@Override public long getItemId(int position) { return items.get(position).id; }

		@Override public int getViewTypeCount() { return 2; }

		@Override
		public int getItemViewType(int position) {
			return items.get(position).isUser() ? TYPE_USER : TYPE_AI;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatMessage msg = items.get(position);
			int type = getItemViewType(position);

			View row = convertView;
			// The continue listener is attached only when an AI row is first inflated; recycled
			// rows keep it.
			if (row == null) {
				int layout = type == TYPE_USER ? R.layout.item_msg_user : R.layout.item_msg_ai;
				row = inflater.inflate(layout, parent, false);
				if (type == TYPE_AI) {
					row.findViewById(R.id.btn_continue_row)
						.setOnClickListener(continueClick);
				}
			}

			// Pasang ulang drawable gelembung tiap bind agar mengikuti tema yang aktif.
			TextView bubble = (TextView) row.findViewById(R.id.msg_text);
			try {
				// The theme is resolved on every bind, so rows created before a theme change show
				// the new bubble style once rebound.
				Drawable d = getResources().getDrawable(
					type == TYPE_USER ? R.drawable.bubble_user : R.drawable.bubble_ai, getTheme());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) bubble.setBackground(d);
				else bubble.setBackgroundDrawable(d);
			} catch (Exception ignored) {
				bubble.setBackgroundResource(
					type == TYPE_USER ? R.drawable.bubble_user : R.drawable.bubble_ai);
			}
			bubble.setTextColor(Prefs.attrColor(ChatActivity.this,
				type == TYPE_USER ? R.attr.colorBubbleUserText : R.attr.colorBubbleAiText));
			// Format teks kaya, mis. huruf miring (*teks*)
			bubble.setText(RichText.format(msg.content, Prefs.isDark(ChatActivity.this), type == TYPE_USER));

			if (type == TYPE_AI) {
				// Avatar karakter di samping pesan AI
				RoundedImageView avatarView =
					(RoundedImageView) row.findViewById(R.id.msg_avatar);
				TextView emoji = (TextView) row.findViewById(R.id.msg_emoji);
				if (avatarUrl.length() > 0) {
					emoji.setVisibility(View.GONE);
					avatarView.setVisibility(View.VISIBLE);
					ImageLoader.get().load(avatarUrl, avatarView);
				} else {
					avatarView.setVisibility(View.GONE);
					emoji.setVisibility(View.VISIBLE);
					emoji.setText(character.emoji);
				}
				// Tombol lanjutkan cerita hanya muncul pada pesan AI terakhir, dan hanya
				// untuk karakter remote yang punya conversation id SpicyChat (bukan OpenAI lokal).
				TextView btnContinue = (TextView) row.findViewById(R.id.btn_continue_row);
				// Only the final row can show the continue button, and only while continueEnabled
				// allows it, so rebinding after each state change moves or hides it.
				boolean isLast = position == items.size() - 1;
				boolean showContinue = isLast && continueEnabled();
				btnContinue.setVisibility(showContinue ? View.VISIBLE : View.GONE);
				// Pasang latar gradient dan hapus tint latar supaya gradient tampil apa adanya.
				if (showContinue) {
					btnContinue.setBackgroundResource(R.drawable.btn_gradient);
					btnContinue.setBackgroundTintList(null);
				}
			}

			// Tahan lama untuk menyalin teks pesan.
			row.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					showCopyDialog(msg);
					return true;
				}
			});
			return row;
		}
	}
}
