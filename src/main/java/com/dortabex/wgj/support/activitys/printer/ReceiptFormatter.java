package com.dortabex.wgj.support.activitys.printer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 小票文本排版（58mm 小票机，每行 32 个半角字符；中文按 2 个字符宽度计算）。
 */
public class ReceiptFormatter {
    private static final int LINE_WIDTH = 32;

    // 每行一个“键：值”，键补齐空格使值对齐
    public static String formatKeyValues(LinkedHashMap<String, String> map) {
        int keyWidth = 0;
        for (String key : map.keySet()) {
            keyWidth = Math.max(keyWidth, width(key));
        }
        // 键太长时不再补齐，避免值被挤到下一行
        keyWidth = Math.min(keyWidth, LINE_WIDTH / 2);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            String key = text(e.getKey());
            sb.append(key).append("：");
            for (int i = width(key); i < keyWidth; i++) sb.append(' ');
            sb.append(text(e.getValue())).append('\n');
        }
        return sb.toString();
    }

    // 每组先打印标题（为空则不打印），再每行一项
    public static String formatItemLists(LinkedHashMap<String, List<String>> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            String title = text(e.getKey());
            if (!title.isEmpty()) sb.append(title).append('\n');
            if (e.getValue() == null) continue;
            for (String item : e.getValue()) {
                sb.append(text(item)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    // 打印宽度：ASCII 占 1 格，中文等全角字符占 2 格（与 GB2312 字节数一致）
    private static int width(String s) {
        if (s == null) return 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += s.charAt(i) < 0x80 ? 1 : 2;
        }
        return w;
    }
}
