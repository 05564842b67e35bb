/*
 * Carries one API request through NetworkThread and back. It holds the API name set by
 * NetworkCommonData.start, the response text filled by the worker thread (null when the request
 * fails) and an optional BaseItem that receives the result instead of the activity or service.
 */
package jp.ixvito.vrmeplus.network;

public class BaseObj {
    private String mApiName = ""; // apiの種類
    private String mResponseText = "";
    private BaseItem mBaseItem = null; // ListViewの要素Viewクラス etc...

    public void setResponseText(String responseText) {
        mResponseText = responseText;
    }

    public String getResponseText() {
        return mResponseText;
    }

    public void setApiName(String apiName) {
        mApiName = apiName;
    }

    public String getApiName() {
        return mApiName;
    }

    public void setBaseItem(BaseItem baseItem) {
        mBaseItem = baseItem;
    }

    public BaseItem getBaseItem() {
        return mBaseItem;
    }

}
