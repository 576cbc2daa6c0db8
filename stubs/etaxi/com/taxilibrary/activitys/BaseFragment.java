package etaxi.com.taxilibrary.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Stand-in for the base library's fragment: it inflates the subclass's layout, binds it with
 * ButterKnife, titles the activity and hands the view to initView. It also holds the progress and
 * tip dialogs.
 */
public abstract class BaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();
    protected View mRootView;
    protected Activity mContext;
    private ProgressDialog progressDialog;

    protected abstract int getContentViewId();

    protected abstract int getTitleStringId();

    protected abstract boolean lightTheme();

    protected abstract void initView(View mRootView);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getContentViewId(), container, false);
        ButterKnife.bind(this, mRootView);
        mContext.setTitle(getTitleStringId());
        initView(mRootView);
        return mRootView;
    }

    public void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showTipDialog(String msg) {
        new AlertDialog.Builder(mContext).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }
}
