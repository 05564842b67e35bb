/*
 * Wraps one SharedPreferences file in a process-wide singleton with typed getters and setters.
 * Every setter writes through one shared Editor and commits at once, so the value is stored when
 * the call returns. Each one-argument getter falls back to false, 0 or the empty string when the
 * key is missing.
 */
package jp.ixvito.vrmeplus.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	private SharedPreferences _pref;
	private SharedPreferences.Editor _editor;
	/**
	 * The first getInstance call creates this instance. Later calls return it unchanged and ignore
	 * their context and prefName arguments.
	 */
	private static PreferenceManager _instance = null;
	
	private PreferenceManager(Context context, String prefName) {
		_pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// The editor is created once and reused by every setter and by allClear.
		_editor = _pref.edit();
	}
	
	public static PreferenceManager getInstance(Context context, String prefName) {
		if (_instance == null) {
			_instance = new PreferenceManager(context, prefName);
		}
		return _instance;
	}
	
	public void setBoolean(String key, boolean value) {
		_editor.putBoolean(key, value);
		// commit is synchronous, so the caller blocks until the write completes.
		_editor.commit();
	}
	
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		return _pref.getBoolean(key, defValue);
	}
	
	public void setFloat(String key, float value) {
		_editor.putFloat(key, value);
		_editor.commit();
	}
	
	public float getFloat(String key) {
		return getFloat(key, 0);
	}
	
	public float getFloat(String key, float defValue) {
		return _pref.getFloat(key, defValue);
	}
	
	public void setInt(String key, int value) {
		_editor.putInt(key, value);
		_editor.commit();
	}
	
	public int getInt(String key) {
		return getInt(key, 0);
	}
	
	public int getInt(String key, int defValue) {
		return _pref.getInt(key, defValue);
	}
	
	public void setLong(String key, long value) {
		_editor.putLong(key, value);
		_editor.commit();
	}
	
	public long getLong(String key) {
		return getLong(key, 0);
	}
	
	public long getLong(String key, int defValue) {
		return _pref.getLong(key, defValue);
	}
	
	public void setString(String key, String value) {
		_editor.putString(key, value);
		_editor.commit();
	}
	
	public String getString(String key) {
		return getString(key, "");
	}
	
	public String getString(String key, String defValue) {
		return _pref.getString(key, defValue);
	}
	
	public void allClear() {
		// Removes every key in this preferences file, including keys written without this class.
		_editor.clear();
		_editor.commit();
	}
}
