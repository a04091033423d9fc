/*
 * Base for screen listeners; it wires view ids to public handler methods by reflection. Each bind
 * method finds the view in the activity given to the constructor. When the view is clicked, it
 * calls a public method that takes one View on the listener passed as obj, named either from the
 * id's resource name or by the caller. Failures in lookup or invocation are printed and otherwise
 * ignored.
 */
package com.dortabex.wgj.cashier.listener;

import android.app.Activity;
import android.view.View;

public class Listener {
    private Activity activity;

    Listener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Drops the id name's first underscore segment and lowercases the rest: cashier_button_ok
     * calls button_ok(View). getMethod sees only public methods, so handlers must be public. An id
     * not in the current layout makes findViewById return null, and binding fails.
     */
    public void bindClickEvent(final Listener obj, int[] ids) {
        for (final int id : ids) {
            activity.findViewById(id).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String name = view.getResources().getResourceEntryName(id);
                    // 将xxx_yyy_zz_ee转换为yyy_zz_ee
                    String methodName = name.substring(name.split("_")[0].length() + 1);
                    methodName = methodName.toLowerCase();
                    try {
                        obj.getClass().getMethod(methodName, View.class).invoke(obj, view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Binds every id to the same method name, so several views can share one handler that tells
     * them apart by the View it receives.
     */
    public void bindClickEventGroup(final Listener obj, int[] ids, final String methodName) {
        for (final int id : ids) {
            activity.findViewById(id).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        obj.getClass().getMethod(methodName, View.class).invoke(obj, view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Uses the same naming with a long_ prefix, e.g. cashier_button_del calls
     * long_button_del(View); the press is consumed by returning true only when that call succeeds.
     */
    public void bindLongClickEvent(final Listener obj, int[] ids) {
        for (final int id : ids) {
            activity.findViewById(id).setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    String name = view.getResources().getResourceEntryName(id);
                    // 将xxx_yyy_zz_ee转换为yyy_zz_ee
                    String methodName = name.substring(name.split("_")[0].length() + 1);
                    methodName = "long_" + methodName.toLowerCase();
                    try {
                        obj.getClass().getMethod(methodName, View.class).invoke(obj, view);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }
}
