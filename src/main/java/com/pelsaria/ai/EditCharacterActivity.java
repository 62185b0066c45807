/*
 * Shows a form that creates a character or, when the launching Intent carries a non-negative
 * "char_id", edits the stored one. onCreate applies the theme before inflating, builds a grid of
 * tappable emoji cells, and in edit mode fills the fields from the database row. Tapping a cell
 * updates selectedEmoji and restyles every cell through refreshEmojiGrid. Saving checks that name
 * and personality are filled in, then either updates or inserts the row, opens ChatActivity for
 * the saved id and closes this screen. onResume recreates the activity if the dark-mode setting
 * changed since it was themed.
 */
package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Buat karakter baru atau edit karakter. Form sederhana + emoji picker.
 */
public class EditCharacterActivity extends Activity {

    /**
     * Each entry is both the label and the tag of one grid cell, and refreshEmojiGrid matches the
     * selection by string equality, so a stored emoji that is not in this list leaves no cell
     * highlighted.
     */
    private static final String[] EMOJIS = {
            "\ud83e\udd16", "\ud83d\udd75\ufe0f", "\ud83c\udff4\u200d\u2620\ufe0f", "\ud83d\udcda",
            "\ud83e\uddd9\u200d\u2642\ufe0f", "\ud83e\uddd9\u200d\u2640\ufe0f", "\ud83d\udc69\u200d\ud83c\udf73", "\ud83c\udfa8",
            "\ud83c\udfb8", "\ud83d\ude80", "\ud83d\udc31", "\ud83d\udc36",
            "\ud83e\udd84", "\ud83d\udc7e", "\ud83c\udf1f", "\ud83d\udd2e"
    };

    private ChatDbHelper db;
    /**
     * -1 means create mode and any value >= 0 is the database id being edited; save() branches on
     * the same test.
     */
    private long editId = -1;
    private String selectedEmoji = EMOJIS[0];
    private EditText etName, etTagline, etPersonality, etGreeting, etTags;
    private GridLayout gridEmoji;
    /**
     * Dark-mode value in force when the theme was applied; onResume compares it with the current
     * setting to detect a change.
     */
    private boolean appliedDark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");

        // The theme must be set before super.onCreate and setContentView, otherwise the inflated
        // views would not use its attributes.
        Prefs.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_character);
        appliedDark = Prefs.isDark(this);

        db = ChatDbHelper.forCurrentUser(this);
        editId = getIntent().getLongExtra("char_id", -1);

        etName = (EditText) findViewById(R.id.et_name);
        etTagline = (EditText) findViewById(R.id.et_tagline);
        etPersonality = (EditText) findViewById(R.id.et_personality);
        etGreeting = (EditText) findViewById(R.id.et_greeting);
        etTags = (EditText) findViewById(R.id.et_tags);
        gridEmoji = (GridLayout) findViewById(R.id.grid_emoji);
        Button btnSave = (Button) findViewById(R.id.btn_save);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);

        // The cells must exist before refreshEmojiGrid can style them; in create mode no cell gets
        // a background until the first tap, even though EMOJIS[0] is preselected.
        buildEmojiGrid();

        if (editId >= 0) {
            tvTitle.setText(R.string.edit_character);
            Character c = db.getCharacter(editId);
            // If no row exists for the id, the screen closes instead of showing an empty edit
            // form.
            if (c == null) { finish(); return; }
            selectedEmoji = c.emoji;
            etName.setText(c.name);
            etTagline.setText(c.tagline);
            etPersonality.setText(c.personality);
            etGreeting.setText(c.greeting);
            etTags.setText(c.tags);
            refreshEmojiGrid();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // recreate() runs onCreate again, which reapplies the theme and, in edit mode, reloads the
        // record.
        if (Prefs.isDark(this) != appliedDark) recreate();
    }

    private void buildEmojiGrid() {
        gridEmoji.removeAllViews();
        for (int i = 0; i < EMOJIS.length; i++) {
            // Copied into a final local because the anonymous listener can only capture final
            // variables.
            final int idx = i;
            String e = EMOJIS[i];
            TextView tv = new TextView(this);
            tv.setText(e);
            tv.setTextSize(28);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(8), dp(8), dp(8), dp(8));
            tv.setTag(e);

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Zero width plus weight 1 on every column makes the columns share the grid width
            // equally, so cell size follows the screen and not the glyph.
            lp.width = 0;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);  // equal weight
            lp.setGravity(Gravity.FILL_HORIZONTAL);
            tv.setLayoutParams(lp);

            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedEmoji = EMOJIS[idx];
                    refreshEmojiGrid();
                }
            });
            gridEmoji.addView(tv);
        }
    }

    private void refreshEmojiGrid() {
        int border = Prefs.attrColor(this, R.attr.colorTextPrimary);
        for (int i = 0; i < gridEmoji.getChildCount(); i++) {
            TextView tv = (TextView) gridEmoji.getChildAt(i);
            // Selection is matched on the emoji string stored as the tag, not on the cell index.
            boolean selected = tv.getTag().equals(selectedEmoji);
            // A fresh drawable is made for every cell on each refresh: the selected cell gets a
            // solid fill, and the others get a transparent fill with a 1dp stroke in the theme's
            // input-stroke color.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(14));
            if (selected) {
                bg.setColor(0xFF7C4DFF);
            } else {
                bg.setColor(Color.TRANSPARENT);
                bg.setStroke(dp(1), Prefs.attrColor(this, R.attr.colorInputStroke));
            }
            tv.setBackground(bg);
        }
    }

    private void save() {
        String name = etName.getText().toString().trim();
        String personality = etPersonality.getText().toString().trim();
        if (name.length() == 0) { Toast.makeText(this, "Isi nama karakter dulu", Toast.LENGTH_SHORT).show(); return; }
        if (personality.length() == 0) { Toast.makeText(this, "Isi kepribadian AI dulu", Toast.LENGTH_SHORT).show(); return; }

        // In edit mode the row is reloaded, so any fields not assigned below keep their stored
        // values; if the row is gone, a new Character is used but is still passed to
        // updateCharacter, because editId is >= 0.
        Character c = (editId >= 0) ? db.getCharacter(editId) : new Character();
        if (c == null) c = new Character();
        c.name = name;
        c.emoji = selectedEmoji;
        c.tagline = etTagline.getText().toString().trim();
        c.personality = personality;
        c.greeting = etGreeting.getText().toString().trim();
        c.tags = etTags.getText().toString().trim();

        long savedId;
        // On insert, savedId is the id returned by insertCharacter, and that id is what
        // ChatActivity receives.
        if (editId >= 0) { db.updateCharacter(c); savedId = editId; }
        else { savedId = db.insertCharacter(c); }

        Toast.makeText(this, "Karakter tersimpan", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("char_id", savedId);
        startActivity(intent);
        // finish() drops the form from the back stack, so Back from the chat does not return to
        // it.
        finish();
    }

    /**
     * Converts dp to pixels: 8dp at density 2.0 gives 16px, and 14dp at 2.625 rounds 36.75 to 37.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
