package com.teltano.randc.utilities;

import java.util.ArrayList;

/**
 * The messages a third person has sent in a live chat, under their push keys, until the database reports them back.
 * The lists are parallel: one index is one message.
 */
public class IntruderHelper {
    public static ArrayList<String> KeyList = new ArrayList<>();
    public static ArrayList<String> MessageList = new ArrayList<>();
    public static ArrayList<String> TimestampList = new ArrayList<>();
    public static ArrayList<String> TypeList = new ArrayList<>();
    public static ArrayList<String> ExtraList = new ArrayList<>();
    public static ArrayList<String> MetaList = new ArrayList<>();
}
