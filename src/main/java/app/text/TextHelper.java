/*
 * Static string helpers: they concatenate prefixes with ints, longs, fragments and strings, create
 * or fill StringBuilders, put a fresh empty list into a map under a key and return it, and log a
 * boolean. They share no state, and each acts only on its arguments. Methods that take a
 * StringBuilder append to the caller's builder and return its whole content, so text already in it
 * appears in the result.
 */
package app.text;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.smtt.utils.TbsLog;
import com.umeng.commonsdk.debug.UMLogUtils;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * text帮助类
 */
public class TextHelper {


    /**
     * charAt throws if index is outside the text. The char is passed boxed to function, and
     * whatever function returns is returned.
     */
    public static Object applyToChar(CharSequence text, int index, Function1 function) {
        return function.invoke(text.charAt(index));
    }

    public static String appendViewText(RecyclerView view, StringBuilder builder) {
        // Each part goes through string conversion, so a null adapter or layout manager shows as
        // "null".
        builder.append(" ").append(view).append(", adapter:").append(view.getAdapter()).append(", layout:").append(view.getLayoutManager()).append(", context:").append(view.getContext());
        // The returned text includes whatever the builder held before this call.
        return builder.toString();
    }

    public static String concatInt(String prefix, int value) {
        // For example, concatInt("id=", 7) gives "id=7", and a null prefix gives "null7".
        return prefix+value;
    }

    public static String concatLong(String prefix, long l) {
        return prefix+l;
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix+fragment+suffix;
    }

    public static String concat(String s1, String s2) {
        return s1+s2;
    }
    public static String concat(String s1, String s2, String s3) {
        return s1+s2+s3;
    }

    public static String appendUrl(String url, StringBuilder builder) {
        builder.append(UMLogUtils.makeUrl(url));
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static StringBuilder appendWithStackTrace(Exception throwable, String msg) {
        // The stack trace is printed as a side effect. The returned builder holds only msg, so
        // callers append the exception message themselves.
        throwable.printStackTrace();
        return new StringBuilder().append(msg);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder buildWithInt(String prefix, int infix, String suffix) {
        // For example, buildWithInt("a", 3, "b") yields a builder holding "a3b".
        return new StringBuilder().append(prefix).append(infix).append(suffix);
    }

    public static ArrayList createListInLinkedMap(LinkedHashMap map, Object item) {
        ArrayList<Object> res = new ArrayList();
        // put replaces any list already stored under item, so a duplicate key drops its earlier
        // list. The returned list is the stored one, so adding to it changes the map's entry.
        map.put(item, res);
        return res;
    }

    public static ArrayList createListInMap(Map map, Object item) {
        ArrayList<Object> res = new ArrayList();
        map.put(item, res);
        return res;
    }

    public static void logFragment(String prefix, Fragment fragment) {
    }

    public static void logException(String prefix, Exception throwable) {
    }

    public static void logThrowable(String prefix, Throwable throwable) {
    }

    public static void logBoolean(String prefix, boolean isSuccess, String tag) {
        // Logs under tag the prefix followed by "true" or "false".
        TbsLog.i(tag, prefix+isSuccess);
    }

    public static String joinWithInt(String prefix, int infix, String suffix) {
        // Gives the same text as buildWithInt, but as a String.
        return prefix+infix+suffix;
    }
}
