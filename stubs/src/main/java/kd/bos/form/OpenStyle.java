package kd.bos.form;

/**
 * Stand-in for the host platform's open style of a form: how it is shown.
 */
public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
