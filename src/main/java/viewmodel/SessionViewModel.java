/*
 * Keeps one integer LiveData across configuration changes; getData returns that same instance for
 * observing and posting.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** The session screen's unread chat count. */
public class SessionViewModel extends ViewModel {

    private final MutableLiveData<Integer> data = new MutableLiveData<>();

    public MutableLiveData<Integer> getData() {
        return data;
    }
}
