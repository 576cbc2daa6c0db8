package etaxi.com.taxilibrary.bean;

/**
 * Stand-in for the backend's common answer fields.
 */
public class ResponseCommonParamsBean {

    private String message;

    public ResponseCommonParamsBean(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
