/*
 * Keeps localized strings in memory as a lazily created singleton list of index and text pairs.
 * Callers fill the list through getList, using objects from getLangObj, and read text back by
 * index with get.
 */
package jp.ixvito.vrmeplus.common;

import java.util.ArrayList;

/**
 * 다국어 지원
*/

public class LanguageManager
{
	private ArrayList<LangObj> mList = new ArrayList<LangObj> ();
	private static LanguageManager _instance = null;

	/**
	 * LangObj is an inner class, so creating one needs a LanguageManager instance, which
	 * getLangObj supplies.
	 */
	public class LangObj
	{
		public int idx = 0;
        public String data = "";
    }

	private LanguageManager ()
	{

	}

	public static LanguageManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new LanguageManager ();
		}
		return _instance;
	}

	public LangObj getLangObj ()
	{
		return new LangObj ();
	}

	/**
	 * Scans the list in order and returns the first match; a missing index, or an empty list,
	 * gives an empty string.
	 */
	public String get (int idx)
	{
		String result = "";

		int max = mList.size();

		for (int i = 0; i < max; i ++)
		{
			LangObj obj = mList.get (i);
            if (obj.idx == idx)
            {
                result = obj.data;
                break;
            }
		}

		return result;
	}

	public ArrayList<LangObj> getList ()
	{
		return mList;
	}
}
