package app.question;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.tapcrowd.app.modules.askaquestion.QuestionRequestObject;
import com.tapcrowd.app.utils.network.AsyncInputOperations;

import java.util.ArrayList;

import database.Database;

/**
 * Runs the ask-a-question screen's operations off the main thread: 10001 posts the question and
 * gives the server's JSONObject answer; 10002 gives the speakers the SQL selects, an ArrayList of
 * records. Null without input.
 */
public class QuestionLoader<T> extends AsyncTaskLoader<T> {

    private final QuestionRequester requester;
    private final AsyncInputOperations input;

    public QuestionLoader(Context context, QuestionRequester requester, AsyncInputOperations input) {
        super(context);
        this.requester = requester;
        this.input = input;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T loadInBackground() {
        if (input == null) return null;
        QuestionRequestObject request = (QuestionRequestObject) input.getRequestObject();
        switch (input.getOperationId()) {
            case 10001:
                return (T) requester.send(request.getParams());
            case 10002:
                return (T) new ArrayList<>(Database.rawQuery(request.getQuery()));
            default:
                return null;
        }
    }
}
