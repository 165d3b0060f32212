/*
 * Holds the shared compile-time values for the call code: message codes handed to PNUtils.obtain
 * and passed to a Handler.Callback, the two signalling endpoints RtcSession polls and posts to,
 * four-byte marker arrays, size limits, action strings, SQL fragment templates and result codes.
 * Apart from codeT, every field is final. The only run-time work is evaluating the constant
 * expressions and filling the arrays.
 */
package app.call;

public class Constants {

    /**
     * RtcSession.getMsg appends the local "from" text to this prefix and fetches it with GET.
     * TEST_INSERT_URL receives the from, to and json fields that postLiveMsg sends as a POST.
     */
    public static final String TEST_CONNECTION_URL = "http://signal.example/mode/index.php/welcome/getLiveMsg/";
    public static final String TEST_INSERT_URL = "http://signal.example/mode/index.php/welcome/insertLiveMsg/";
    /**
     * The integers 1 to 27 are all distinct. A receiver tells these codes apart only by number, so
     * a new code must not reuse a value the same callback already handles.
     */
    public static final int PERMISSION_NO_ACCEPT = 1;
    public static final int IS_ACCEPT_CALL = 2;
    public static final int SOCKET_RECEIVE_MSG = 3;
    public static final int RTC_SEND_CANDIDATE = 4;
    public static final int RTC_CREATE_CHANNEL = 5;
    public static final int RTC_RECEIVE_MSG = 6;
    public static final int RTC_SEND_OFFER = 7;
    public static final int CREATE_OFFER_OK = 8;
    public static final int CONNECT_OK = 9;
    public static final int ON_RECEIVE_CHANNEL_DATA = 10;
    public static final int PEER_ACCPET_CALL = 11;
    public static final int SOCKET_CLIENT_FREE = 12;
    public static final int RTC_FREE = 13;
    public static final int RTC_CREATE_OK = 14;
    public static final int SOCKET_CONNECT_OK = 15;
    public static final int SOCKET_SEND_MSG = 16;
    public static final int SERVICE_SOCKET_INIT = 17;
    public static final int SERVICE_SOCKET_FREE = 18;
    public static final int SERVICE_SEND_SOCKET_MSG = 19;
    public static final int SERVICE_RECEIVE_MSG = 20;
    public static final int SERVICE_REMOVE_SOCKET_BY_ID = 21;
    public static final int SERVICE_RTC_INIT = 22;
    public static final int SERVICE_RTC_FREE = 23;
    public static final int SERVICE_RTC_CREATE_CHANNEL_OK = 24;
    public static final int SERVICE_RTC_RECEIVE_MSG = 25;
    /**
     * Unlike its neighbours, codeT is not final, so any code can change its value at run time.
     */
    public static int codeT = 100;
    public static final int OKHTTP_CALLBACK_ERROR = 26;
    public static final int OKHTTP_CALLBACK_OK = 27;

    public static final boolean IS_BINARY = false;
    /**
     * The sizes as worked numbers: 1024 * 60 = 61440 bytes, 1024 * 512 = 524288 bytes and 1024 *
     * 1024 * 2 = 2097152 bytes.
     */
    public static final int MAX_SEND_PACKET = 1024 * 60;
    public static final int MAX_BYTES_LEN = 1024 * 512;//最大的类型 byte[] 长度
    public static final int MAX_BUFFER_SIZE = 1024 * 1024 * 2;//数据缓存字固定长度
    /**
     * All twelve marker arrays in this class are four bytes long, and no two have the same
     * contents, so comparing four bytes is enough to tell one marker from another.
     */
    public static final byte[] START_HEADER_BYTE = new byte[]{4, 7, 2, 6};
    public static final byte[] BODY_HEADER_BYTE = new byte[]{3, 6, 7, 4};
    public static final byte[] END_HEADER_BYTE = new byte[]{1, 8, 9, 5};
    public static final byte[] AUDIO_HEADER_BYTE = new byte[]{2, 9, 3, 7};
    public static final byte[] VIDEO_HEADER_BYTE = new byte[]{7, 2, 1, 9};
    public static final byte[] JD_HEADER_BYTE = new byte[]{2, 3, 9, 7};

    public static final double SEND_SPEED = 2621.44;
    public static final int pause_reply = 23458;
    public static final int resume_reply = 23457;
    public static final byte[] PAUSE_HEADER_BYTE = new byte[]{2, 3, 0, 7};
    public static final byte[] RESUME_HEADER_BYTE = new byte[]{2, 0, 9, 7};
    public static final byte[] SEEK_HEADER_BYTE = new byte[]{2, 3, 9, 0};
    public static final byte[] SEEK_HEADER_BYTE2 = new byte[]{2, 3, 9, 4};

    public static final byte[] V_ARGS_HEADER_BYTE = new byte[]{5, 9, 3, 0};
    public static final byte[] A_ARGS_HEADER_BYTE = new byte[]{3, 3, 0, 9};

    public static final String REFRESH_USER_INFO = "com.dorromex.cloud_disk.utils.MainUtils";
    public static final String REFRESH_ADAPTER = "com.dorromex.cloud_disk.utils.MainUtils.refresh.adapter";
    public static final String HEART_JUMP_ACTION = "com.dorromex.cloud_disk.utils.HEART_JUMP_ACTION";
    public static final String CLOSE_ER_WEI_MA = "com.dorromex.cloud_disk.utils.LoginUtils";

    /**
     * SQL_WHERE is a String.format template taking a column and a value. For example,
     * format(SQL_WHERE, "id", "7") gives " id='7' ", and several such pieces are joined with
     * SQL_AND.
     */
    public static final String SQL_WHERE = " %s='%s' ";
    public static final String SQL_AND = " and ";

    /**
     * This template takes two arguments in order. For example, format(SQL_PAGE_LIMIT, "10", "20")
     * gives " 10 offset 20 ".
     */
    public static final String SQL_PAGE_LIMIT = " %s offset %s ";

    /**
     * The result codes fall into three groups: 304xx for missing or invalid input, 30200 for
     * success and 305xx for processing failures.
     */
    public static final int CODE_RECORD_NOT_FIND = 30400;//未找到记录
    public static final int CODE_FIELD_IS_NULL = 30402;//关键参数为空
    public static final int CODE_FILE_IS_ERROR = 30403;//关键文件格式错误
    public static final int CODE_FILE_NOT_FIND = 30404;//关键文件未找到
    public static final int CODE_RECORD_EXIST = 30405;//记录已存在

    public static final int CODE_OK = 30200;//成功

    public static final int CODE_HANDLE_LOGIC_ERROR = 30500;//逻辑错误
    public static final int CODE_BYTE_READ_ERROR = 30501;//byte[]读取错误

    /**
     * 1024 * 50 = 51200 bytes.
     */
    public static final int UPLOAD_SMALL_IMG_MAX_SIZE = 1024 * 50;
    public static final String imgNamePre = "init_img_pre_";
    public static final boolean isShow = true;
}
