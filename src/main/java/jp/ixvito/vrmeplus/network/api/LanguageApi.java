/*
 * Loads the string list for the device's language, either from the "language" endpoint or, with no
 * response, from a saved file that a bundled asset seeds. Parsed entries replace the shared list
 * from App.getLang(), and the JSON is then saved to a per-language text file under the app's files
 * directory. Both the file name and the asset name come from Util.getLanguageType through the same
 * five-way mapping. The lang field of the request picks which key of each entry supplies the text.
 */
package jp.ixvito.vrmeplus.network.api;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.LanguageManager;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 언어 API<br>
 * Opt<br>
 * 1. lang : 응답에서 읽을 언어 키<br>
 * 응답 값<br>
 * 1. 응답으로 언어 목록을 갱신하고 FileDir의 텍스트 파일에 저장<br>
 * 2. 응답이 없으면 저장된 텍스트(없으면 asset 복사본)로 처리<br>
 */
public class LanguageApi extends NetworkCommonData{

    public class ReqLanguage extends BaseObj
    {
        public String lang = "";
    }

    public ReqLanguage getReqLanguage(){
        return new ReqLanguage();
    }

    public LanguageApi(BaseActivity act){
        super.init(act, "language");
        // mAct is read only after init, and this assignment replaces the "" initializer, which
        // runs before the constructor body.
        mLangDir = mAct.getFilesDir() + "/vrmeplus_global_lang";
    }

    private String mLangDir = "";

    public void start(ReqLanguage reqData){
        super.setProgress(true);
        // No parameters are sent; the lang key is used only when the response is parsed.
        super.start(new ArrayList<>(), reqData);
    }

    /**
     * When res is null, the saved file for the current language is used instead. If that file is
     * absent, the bundled asset is copied there first. If that file gives no JSON either, the list
     * is left as it is. The parsed data is then written back to the file either way.
     */
    public void getData(JSONObject res, BaseObj data)
    {
        String langFile = getLangFilePath();
        JSONObject object = res;
        if(object == null) {
            File file = new File(langFile);
            if(!file.exists()) {
                assetFileCopy(langFile);
            }
            object = langFileRead(file);
            if(object == null) {
                return;
            }
        }

        try
        {
            // data must be a ReqLanguage, or the cast throws a ClassCastException, which the
            // JSONException catch does not handle.
            ReqLanguage reqData = (ReqLanguage)data;
            JSONArray jsonArray = object.getJSONArray("data");
            int cnt = jsonArray.length();
            ArrayList<LanguageManager.LangObj> langArray = App.getLang().getList();
            // The shared list is cleared before parsing. A JSONException partway through therefore
            // leaves only the entries read so far, and the file is not rewritten.
            langArray.clear();
            for(int i = 0; i < cnt; ++i) {
                JSONObject subObj = jsonArray.getJSONObject(i);
                LanguageManager.LangObj langObj = App.getLang().getLangObj();
                // Server indices are 1-based text; for example vr_idx "1" becomes idx 0. A
                // non-numeric value throws a NumberFormatException that is not caught here.
                langObj.idx = Integer.parseInt(subObj.getString("vr_idx")) - 1;
                langObj.data = subObj.getString(reqData.lang);
                langArray.add(langObj);
            }

            // The directory is created before writing, since the network path can reach this point
            // without any asset copy having made it.
            langDirCheck();
            langFileWrite(langFile, object);
        }
        catch(JSONException e) {
            MLog.d("NetworkCommonData", "JSONException : " + e);
        }
    }

    private JSONObject langFileRead(File file) {
        JSONObject json = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            // The whole file is read with one read into a buffer sized from file.length() and
            // decoded with the platform default charset. Any failure, including bad JSON, yields
            // null.
            byte buf[] = new byte[(int)file.length()];
            fis.read(buf);
            String data = new String(buf);
            fis.close();
            json = new JSONObject(data);
        }
        catch (Exception e) {
            MLog.d("NetworkCommonData", "Exception : " + e);
        }
        return json;
    }

    private void langFileWrite(String path, JSONObject json) {
        try {
            File file = new File(path);

            // Deleting and recreating the file replaces its whole content; an IOException is only
            // logged.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            byte[] buf = json.toString().getBytes();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(buf);
                fos.flush();
            }
            catch (IOException e) {
                MLog.d("NetworkCommonData", "IOException : " + e);
            }
            fos.close();
        }
        catch (IOException e) {
            MLog.d("NetworkCommonData", "IOException : " + e);
        }
    }

    private String getLangFilePath() {
        String langFile = mLangDir;
        String langType = Util.getLanguageType(mAct);
        // If the language type matches none of the five codes, nothing is appended and the
        // directory path itself is returned.
        if("en".equals(langType)) {
            langFile += "/lan_english.txt";
        }
        else if("kr".equals(langType)) {
            langFile += "/lan_korea.txt";
        }
        else if("cn".equals(langType)) {
            langFile += "/lan_china.txt";
        }
        else if("tw".equals(langType)) {
            langFile += "/lan_taiwan.txt";
        }
        else if("jp".equals(langType)) {
            langFile += "/lan_japan.txt";
        }

        return langFile;
    }

    private void langDirCheck() {
        File file = new File(mLangDir);
        if(!file.exists()) {
            file.mkdir();
        }
    }

    private boolean assetFileCopy(String fileName) {
        AssetManager am = mAct.getAssets();
        InputStream is = null;
        OutputStream os = null;

        try
        {
            langDirCheck();
            String assetName = "";
            String langType = Util.getLanguageType(mAct);
            if("en".equals(langType)) {
                assetName = "lan_english.txt";
            }
            else if("kr".equals(langType)) {
                assetName = "lan_korea.txt";
            }
            else if("cn".equals(langType)) {
                assetName = "lan_china.txt";
            }
            else if("tw".equals(langType)) {
                assetName = "lan_taiwan.txt";
            }
            else if("jp".equals(langType)) {
                assetName = "lan_japan.txt";
            }

            is = am.open(assetName);
            os = new FileOutputStream(fileName);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1. The method returns false after
            // logging if any step throws an IOException.
            while((read = is.read(buffer)) != -1){
                os.write(buffer, 0, read);
            }
            is.close();
            os.flush();
            os.close();
            return true;
        }
        catch (IOException e)
        {
            MLog.d("NetworkCommonData", "IOException : " + e);
            return false;
        }
    }

}
