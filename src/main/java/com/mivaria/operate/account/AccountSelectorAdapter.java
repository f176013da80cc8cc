/*
 * Binds each account in an AccountsEntity to a row of the account picker list shown by
 * AccountsSelectorDialog. getView inflates a row once, caches its child views in a ViewHolder kept
 * as the view tag, then runs four binders in turn: styling by enabled state, post-layout width
 * limits for the role columns, the default-account click handler, and the role/server section with
 * its expand toggle. The handlers change the shared AccountEntry objects (default flag, keepFlag)
 * rather than the row, so the state outlives row recycling and shows again on the next bind. Both
 * click paths write the static EventTracker.EventArgs.actionId just before calling
 * EventReporter.reportAccountPopupClick.
 */
package com.mivaria.operate.account;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.DebouncedClickListener;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.ActivityHelper;

import java.util.List;

import org.json.JSONObject;

public class AccountSelectorAdapter extends BaseAdapter {

    /**
     * Caches the row's child views so a recycled row is bound without another findViewById pass;
     * findViews fills every field once per inflated row.
     */
    public static class ViewHolder {
        public RelativeLayout container;
        public LinearLayout defaultLayout;
        public ImageView defaultIcon;
        public CheckBox defaultCheck;
        public TextView newIcon;
        public TextView alias;
        public TextView label;
        public ImageView enterIcon;
        public LinearLayout serveLayout;
        public LinearLayout firstLayout;
        public TextView serveFirst;
        public TextView nickFirst;
        public LinearLayout secondLayout;
        public TextView serveSecond;
        public TextView nickSecond;
        public LinearLayout thirdLayout;
        public TextView serveThird;
        public TextView nickThird;
        public TextView serveMore;
        public LinearLayout expandLayout;
        public TextView expandText;
        public ImageView expandIcon;
    }

    /**
     * Supplies the owner activity used as the inflation context in getView.
     */
    public final AccountsSelectorDialog dialog;
    public final AccountsEntity accounts;
    /**
     * Sent with every setDefaultAccount request made from a row.
     */
    public final String gameId;

    public AccountSelectorAdapter(AccountsSelectorDialog dialog, AccountsEntity accounts, String gameId) {
        this.dialog = dialog;
        this.accounts = accounts;
        this.gameId = gameId;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    public AccountsEntity.AccountEntry getAccountAt(int position) {
        return accounts.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getAccountAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids describe places in the list, not particular
        // accounts.
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ViewHolder holder;
        // A null itemView means the list has no row to recycle; the new row gets its holder as
        // tag, so later calls reach the cached views through getTag instead of searching again.
        if (itemView == null) {
            itemView = LayoutInflater.from(dialog.getOwnerActivity())
                    .inflate(ResUtil.getLayoutResId("thee_ope_account_selector_dialog_item"), parent, false);
            holder = new ViewHolder();
            findViews(itemView, holder);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        AccountsEntity.AccountEntry item = getAccountAt(position);
        // Every binder runs on each call, recycled rows included, because the holder may have
        // shown a different account before; the click listeners are replaced so they capture this
        // position and item.
        bindItemView(holder, item);
        limitServeWidths(holder);
        bindDefaultClick(position, holder, item);
        bindServeSection(holder, item);
        return itemView;
    }

    public final void bindItemView(ViewHolder holder, AccountsEntity.AccountEntry item) {
        holder.container.setBackgroundResource(
                item.enabled ? ResUtil.getDrawableResId("thee_ope_account_selector_item_bg")
                        : ResUtil.getDrawableResId("thee_ope_account_selector_item_bg_disable"));
        holder.newIcon.setVisibility(item.current ? View.VISIBLE : View.GONE);
        holder.alias.setText(item.alias);

        // The label stays empty for an enabled row that is not selected; a selected one shows the
        // last-entered text, with loginFlag choosing the variant, and a disabled row shows
        // item.label inserted into the disable format string.
        String labelText = "";
        if (item.enabled) {
            if (item.selected) {
                labelText = ResUtil.getStringById(item.loginFlag ?
                        ResUtil.getStringResId("thee_ope_account_selector_item_last_enter_uc") :
                        ResUtil.getStringResId("thee_ope_account_selector_item_last_enter"));
            }
        } else {
            labelText = ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_account_selector_item_disable_format")
                    , item.label);
        }
        holder.label.setText(labelText);

        // All text on a disabled row uses the same dimmed color, while enabled rows get distinct
        // alias and label colors.
        holder.alias.setTextColor(Color.parseColor(item.enabled ? "#202020" : "#42000000"));
        holder.label.setTextColor(Color.parseColor(item.enabled ? "#FF4F5B" : "#42000000"));
        holder.enterIcon.setImageResource(item.enabled ?
                ResUtil.getDrawableResId("thee_ope_account_selector_ic_enter_game_enable")
                : ResUtil.getDrawableResId("thee_ope_account_selector_ic_enter_game_disable"));

        // The default-account control appears only when the login config allows default-account
        // login and the row is enabled; otherwise it stays hidden.
        if (AppComponents.getInstance().getConfig().login.defaultAccountLogin) {
            holder.defaultLayout.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
            holder.defaultIcon.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
        } else {
            holder.defaultLayout.setVisibility(View.GONE);
            holder.defaultIcon.setVisibility(View.GONE);
        }

        // The checkbox is set from isDefault even when hidden, so bindDefaultClick reads the
        // account's real state.
        holder.defaultCheck.setChecked(item.isDefault);

        holder.serveFirst.setTextColor(Color.parseColor(item.enabled ? "#999999" : "#42000000"));
        holder.serveSecond.setTextColor(Color.parseColor(item.enabled ? "#999999" : "#42000000"));
        holder.serveThird.setTextColor(Color.parseColor(item.enabled ? "#999999" : "#42000000"));
        holder.nickFirst.setTextColor(Color.parseColor(item.enabled ? "#999999" : "#42000000"));
        holder.nickSecond.setTextColor(Color.parseColor(item.enabled ? "#999999" : "#42000000"));
        holder.nickThird.setTextColor(Color.parseColor(item.enabled ? "#999999" : "#42000000"));
    }

    /**
     * Each post runs after the row is laid out, when serveLayout has a measured width; a width of
     * 0 means not yet measured and the limit is skipped. The width less 12dp is split in half
     * between the server and nickname text of one slot: a 300px layout on a 3x-density screen
     * gives (300 - 36) / 2 = 132px each.
     */
    public final void limitServeWidths(ViewHolder holder) {
        holder.serveLayout.post(() -> {
            int width = holder.serveLayout.getMeasuredWidth();
            if (width > 0) {
                int limit = (width - ResUtil.dpToPx(12.0F)) / 2;
                holder.serveFirst.setMaxWidth(limit);
                holder.nickFirst.setMaxWidth(limit);
            }
        });
        holder.serveLayout.post(() -> {
            int width = holder.serveLayout.getMeasuredWidth();
            if (width > 0) {
                int limit = (width - ResUtil.dpToPx(12.0F)) / 2;
                holder.serveSecond.setMaxWidth(limit);
                holder.nickSecond.setMaxWidth(limit);
            }
        });
        holder.serveLayout.post(() -> {
            int width = holder.serveLayout.getMeasuredWidth();
            if (width > 0) {
                int limit = (width - ResUtil.dpToPx(12.0F)) / 2;
                holder.serveThird.setMaxWidth(limit);
                holder.nickThird.setMaxWidth(limit);
            }
        });
    }

    /**
     * Looks up each view by its resource name through ResUtil; the names must match the ids in the
     * item layout inflated by getView.
     */
    public final void findViews(View itemView, ViewHolder holder) {
        holder.container = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_rl_container"));
        holder.defaultLayout = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_ll_default"));
        holder.defaultIcon = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_ll_default_iv"));
        holder.defaultCheck = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_cb_default"));
        holder.newIcon = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_new_icon"));
        holder.alias = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_alias"));
        holder.label = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_label"));
        holder.enterIcon = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_iv_enter"));
        holder.serveLayout = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_ll_serve"));
        holder.firstLayout = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_ll_first"));
        holder.serveFirst = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_serve_first"));
        holder.nickFirst = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_nick_first"));
        holder.secondLayout = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_ll_second"));
        holder.serveSecond = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_serve_second"));
        holder.nickSecond = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_nick_second"));
        holder.thirdLayout = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_ll_third"));
        holder.serveThird = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_serve_third"));
        holder.nickThird = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_nick_third"));
        holder.serveMore = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_serve_more"));
        holder.expandLayout = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_ll_serve_expand"));
        holder.expandText = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_tv_serve_expand"));
        holder.expandIcon = itemView.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_iv_serve_expand"));
    }

    /**
     * Clicks arrive through DebouncedClickListener on the default layout, and the outcome of the
     * request is handled in the callback passed to setDefaultAccount.
     */
    public final void bindDefaultClick(int position, ViewHolder holder, AccountsEntity.AccountEntry item) {
        holder.defaultLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The checkbox is read before anything changes it, so checked means the account
                // was already default and this click cancels it; the success toast follows the
                // same meaning.
                final boolean checked = holder.defaultCheck.isChecked();
                AccountController.getInstance().setDefaultAccount(gameId, item.account, checked, result -> {
                    if (result.success()) {
                        final JSONObject resultObj = result.data().getJsonBody();
                        // A successful result still needs code 0 in the JSON body; any other code
                        // is treated as a refusal and its message is shown.
                        if (resultObj.optInt("code") == 0) {
                            ActivityHelper.showToast(checked ?
                                    ResUtil.getStringResId("thee_ope_account_selector_default_cancel_success")
                                    : ResUtil.getStringResId("thee_ope_account_selector_default_set_success"));

                            // Exactly the clicked entry becomes default when it was unchecked, and
                            // every entry is cleared when it was checked. With four accounts and
                            // position 2 unchecked, entries 0, 1 and 3 get false and entry 2 gets
                            // true; notifyDataSetChanged then rebinds each checkbox from these
                            // flags.
                            for (int i = 0; i < accounts.size(); i++) {
                                AccountsEntity.AccountEntry tmp = getAccountAt(i);
                                tmp.setDefaultFlag(position == i && !checked);
                            }
                            notifyDataSetChanged();
                        } else {
                            // On refusal the checkbox is put back to its pre-click value so the
                            // row does not show a change that was not applied.
                            holder.defaultCheck.setChecked(checked);
                            ActivityHelper.showToast(resultObj.optString("message"));
                        }
                    } else {
                        holder.defaultCheck.setChecked(checked);
                        ActivityHelper.showToast(result.message());
                    }
                    // EventArgs.actionId is shared static state, so it is set right before each
                    // report.
                    if (!holder.defaultCheck.isChecked()) {
                        EventTracker.EventArgs.actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_check_default"));
                    } else {
                        EventTracker.EventArgs.actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_uncheck_default"));
                    }
                    EventReporter.reportAccountPopupClick();
                });
            }
        });
    }

    /**
     * The section has three fixed role slots; their text is filled first, then visibility follows
     * the role count and the item's expanded state.
     */
    public final void bindServeSection(ViewHolder holder, AccountsEntity.AccountEntry item) {
        // With role display turned off in the login config the whole section is hidden and nothing
        // else here runs, including the expand listener setup.
        if (!AppComponents.getInstance().getConfig().login.showRoleServer) {
            holder.serveLayout.setVisibility(View.GONE);
            return;
        }

        List<AccountsEntity.RoleEntity> roles = item.roles;
        // Slot i takes roles.get(i) for i from 0 to 2 and the loop stops at index 3, so with five
        // roles only the first three are written and the rest are signalled by serveMore.
        for (int i = 0; i < roles.size(); i++) {
            if (i == 0) {
                AccountsEntity.RoleEntity role = roles.get(0);
                holder.serveFirst.setText(ResUtil.formatStringById(
                        ResUtil.getStringResId("thee_ope_account_selector_item_serve_content"), role.serve));
                holder.nickFirst.setText(ResUtil.formatStringById(
                        ResUtil.getStringResId("thee_ope_account_selector_item_nick_content"), role.nick));
            } else if (i == 1) {
                AccountsEntity.RoleEntity role = roles.get(1);
                holder.serveSecond.setText(ResUtil.formatStringById(
                        ResUtil.getStringResId("thee_ope_account_selector_item_serve_content"), role.serve));
                holder.nickSecond.setText(ResUtil.formatStringById(
                        ResUtil.getStringResId("thee_ope_account_selector_item_nick_content"), role.nick));
            } else if (i == 2) {
                AccountsEntity.RoleEntity role = roles.get(2);
                holder.serveThird.setText(ResUtil.formatStringById(
                        ResUtil.getStringResId("thee_ope_account_selector_item_serve_content"), role.serve));
                holder.nickThird.setText(ResUtil.formatStringById(
                        ResUtil.getStringResId("thee_ope_account_selector_item_nick_content"), role.nick));
            } else {
                break;
            }
        }

        // One role shows only the first slot without an expand control; the toggle appears from
        // two roles up.
        holder.serveLayout.setVisibility(roles.size() > 0 ? View.VISIBLE : View.GONE);
        holder.expandLayout.setVisibility(roles.size() > 1 ? View.VISIBLE : View.GONE);
        // keepFlag holds the expanded state on the item, so a rebind after scrolling or
        // notifyDataSetChanged restores it.
        if (item.keepFlag) {
            showExpandedServes(holder, roles);
        } else {
            showCollapsedServes(holder);
        }

        holder.expandLayout.setOnClickListener(v -> {
            // Reads item.keepFlag at click time, so the toggle follows the item rather than the
            // row.
            if (item.keepFlag) {
                item.setKeepFlag(false);
                showCollapsedServes(holder);
            } else {
                item.setKeepFlag(true);
                showExpandedServes(holder, roles);
            }
            // The event reflects the state after the toggle: expand when the section was just
            // opened, un-expand when it was closed.
            if (item.keepFlag) {
                EventTracker.EventArgs.actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_expand"));
            } else {
                EventTracker.EventArgs.actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_un_expand"));
            }
            EventReporter.reportAccountPopupClick();
        });
    }

    /**
     * Expanded state always shows the second slot, the third only with more than two roles and the
     * more marker only with more than three; with four roles all three appear.
     */
    public final void showExpandedServes(ViewHolder holder, List<AccountsEntity.RoleEntity> roles) {
        holder.expandText.setText(ResUtil.getStringResId("thee_ope_account_selector_item_serve_collapse"));
        holder.expandIcon.setImageResource(ResUtil.getDrawableResId("thee_ope_accont_selector_item_ic_up"));
        holder.secondLayout.setVisibility(View.VISIBLE);
        holder.thirdLayout.setVisibility(roles.size() > 2 ? View.VISIBLE : View.GONE);
        holder.serveMore.setVisibility(roles.size() > 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Collapsed state leaves only the first slot; the arrow and text swap back to the expand form.
     */
    public final void showCollapsedServes(ViewHolder holder) {
        holder.expandText.setText(ResUtil.getStringResId("thee_ope_account_selector_item_serve_expand"));
        holder.expandIcon.setImageResource(ResUtil.getDrawableResId("thee_ope_account_selector_item_ic_down"));
        holder.secondLayout.setVisibility(View.GONE);
        holder.thirdLayout.setVisibility(View.GONE);
        holder.serveMore.setVisibility(View.GONE);
    }
}
