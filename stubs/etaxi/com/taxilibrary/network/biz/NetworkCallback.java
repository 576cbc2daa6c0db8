package etaxi.com.taxilibrary.network.biz;

import etaxi.com.taxilibrary.bean.ResponseCommonParamsBean;

/**
 * Stand-in for the base library's answer to a backend request.
 */
public interface NetworkCallback {

    void onResponse(Object object, ResponseCommonParamsBean commonParams);

    void onErrorResponse(ResponseCommonParamsBean commonParams);

    void onErrorNetwork(String error);
}
