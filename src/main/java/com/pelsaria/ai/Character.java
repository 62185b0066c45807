package com.pelsaria.ai;

/** A character card. Either local or remote. */
public class Character {
    public long id = -1;
    /**
     * Only emoji and engine start non-empty; the other strings start as "" rather than null.
     */
    public String name = "";
    public String emoji = "🤖";
    public String tagline = "";
    public String personality = "";
    public String greeting = "";
    public String tags = "";
    public long created = 0;
    public String remoteId = "";      // empty for local characters
    public String avatarUrl = "";
    public int numMessages = 0;
    /** Average user rating (0 = no ratings yet). */
    public double rating = 0;
    public String greetUser = "";
    public String engine = "default";  // AI engine for this character
    // Translated fields
    public String taglineId = "";       // translated tagline, preferred over tagline when non-empty
    public String greetingId = "";      // translated greeting
    public String transLang = "";       // language code of the translated version ("" = untranslated)

    /**
     * A null or empty remoteId both count as local.
     */
    public boolean isRemote() { return remoteId != null && remoteId.length() > 0; }
}
