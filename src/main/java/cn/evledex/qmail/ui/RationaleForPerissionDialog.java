/*
 * Dialog fragment that shows one message and a single confirm button. newInstance both creates and
 * shows it. onCreate reads the message from saved state first and from the arguments bundle
 * second. The button is bound to a delegating listener that exists from construction, so callers
 * can supply their confirm action through setConfirmListener even after show has returned.
 */
package cn.evledex.qmail.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.evledex.qmail.R;
import cn.evledex.qmail.util.RegexUtil;

/**
 * @brief 授权提醒框
 *
 */
public class RationaleForPerissionDialog extends DialogFragment {

    // 提示语
    private String message;

    // 确定按钮
    private Button confirmButton;

    // 委托类，便于提醒确认按钮，能处理点击事件
    private DelegatingClickListener clickListenerHolder = new DelegatingClickListener();

    /**
     * 动态创建提醒框。
     *
     * @param manager Fragment管理器
     * @param tag     标签（tag）
     * @param bundle  实例（bundle）
     * @return 返回实例对象
     */
    public static RationaleForPerissionDialog newInstance(
            final FragmentManager manager, final String tag, final Bundle bundle) {
        RationaleForPerissionDialog dialog = new RationaleForPerissionDialog();
        dialog.setArguments(bundle);
        // show only commits a fragment transaction; the view, and with it the button, is built
        // later, which is why clicks go through the holder rather than straight to the button.
        dialog.show(manager, tag);
        return dialog;
    }

    /**
     * 确认按钮
     *
     * @param listener 监听器
     */
    public void setConfirmListener(final View.OnClickListener listener) {
        if (listener != null) {
            // A null listener is ignored, leaving whatever the holder already had in place.
            this.clickListenerHolder.setListener(listener);
        }
    }

    /**
     * 提醒框创建完成时的回调。
     *
     * @param savedInstanceState 状态实例
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 创建时的回调。
     *
     * @param savedInstanceState 状态实例
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            this.message = savedInstanceState.getString("message", "");
        }
        // The arguments are consulted only when saved state gave no non-empty message, so a
        // restored message takes precedence.
        if (RegexUtil.isEmpty(this.message) && null != getArguments()) {
            this.message = getArguments().getString("message", "");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * 生成提醒框。
     *
     * @param inflater           转化器
     * @param container          容器
     * @param savedInstanceState 状态实例
     * @return 返回View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content view is set, and
        // that happens only after onCreateView returns.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_rationale, container, false);
        ((TextView) view.findViewById(R.id.txt_rationale)).setText(this.message);
        this.confirmButton = view.findViewById(R.id.btn_rationale);
        this.confirmButton.setOnClickListener(this.clickListenerHolder);
        return view;
    }
}
