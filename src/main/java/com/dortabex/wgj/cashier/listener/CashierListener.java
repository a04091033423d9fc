/*
 * Handles the cashier screen's buttons: adding a member through a dialog and a server call,
 * opening the commodity picker for each sale type, typing the amount paid on a keypad, and
 * checking out. All sale state lives in the Constants singleton. Its current bill holds the items,
 * pay_fees, payType and member, and memberPockets holds the member's stored cards; these handlers
 * and the activity's cashierPanel both read and change them. Checkout runs the checks in
 * button_ok, may ask for a pay type through onCheckPayType, and then ok() opens employee
 * selection. Handlers are public and take one View so Listener's reflective binding can find them
 * by name.
 */
package com.dortabex.wgj.cashier.listener;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.loopj.android.http.RequestParams;
import com.dortabex.wgj.R;
import com.dortabex.cashier.CashierActivity;
import com.dortabex.cashier.CashierCommodityActivity;
import com.dortabex.cashier.CashierEmployeeActivity;
import com.dortabex.wgj.model.Bill;
import com.dortabex.wgj.model.Constants;
import com.dortabex.util.I;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

public class CashierListener extends Listener {
    /**
     * Typed as CashierActivity so handlers can reach its panel, search view, member list and label
     * arrays; the base class keeps its own Activity reference only for binding views.
     */
    private CashierActivity activity;
    /**
     * Created for each add-member request and reused by that request's callback, which either
     * shows success on it or dismisses it.
     */
    private KProgressHUD hud;
    /**
     * Process-wide singleton; its bill is the current sale, which every handler here reads or
     * changes.
     */
    private Constants constants;

    public CashierListener(CashierActivity activity) {
        super(activity);
        this.activity = activity;
        constants = Constants.getInstance();
    }

    public void back(View v) {
        activity.onBackPressed();
    }

    /**
     * Builds a new dialog with new name and phone fields on each call, so a retry starts from
     * empty fields; because it is not cancellable, the dialog can only be left through its two
     * buttons.
     */
    public void add_customer(final View v) {
        log("add_customer clicked");
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle("添加会员");
        final EditText new_user_phone = new EditText(v.getContext());
        final EditText new_user_name = new EditText(v.getContext());
        new_user_name.setSingleLine();
        new_user_name.setHint("姓名，如：吴亦凡");
        new_user_name.setHintTextColor(Color.GRAY);
        new_user_phone.setSingleLine();
        new_user_phone.setHint("手机号，如：13812345678");
        new_user_phone.setHintTextColor(Color.GRAY);
        new_user_phone.setInputType(InputType.TYPE_CLASS_PHONE);
        LinearLayout layout = new LinearLayout(v.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 0);
        layout.addView(new_user_name);
        layout.addView(new_user_phone);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // If the bill's member has a unionid but no uid yet and the first item has sell
                // type 1, cancelling also leaves the cashier page.
                if (!constants.bill.member.unionid.equals("") && constants.bill.member.uid == 0) {
                    if (constants.bill.items.size() > 0) {
                        if (constants.bill.items.get(0).sell_type_id == 1) {
                            activity.onBackPressed();
                        }
                    }
                }
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                final Bill.BillMember user = new Bill.BillMember();
                user.phone_number = new_user_phone.getText().toString();
                user.real_name = new_user_name.getText().toString();
                // Accepts only an 11-character phone starting with 1 and a non-empty name; e.g.
                // 1381234567 has 10 digits, so it fails and the retry button reopens this dialog
                // through add_customer(v).
                if (!user.phone_number.startsWith("1") || user.phone_number.length() != 11 || user.real_name.equals("")) {
                    new AlertDialog.Builder(activity)
                        .setTitle("提示")
                        .setMessage("姓名手机号码内容不合格")
                        .setPositiveButton("再来一次！", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                add_customer(v);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                    return;
                }
                addUserOnline(user);
            }
        });
        AlertDialog bl = builder.create();
        bl.show();
    }

    /**
     * Registers the member with the server, sending the entered phone and name plus the unionid
     * already on the bill's member; the HUD blocks the screen until the callback dismisses it.
     */
    private void addUserOnline(final Bill.BillMember user) {
        final RequestParams params = new RequestParams();
        params.put("phone_number", user.phone_number);
        params.put("real_name", user.real_name);
        params.put("unionid", constants.bill.member.unionid);
        hud = KProgressHUD.create(activity)
            .setCancellable(false)
            .show();
        I.POST("Api/User", constants.bill, params, new I.APIRes() {
            @Override
            public void onRes(int errId, String errMsg, String content) {
                log("Api/User", errId, errMsg, content);
                if (errId == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // Only the uid is read from the response; if it is missing or not an
                        // integer, the throw lands in the catch below and the bill's member is
                        // left unchanged.
                        user.uid = jsonObject.getInt("uid");
                        constants.bill.member = user;
                        activity.setPageMemberName(user); // 显示用户名称
                        activity.members.add(user);
                        // 隐藏搜索框
                        activity.searchView.setVisibility(View.GONE);
                        // The new member starts with no stored cards, so the pockets list that
                        // onCheckPayType reads is emptied before the panel refreshes and renders.
                        constants.memberPockets = new Bill.MemberPocket[0];
                        activity.cashierPanel.refresh(false);
                        activity.cashierPanel.render();
                        // 显示成功提示
                        ImageView iv = new ImageView(activity);
                        iv.setImageResource(R.drawable.ic_done_white_48dp);
                        hud.setCustomView(iv);
                        hud.setLabel("OK");
                        // The done icon stays on the HUD for 500 ms before it closes.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                hud.dismiss();
                            }
                        }, 500);
                    } catch (Exception e) {
                        hud.dismiss();
                        Toast.makeText(activity, "网不好，加不了！", Toast.LENGTH_LONG).show();
                    }
                } else {
                    hud.dismiss();
                    // Error -1 is only toasted as a network failure; any other error shows the
                    // server message and offers to reopen the add dialog, passing the add-customer
                    // button as its view.
                    if (errId == -1)
                        I.Toast(activity, "网不好，加不了！");
                    else
                        new AlertDialog.Builder(activity)
                            .setTitle("警告")
                            .setMessage(errMsg + "\n是否重新添加？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    add_customer(activity.findViewById(R.id.cashier_add_customer));
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        });
    }

    /**
     * Category handlers map to the sell type given to getItem: project 0, product 2, coupon 5; the
     * two popup handlers choose between 1 and 6, or between 3 and 4.
     */
    public void category_project(View v) {
        getItem(0);
    }

    public void category_number_card(View v) {
        // Lists activity.purchaseLabels under the tapped view; the 购买 entry opens sell type 1 and
        // any other entry opens 6.
        ListPopupWindow listPopupWindow = new ListPopupWindow(v.getContext());
        listPopupWindow.setAnchorView(v);
        listPopupWindow.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, activity.purchaseLabels));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listPopupWindow.dismiss();
                if (activity.purchaseLabels[i].equals("购买")) getItem(1);
                else getItem(6);
            }
        });
        listPopupWindow.show();
    }

    public void category_product(View v) {
        getItem(2);
    }

    public void category_member_card(View v) {
        // Same pattern over activity.cardLabels: 开卡 opens sell type 3 and any other entry opens 4.
        ListPopupWindow listPopupWindow = new ListPopupWindow(v.getContext());
        listPopupWindow.setAnchorView(v);
        listPopupWindow.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, activity.cardLabels));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listPopupWindow.dismiss();
                if (activity.cardLabels[i].equals("开卡")) getItem(3);
                else getItem(4);
            }
        });
        listPopupWindow.show();
    }

    public void category_coupon(View v) {
        getItem(5);
    }

    /**
     * Sends the sell type as the sellType extra; the chosen item comes back to the activity under
     * request code I.CHOOSE_COMMODITY.
     */
    private void getItem(int sellType) {
        Intent intent = new Intent(activity, CashierCommodityActivity.class);
        intent.putExtra("sellType", sellType);
        activity.startActivityForResult(intent, I.CHOOSE_COMMODITY);
    }

    /**
     * Checks run in order and the first match wins. An empty bill shows a toast. A zero amount
     * asks to confirm a free order, unless the first item has sell type 6. With no pay type chosen
     * (empty card_name, again unless sell type 6), or with a sell-type-3 card whose balance is
     * below the amount, the pay type list opens. Otherwise checkout goes on. E.g. pay_fees 80.00
     * against a card balance of 50.00 gives compareTo 1 and opens the list.
     */
    public void button_ok(final View v) {
        if (constants.bill.items.size() == 0) {
            Toast.makeText(v.getContext(), "不能开空票据！", Toast.LENGTH_SHORT).show();
        } else if (constants.bill.pay_fees.compareTo(BigDecimal.ZERO) == 0 && constants.bill.items.get(0).sell_type_id != 6)
            new AlertDialog.Builder(v.getContext())
                .setTitle("警告").setMessage("检测到实收金额为零，确定免单不？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancelling the free-order prompt also hides the soft keyboard tied to the
                    // search view's window.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.searchView.getWindowToken(), 0);
                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ok();
                }
            }).create().show();
        else if (constants.bill.payType.card_name.equals("") && constants.bill.items.get(0).sell_type_id != 6) onCheckPayType();
        else if (constants.bill.payType.sell_type_id == 3 && constants.bill.pay_fees.compareTo(constants.bill.payType.money_balance) == 1) onCheckPayType();
        else ok();
    }

    /**
     * Builds pockets and labels in step, with matching indexes, so tapping row i sets
     * pockets.get(i) as the bill's pay type.
     */
    private void onCheckPayType() {
        final ArrayList<Bill.MemberPocket> pockets = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        // Stored cards of sell type 3 are offered only when the first item's sell type is neither
        // 3 nor 4; each label shows the card's name and balance.
        if (!I.inArray(constants.bill.items.get(0).sell_type_id, new int[]{3, 4}))
            for (Bill.MemberPocket item : constants.memberPockets)
                if (item.sell_type_id == 3) {
                    labels.add(item.card_name + "/" + I.money(item.money_balance));
                    // card_name is changed on the shared pocket object, so the endsWith check
                    // stops repeated calls from wrapping the name twice.
                    if (!item.card_name.endsWith(")")) item.card_name = "划(" + item.card_name + ")";
                    pockets.add(item);
                }
        // The base pay types always follow the cards, as new pockets that hold only a name.
        for (String s : I.BasePayType) {
            Bill.MemberPocket pocket = new Bill.MemberPocket();
            pocket.card_name = s;
            pockets.add(pocket);
            labels.add(s);
        }
        AlertDialog bld = new AlertDialog.Builder(activity)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        constants.bill.payType = pockets.get(i);
                        // A chosen card with too little balance shows a warning and does not check
                        // out, although the bill keeps that card as its payType.
                        if (constants.bill.payType.sell_type_id == 3 && constants.bill.pay_fees.compareTo(constants.bill.payType.money_balance) == 1) {
                            log("D.bill.pay_fees", constants.bill.pay_fees, "D.bill.payType.money_balance", constants.bill.payType.money_balance);
                            I.Danger(activity, "会员卡余额不足", null);
                        } else ok();
                    }
                })
                .create();
        bld.getListView().setDivider(new ColorDrawable(ContextCompat.getColor(activity, R.color.separation))); // 设置分割线颜色
        bld.getListView().setDividerHeight(1); // 设置分割线高度
        bld.show();
    }

    /**
     * Last checkout step: opens employee selection, whose result comes back under
     * I.CASHIER_COMPLETED.
     */
    private void ok() {
        Intent intent = new Intent(activity, CashierEmployeeActivity.class);
        activity.startActivityForResult(intent, I.CASHIER_COMPLETED);
    }

    /**
     * Appends the pressed button's text to the amount shown. Once the text is longer than 6
     * characters, a press only buzzes, and a second decimal point is ignored. E.g. with 0.00
     * shown, pressing 5 gives 5; with 12 shown, pressing . gives 12., which BigDecimal still
     * parses.
     */
    public void input(View v) {
        TextView pay_fees_ui = (TextView) activity.findViewById(R.id.cashier_realPay);
        String pay_fees = pay_fees_ui.getText().toString();
        if (pay_fees.length() > 6) {
            // 限制位数时，抖
            Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        } else if (pay_fees.contains(".") && ((Button) v).getText().toString().equals(".")) {
            // 已有小数点时，忽略再次输入的小数点
        } else {
            // 0.00 is the empty display, so the first key replaces it instead of being appended to
            // it.
            if (pay_fees.equals("0.00")) pay_fees = "";
            pay_fees += ((Button) v).getText().toString();
            pay_fees = formatPrice(pay_fees);
            // Any amount above the panel's maxPayFees is replaced by that cap, and the panel is
            // told the cap was exceeded.
            if (new BigDecimal(pay_fees).compareTo(activity.cashierPanel.maxPayFees) == 1) {
                // 超过上限时，抖并改回上限
                Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
                activity.cashierPanel.onExceedMaxPayFees();
                pay_fees = activity.cashierPanel.maxPayFees.toString();
            }
            // The bill and the label are set together so pay_fees matches what is displayed.
            constants.bill.pay_fees = new BigDecimal(pay_fees);
            pay_fees_ui.setText(pay_fees);
        }
    }

    // 格式化金钱
    private String formatPrice(String str) {
        // Keeps at most two decimal places: 12.345 becomes 12.34, while 12.3, 12 and 12. come back
        // unchanged.
        String[] nums = str.split("\\.");
        if (nums.length > 1 && nums[1].length() < 3) {
            str = nums[0] + "." + nums[1];
        } else if (nums.length > 1 && nums[1].length() > 2) {
            str = nums[0] + "." + nums[1].substring(0, 2);
        }
        return str;
    }

    /**
     * Removes the last character: e.g. 12.5 becomes 12., and a single character such as 5 falls
     * back to 0.00 instead of an empty string.
     */
    public void button_del(View v) {
        TextView pay_fees_ui = (TextView) activity.findViewById(R.id.cashier_realPay);
        String pay_fees = pay_fees_ui.getText().toString();
        if (pay_fees.equals("") || pay_fees.equals("0.00")) {
            pay_fees_ui.setText("0.00");
            constants.bill.pay_fees = new BigDecimal("0.00");
        } else {
            if (pay_fees.substring(0, pay_fees.length() - 1).equals(""))
                pay_fees = "0.00";
            else
                pay_fees = pay_fees.substring(0, pay_fees.length() - 1);
            constants.bill.pay_fees = new BigDecimal(pay_fees);
            pay_fees_ui.setText(pay_fees);
        }
    }

    /**
     * A long press resets the amount to 0.00 on both the bill and the label.
     */
    public void long_button_del(View v) {
        constants.bill.pay_fees = new BigDecimal("0.00");
        TextView pay_fees_ui = (TextView) activity.findViewById(R.id.cashier_realPay);
        pay_fees_ui.setText("0.00");
    }

    /**
     * Joins each argument's toString with newlines under the tag CashierListener; a null argument
     * throws inside the try and is skipped.
     */
    private void log(Object... objects) {
        String text = "";
        for (Object o : objects) {
            try {
                text += o.toString() + "\n";
            } catch (Exception ignored) {
            }
        }
        Log.i("CashierListener", text);
    }
}
