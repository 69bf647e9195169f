package sc.yoahpo.model;

import com.squareup.okhttp.RequestBody;

/**
 * One request of ThreadUpCredit's background batch: the endpoint URL and its form body. It only
 * travels inside the process as Message.obj.
 */
public class ModelUpCredit {
    private String url = "";
    private RequestBody body;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RequestBody getBody() {
        return body;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }
}
