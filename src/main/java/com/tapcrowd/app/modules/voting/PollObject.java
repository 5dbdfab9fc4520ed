package com.tapcrowd.app.modules.voting;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A poll of the votingpolls table: its question, its options ("|"-separated) and this user's vote. */
public class PollObject {

    public String id;
    public String eventId;
    public String sessionId;
    public String question;
    public List<String> options = new ArrayList<>();
    /** The option voted for, null before voting. */
    public String voted;

    /** Every row of the cursor, read to its end. */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> polls = new ArrayList<>();
        while (cursor.moveToNext()) {
            PollObject poll = new PollObject();
            poll.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            poll.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventid"));
            poll.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("sessionid"));
            poll.question = cursor.getString(cursor.getColumnIndexOrThrow("question"));
            String options = cursor.getString(cursor.getColumnIndexOrThrow("options"));
            if (options != null && !options.isEmpty()) poll.options = Arrays.asList(options.split("\\|"));
            poll.voted = cursor.getString(cursor.getColumnIndexOrThrow("voted"));
            polls.add(poll);
        }
        return polls;
    }
}
