/*
 * A user chat turn by default; insertMessage assigns id and fills an unset ts.
 */
package com.pelsaria.ai;

/** A single chat turn. */
public class ChatMessage {
    public long id      = -1;
    public long charId  = -1;
    public String role  = "user";
    public String content = "";
    public long ts      = 0;

    public boolean isUser() { return "user".equals(role); }
}
