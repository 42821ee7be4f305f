// Stand-in for the platform's multi-language text: this host keeps one language.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    /**
     * Gives the one stored text, whatever language it holds; the platform's version keeps one text
     * per language.
     */
    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
