package app.question;

import android.content.Context;

import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localization.Strings;

/** Posts a question to the server. Blocks. */
public class QuestionRequester {

    public QuestionRequester(Context context) {
    }

    /**
     * The server's answer, {"status": "200", "error": ""} when it took the question; when there is
     * no answer, status "0" with an error text to show.
     */
    public JSONObject send(List<ParcelableNameValuePair> params) {
        Map<String, String> form = new LinkedHashMap<>();
        for (ParcelableNameValuePair param : params) form.put(param.getName(), param.getValue());
        JSONObject answer = NetworkUtils.requestJson("addquestion", form);
        if (answer != null) return answer;
        try {
            return new JSONObject().put("status", "0").put("error", Strings.get("askaquestion_alert_message_not_sent"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
