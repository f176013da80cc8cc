package com.mivaria.operate;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.OperateCode;
import com.mivaria.operate.recharge.PayDialog;

/**
 * The one active recharge: its order, its status and the game's listener. The pay dialog runs it,
 * and its dismiss ends it through cancelRecharge, which reports the status to the listener.
 */
public class RechargeController {

    private static final RechargeController INSTANCE = new RechargeController();

    private OrderModel order;
    private PayStatus status;
    private TheeListener listener;
    private boolean notified;

    public static RechargeController getInstance() {
        return INSTANCE;
    }

    /**
     * A user not logged in or a mark that is empty or longer than MARK_MAX_LENGTH is refused with
     * code 3; otherwise the pay dialog opens on the config's pay page.
     */
    public void startRecharge(Activity activity, TheeOrder theeOrder, TheeListener listener) {
        if (!TheeFacade.isLoggedIn()) {
            listener.onResult(false, OperateCode.FAILED, ResUtil.getStringByName("thee_ope_pay_error_not_login"));
            return;
        }
        if (TextUtils.isEmpty(theeOrder.mark()) || theeOrder.mark().length() > TheeOrder.MARK_MAX_LENGTH) {
            listener.onResult(false, OperateCode.FAILED, ResUtil.getStringByName("thee_ope_pay_error_mark_invalid"));
            return;
        }
        this.order = new OrderModel(theeOrder);
        this.status = new PayStatus(OperateCode.CANCELLED).setDetailsResId(ResUtil.getStringResId("thee_ope_pay_status_cancelled_details"));
        this.listener = listener;
        PayDialog.showPayDialog(activity, AppComponents.getInstance().getConfig().pay.enterUrl, theeOrder);
    }

    public OrderModel getOrder() {
        return order;
    }

    /**
     * The active recharge's status; without one, a detached failed status, so setters stay safe.
     */
    public PayStatus getStatusOrFailed() {
        return canRecharge() ? status : new PayStatus(OperateCode.FAILED);
    }

    public boolean canRecharge() {
        return listener != null;
    }

    /**
     * Ends the recharge: an unpaid order is cancelled on the server, the listener gets the status,
     * and a paid one marks the user centre to be notified.
     */
    public void cancelRecharge() {
        if (!canRecharge()) {
            return;
        }
        TheeListener theeListener = listener;
        listener = null;
        if (!status.isSuccess()) {
            order.cancelPayment();
        }
        if (status.code == OperateCode.SUCCESS) {
            notified = true;
        }
        theeListener.onResult(status.isSuccess(), status.code, status.details);
    }

    public boolean isNotified() {
        return notified;
    }

    public void resetNotified() {
        notified = false;
    }
}
