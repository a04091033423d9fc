// Stand-in for the image picker library com.yancy.imageselector, which no registry serves:
// the picker screen, built in code. It lists the images (jpg/jpeg/png/gif/webp, newest first)
// under <external storage>/Pictures, /DCIM and the config's filePath folder, shows them through
// the config's ImageLoader and returns the checked paths. Views: grid = android.R.id.list,
// confirm = android.R.id.button1, camera = android.R.id.button2, "no images" = android.R.id.empty.
package com.yancy.imageselector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * onCreate reads the ImageConfig from the intent, scans the folders once, builds the views and
 * then calls refresh, which needs buildViews first because it updates the confirm button, the
 * empty text and the grid adapter. The scan skips names starting with a dot, goes at most four
 * folder levels below each root, keys files by absolute path so a folder reached twice adds each
 * file once, and sorts by modification time. Tapping a cell toggles its path in selected, refused
 * with a toast once getMaxSize paths are chosen; confirm stays disabled while nothing is selected
 * and returns the paths in the order they were picked. A camera photo is saved as a JPEG into the
 * filePath folder, or Pictures without one, put first in the grid and selected through the same
 * toggle, so it stays unselected when the limit is already reached.
 */
public class ImageSelectorActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final int COLUMNS = 3;

    private ImageConfig config;
    private final List<File> images = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private BaseAdapter adapter;
    private Button confirm;
    private TextView empty;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ImageConfig) getIntent().getSerializableExtra(ImageSelector.EXTRA_CONFIG);
        images.addAll(findImages());
        setContentView(buildViews());
        refresh();
    }

    private View buildViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setTextSize(18);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (config.isShowCamera()) {
            Button camera = new Button(this);
            camera.setId(android.R.id.button2);
            camera.setText("拍照");
            camera.setOnClickListener(v -> takePhoto());
            bar.addView(camera);
        }
        confirm = new Button(this);
        confirm.setId(android.R.id.button1);
        confirm.setOnClickListener(v -> finishWith(selected));
        bar.addView(confirm);
        root.addView(bar);

        empty = new TextView(this);
        empty.setId(android.R.id.empty);
        empty.setText("没有找到图片");
        empty.setGravity(Gravity.CENTER);
        root.addView(empty);

        GridView grid = new GridView(this);
        grid.setId(android.R.id.list);
        grid.setNumColumns(COLUMNS);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position).getAbsolutePath());
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= config.getMaxSize()) {
            Toast.makeText(this, "最多只能选择 " + config.getMaxSize() + " 张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        refresh();
    }

    private void refresh() {
        confirm.setText("完成(" + selected.size() + "/" + config.getMaxSize() + ")");
        confirm.setEnabled(!selected.isEmpty());
        empty.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(ImageSelector.EXTRA_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    /** The config's filePath, taken relative to the external storage directory. */
    private File appFolder() {
        String path = config.getFilePath();
        return path == null || path.isEmpty() ? null : new File(Environment.getExternalStorageDirectory(), path);
    }

    private List<File> findImages() {
        File root = Environment.getExternalStorageDirectory();
        Map<String, File> found = new LinkedHashMap<>();
        collect(new File(root, Environment.DIRECTORY_PICTURES), found, 0);
        collect(new File(root, Environment.DIRECTORY_DCIM), found, 0);
        File own = appFolder();
        if (own != null) {
            collect(own, found, 0);
        }
        List<File> list = new ArrayList<>(found.values());
        list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }

    private static void collect(File dir, Map<String, File> found, int depth) {
        File[] files = depth > 4 ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                collect(f, found, depth + 1);
            } else if (isImage(f.getName())) {
                found.put(f.getAbsolutePath(), f);
            }
        }
    }

    private static boolean isImage(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                || n.endsWith(".gif") || n.endsWith(".webp");
    }

    private void takePhoto() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
        }
    }

    /** The camera app returns a small photo in the "data" extra; it is saved and checked. */
    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null) {
            return;
        }
        Object extra = data.getParcelableExtra("data");
        if (!(extra instanceof Bitmap)) {
            return;
        }
        File dir = appFolder() != null ? appFolder()
                : new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            ((Bitmap) extra).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, "照片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        images.add(0, photo);
        refresh();
        toggle(photo.getAbsolutePath());
    }

    private final class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position).getAbsolutePath();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
                cell = new FrameLayout(ImageSelectorActivity.this);
                cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                ImageView image = new ImageView(ImageSelectorActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                CheckBox check = new CheckBox(ImageSelectorActivity.this);
                check.setClickable(false);
                check.setFocusable(false);
                cell.addView(check, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.END));
            }
            String path = images.get(position).getAbsolutePath();
            ImageView image = (ImageView) cell.getChildAt(0);
            CheckBox check = (CheckBox) cell.getChildAt(1);
            config.getImageLoader().displayImage(ImageSelectorActivity.this, path, image);
            check.setChecked(selected.contains(path));
            return cell;
        }
    }
}
