package etaxi.com.taxilibrary.network.http;

import etaxi.com.taxilibrary.bean.ResponseCommonParamsBean;
import etaxi.com.taxilibrary.network.biz.NetworkCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the app's backend, which is not here: each request is recorded, so a run can
 * see what was sent, and answered at once as accepted.
 */
public class HttpService {

    private static HttpService instance;
    private final List<String> requests = new ArrayList<>();

    public static synchronized HttpService getInstance() {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    public List<String> getRequests() {
        return requests;
    }

    /**
     * Asks the backend to text the family that the temperature is high.
     */
    public void tempHighSendSms(float temp, NetworkCallback callback) {
        request("tempHighSendSms temp=" + temp, callback);
    }

    /**
     * Reports one use of the massager: the program's category, part and id.
     */
    public void massagerSaveLog(int category, int nameFlag, int refId, NetworkCallback callback) {
        request("massagerSaveLog category=" + category + " nameFlag=" + nameFlag + " refId=" + refId, callback);
    }

    /**
     * Counts one use of a DIY program.
     */
    public void massagerDiyAdd(int id, NetworkCallback callback) {
        request("massagerDiyAdd id=" + id, callback);
    }

    private void request(String request, NetworkCallback callback) {
        synchronized (requests) {
            requests.add(request);
        }
        if (callback != null) {
            callback.onResponse(request, new ResponseCommonParamsBean("ok"));
        }
    }
}
