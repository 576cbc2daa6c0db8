package etaxi.com.taxilibrary.bean;

/**
 * Stand-in for the backend's common answer fields.
 */
public class ResponseCommonParamsBean {

    private int code;
    private String message;

    public ResponseCommonParamsBean(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
