/*
 * Caches the record from one AgendaTimeHelper request and hands it back when the loader starts
 * again.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.tapcrowd.app.modules.agenda.AgendaTimeHelper;
import com.tapcrowd.app.utils.network.AsyncInputOperations;

/** Runs one agenda server call (AgendaTimeHelper.request) when forced; delivers its record, or null. */
public class AgendaLoader<T> extends AsyncTaskLoader<T> {

    private final AgendaTimeHelper requester;
    private final AsyncInputOperations input;
    private T result;

    public AgendaLoader(Context context, AgendaTimeHelper requester, AsyncInputOperations input) {
        super(context);
        this.requester = requester;
        this.input = input;
    }

    @Override
    protected void onStartLoading() {
        // Only redelivers a cached result and never starts a load itself, so the caller must force
        // one.
        if (result != null) deliverResult(result);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T loadInBackground() {
        // A null input skips the request and clears the cached result.
        result = input != null ? (T) requester.request(input) : null;
        return result;
    }
}
