package sc.yoahpo.model;

/**
 * One entry of the language chooser: keys is the language code ("en"), title the shown name,
 * url the flag image URL, files the language's file name, and check marks the current language.
 */
public class ModelLang {
    private String keys = "", title = "", url = "", files = "";
    private boolean check;

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
