package sc.yoahpo.bus;

/**
 * One bus event: page is a Utils.KEY_* step code, msg the matching Utils.NAME_* label and data an
 * optional payload, "" when nothing is set.
 */
public class ModelBus {
    private int page;
    private String msg = "";
    private String data = "";

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
