/*
 * Turns ordered maps into receipt text: one aligns key-value pairs into a column, the other prints
 * titled groups of lines, and both end every line with a newline. Alignment relies on width, which
 * counts print cells rather than chars.
 */
package com.dortabex.wgj.support.activitys.printer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 小票文本排版（58mm 小票机，每行 32 个半角字符；中文按 2 个字符宽度计算）。
 */
public class ReceiptFormatter {
    // 每行一个“键：值”，键补齐空格使值对齐
    public static String formatKeyValues(LinkedHashMap<String, String> map) {
        int keyWidth = 0;
        for (String key : map.keySet()) {
            keyWidth = Math.max(keyWidth, width(key));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(e.getKey()).append("：");
            // Pads after the full-width colon, which every key shares, so the values line up: with
            // keys 金额 (width 4) and No (width 2), No gets two spaces.
            for (int i = width(e.getKey()); i < keyWidth; i++) sb.append(' ');
            sb.append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    // 每组先打印标题（为空则不打印），再每行一项
    public static String formatItemLists(LinkedHashMap<String, List<String>> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            if (!e.getKey().isEmpty()) sb.append(e.getKey()).append('\n');
            for (String item : e.getValue()) {
                sb.append(item).append('\n');
            }
        }
        return sb.toString();
    }

    // 打印宽度：ASCII 占 1 格，中文等全角字符占 2 格（与 GBK 字节数一致）
    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += s.charAt(i) < 0x80 ? 1 : 2;
        }
        return w;
    }
}
