package com.teltano.randc;

import java.util.ArrayList;

/**
 * The stories of the live feed as eleven parallel lists: one index is one story, oldest first.
 * A null key marks the loading row shown while an older page is fetched.
 */
public class ArrayListLiveFeed {
    public static ArrayList<String> KeyList = new ArrayList<>();
    public static ArrayList<String> StoryList = new ArrayList<>();
    public static ArrayList<String> TimeStampList = new ArrayList<>();
    public static ArrayList<String> PenNameList = new ArrayList<>();
    public static ArrayList<String> MakerList = new ArrayList<>();
    public static ArrayList<String> LikesList = new ArrayList<>();
    public static ArrayList<String> ReportsList = new ArrayList<>();
    public static ArrayList<String> LikedList = new ArrayList<>();
    public static ArrayList<String> ReportedList = new ArrayList<>();
    public static ArrayList<String> ChatRequestList = new ArrayList<>();
    public static ArrayList<String> GifUrlList = new ArrayList<>();
}
