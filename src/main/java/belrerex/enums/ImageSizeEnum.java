/*
 * Lists two image sizes whose toString gives lowercase text, "small" or "normal", not the constant
 * names.
 */
package belrerex.enums;

public enum ImageSizeEnum {

    SMALL("small"),
    NORMAL("normal");

    private final String text;

    private ImageSizeEnum(final String text) {
        this.text = text;
    }

    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return text;
    }
}
