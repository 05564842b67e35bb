package jp.ixvito.vrmeplus.network;

/**
 * One query parameter of an API request (key=value); NetworkCommonData.setParameter joins them.
 */
public class ParamData {

    private final String mKey;
    private final String mValue;

    public ParamData(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
