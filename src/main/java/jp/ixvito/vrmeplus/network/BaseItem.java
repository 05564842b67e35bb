/*
 * Base for views shown in list and grid cells: the constructor inflates the given layout and then
 * calls initView, so subclasses find mView already set there.
 */
package jp.ixvito.vrmeplus.network;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import jp.ixvito.vrmeplus.activity.BaseActivity;

/**
 * ListView, GridVewにセットするViewクラスは本クラスを継承し、実装する
 *
 */
public abstract class BaseItem {
    protected BaseActivity mAct = null;
    protected View mView = null;

    /**
     * initView runs inside this constructor, before a subclass's own field initializers, so those
     * fields are still unassigned during initView.
     */
    public BaseItem(BaseActivity baseAct, int resId) {
        mAct = baseAct;

        // ルートにViewPagerを渡し、第 3 引数はfalse: ルートはLayoutParamsの生成にのみ使い、追加はしない
        ViewPager root = new ViewPager(mAct);
        mView = LayoutInflater.from(mAct).inflate(resId, root, false);

        initView(); // コンストラクタの最後で実行、要素Viewの初期化処理
    }

    public View getView() {
        return mView;
    }

    public abstract void stopApi();

    // 配置Viewの初期化
    protected abstract void initView();

}
