/*
 * Language codes as string constants: Simplified Chinese, Traditional Chinese as "zh-hant",
 * English, French, German, Japanese and Italian.
 */
package app.ui;

public class Language {

    public static final String SIMPLIFIED_CHINESE = "zh"; //简体中文
    public static final String TRADITIONAL_CHINESE = "zh-hant"; //繁體中文
    public static final String ENGLISH = "en"; //英文
    public static final String FRANCE = "fr"; //法文
    public static final String GERMAN = "de"; //德文
    public static final String JAPAN = "ja"; //日文
    public static final String ITALIAN = "it"; //意大利文
}
