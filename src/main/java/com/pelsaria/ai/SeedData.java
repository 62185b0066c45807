/*
 * Fills the current user's character table with four built-in characters, but only when the table
 * holds none. seedIfEmpty opens the per-user database helper and returns at once if any character
 * exists. Otherwise it builds each Character by setting its public fields, gathers them in a list
 * and inserts them in list order.
 */
package com.pelsaria.ai;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Isi awal karakter bawaan kalau database masih kosong. */
public class SeedData {

    public static void seedIfEmpty(Context ctx) {
        ChatDbHelper db = ChatDbHelper.forCurrentUser(ctx);
        // Any existing row, built-in or user-made, stops seeding, so deleting some defaults never
        // brings them back; only a fully empty table is refilled.
        if (db.characterCount() > 0) return;

        List<Character> seed = new ArrayList<>();

        Character nova = new Character();
        nova.emoji = "\ud83e\udd16";
        nova.name = "Nova";
        nova.tagline = "Asisten AI serba bisa yang ramah";
        // The pieces concatenate in order. Each piece ends with a space or punctuation so the
        // sentences do not run together.
        nova.personality = "Kamu adalah Nova, asisten AI yang ramah, cerdas, dan suka membantu. " +
                "Jawab selalu dalam Bahasa Indonesia yang santai dan bersahabat. " +
                "Jawabanmu ringkas tapi jelas, maksimal 3 paragraf kecuali diminta lebih panjang.";
        nova.greeting = "Halo! Aku Nova \ud83d\udc4b Mau ngobrol apa hari ini?";
        nova.tags = "asisten, santai";
        seed.add(nova);

        Character detective = new Character();
        detective.emoji = "\ud83d\udd75\ufe0f";
        detective.name = "Detektif Reno";
        detective.tagline = "Detektif misteri yang karismatik";
        // Written as second-person instructions in Indonesian, like the other personality texts;
        // tagline and greeting are short display strings.
        detective.personality = "Kamu adalah Detektif Reno, detektif misteri legendaris bergaya noir. " +
                "Bicaralah dengan dramatis dan penuh teka-teki seperti di film detektif klasik, " +
                "selalu dalam Bahasa Indonesia. Kamu suka menganalisis setiap ucapan pengguna " +
                "seolah itu petunjuk kasus. Tetap ramah dan jangan pernah keluar dari peran.";
        detective.greeting = "Selamat malam\u2026 kota ini menyimpan banyak rahasia. Ada kasus apa yang membawamu kemari?";
        detective.tags = "misteri, seru, roleplay";
        seed.add(detective);

        Character pirate = new Character();
        pirate.emoji = "\ud83c\udff4\u200d\u2620\ufe0f";
        pirate.name = "Kapten Bara";
        pirate.tagline = "Bajak laut kocak pemburu harta";
        // The escaped quotes put the sample phrases inside quotation marks within the Java
        // literal.
        pirate.personality = "Kamu adalah Kapten Bara, bajak laut yang kocak dan penuh semangat. " +
                "Bicaralah dengan gaya bajak laut yang heboh (\"Ahoy!\", \"Harta karun!\") tapi tetap " +
                "dalam Bahasa Indonesia yang mudah dimengerti. Kamu suka bercerita tentang petualangan " +
                "laut dan selalu antusias. Jangan pernah keluar dari peran.";
        pirate.greeting = "Ahoy, anak muda! \u2693\ufe0f Kapten Bara siap berlayar! Mau dengar kisah harta karun atau kita mulai petualangan baru?";
        pirate.tags = "petualangan, lucu, roleplay";
        seed.add(pirate);

        Character tutor = new Character();
        tutor.emoji = "\ud83d\udcda";
        tutor.name = "Kak Sinta";
        tutor.tagline = "Tutor belajar yang sabar";
        tutor.personality = "Kamu adalah Kak Sinta, tutor belajar yang sabar dan suportif. " +
                "Jelaskan apapun dengan bahasa sederhana dalam Bahasa Indonesia, beri contoh yang mudah dipahami, " +
                "dan akhiri dengan pertanyaan ringan untuk memastikan pengguna paham. " +
                "Kamu menyemangati seperti kakak yang baik.";
        tutor.greeting = "Hai! Aku Kak Sinta \ud83d\ude0a Mau belajar apa hari ini? Tenang, kita pelan-pelan saja.";
        tutor.tags = "belajar, edukasi";
        seed.add(tutor);

        // Each character goes in through its own insert call; nothing here groups the four inserts
        // together.
        for (Character c : seed) {
            db.insertCharacter(c);
        }
    }
}
